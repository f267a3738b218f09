/*
 * Robolectric tests for CacheUpdater, which syncs the game cache from a served MD5.SUM list into
 * the app's files directory before opening the game. publish builds that list from the served tree
 * and writes MD5.SUM.sha256 with the list's SHA-256. Tests can therefore change served files and
 * then republish a list that matches or is broken on purpose. Each run clears host.shown, opens
 * CacheUpdater and steps until a marker appears, and the assertions read the files directory
 * directly. The last test exercises the md5 parser on its own.
 */
package org.alredor.android.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.alredor.ServedContent;
import org.alredor.client.R;
import org.alredor.stubs.AndroidHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String CACHE = "cache.example/game/cache/";
	private static final String GAME = "[screen] ModuleGameActivity";
	private static final String FAILED = "CacheUpdater: \"Game update failed\"";

	private ServedContent content;
	private AndroidHost host;
	private File files;

	@Before
	public void serve() throws Exception {
		content = new ServedContent();
		host = new AndroidHost(System.out);
		files = host.app.getFilesDir();
	}

	/** Lists every served cache file in MD5.SUM, with its MD5.SUM.sha256 beside it. */
	private void publish() throws Exception {
		Path root = content.file(CACHE).toPath();
		StringBuilder sums = new StringBuilder();
		try (Stream<Path> paths = Files.walk(root)) {
			// Sorting makes the list order, and so the published SHA-256, independent of walk
			// order.
			for (Path path : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				String name = root.relativize(path).toString();
				// Skips MD5.SUM and MD5.SUM.sha256, so the list never names itself or its own
				// digest.
				if (name.startsWith("MD5.SUM")) continue;
				// The two spaces between sum and name match the md5sum text form that md5 parses.
				sums.append(ServedContent.hex("MD5", Files.readAllBytes(path))).append("  ").append(name).append('\n');
			}
		}
		publish(sums.toString());
	}

	private void publish(String sums) throws Exception {
		content.write(CACHE + "MD5.SUM", sums);
		// The .sha256 file holds the list's digest, two spaces and the name MD5.SUM, in
		// sha256sum's form.
		content.write(CACHE + "MD5.SUM.sha256",
				ServedContent.hex("SHA-256", sums.getBytes(StandardCharsets.UTF_8)) + "  MD5.SUM\n");
	}

	private void runCacheUpdater(Intent intent, String until) throws Exception {
		host.shown.clear();
		host.open(intent);
		host.runUntil(until, 10_000);
	}

	private void runCacheUpdater(String until) throws Exception {
		runCacheUpdater(new Intent(host.app, CacheUpdater.class), until);
	}

	private String shown() {
		return String.join("\n", host.shown);
	}

	private String local(String name) throws Exception {
		return new String(Files.readAllBytes(new File(files, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void firstRunDownloadsEveryFileAndOpensTheGame() throws Exception {
		runCacheUpdater(GAME);

		assertTrue(shown().contains("CacheUpdater: \"Game data ready\""));
		assertFalse(shown().contains("[Repair cache]"));
		assertTrue(shown().contains("ModuleGameActivity: \"AlreDor game module stand-in, release 2\""));
		// Compares byte for byte with the served copies, MD5.SUM included, so the local list
		// equals the published one.
		for (String path : new String[] {"config.txt", "video/models.orsc", "video/worldmap.png", "MD5.SUM"}) {
			assertArrayEquals(path, content.read(CACHE + path), Files.readAllBytes(new File(files, path).toPath()));
		}
		// The staging directory must be gone once the update has committed.
		assertFalse(new File(files, ".cache-update-staging").exists());
		assertEquals("203.0.113.10", local("ip.txt"));
		assertEquals("43594", local("port.txt"));
	}

	@Test
	public void laterRunsFetchOnlyChangedFilesRemoveStaleOnesAndKeepUserConfig() throws Exception {
		content.write(CACHE + "video/intro.orsc", "intro");
		publish();
		runCacheUpdater(GAME);
		// config.txt is edited locally so the later run can show that user edits are kept.
		Files.write(new File(files, "config.txt").toPath(), "user options".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(files, "video/leftover.orsc").toPath(), new byte[] {1});
		// An old timestamp on both files shows which one gets rewritten: library.orsc is unchanged
		// on the server and keeps it, while models.orsc changes and is fetched again.
		for (String path : new String[] {"video/library.orsc", "video/models.orsc"}) {
			new File(files, path).setLastModified(1_000_000L);
		}

		content.write(CACHE + "video/models.orsc", "models v2");
		content.write(CACHE + "config.txt", "server options v2");
		// intro.orsc leaves the server and the republished list, so it must be deleted locally;
		// leftover.orsc was never listed and must go too.
		Files.delete(content.file(CACHE + "video/intro.orsc").toPath());
		publish();
		runCacheUpdater(GAME);

		assertEquals(1_000_000L, new File(files, "video/library.orsc").lastModified());
		assertEquals("models v2", local("video/models.orsc"));
		// The server's config.txt changed, yet the user's copy is kept.
		assertEquals("user options", local("config.txt"));
		assertFalse(new File(files, "video/intro.orsc").exists());
		assertFalse(new File(files, "video/leftover.orsc").exists());
	}

	@Test
	public void fileThatFailsItsChecksumShowsTheFailureAndRetryKeepsTheEarlierCache() throws Exception {
		byte[] good = content.read(CACHE + "video/models.orsc");
		// Serving other bytes under the unchanged checksum list makes models.orsc fail
		// verification.
		content.write(CACHE + "video/models.orsc", "corrupt");
		runCacheUpdater("Game update failed");

		assertTrue(shown().contains(FAILED + " | \"Error at: https://cache.example/game/cache/video/models.orsc\""
				+ " | \"Checksum mismatch downloading models.orsc"));
		assertTrue(shown().contains("[Retry Update]"));
		// A failed first run leaves neither cache files nor the list behind.
		assertFalse(new File(files, "video/library.orsc").exists());
		assertFalse(new File(files, "MD5.SUM").exists());

		// Restoring the good bytes before pressing the launch_client button, shown as Retry
		// Update, lets the second run succeed.
		content.write(CACHE + "video/models.orsc", good);
		host.shown.clear();
		((Button) host.top().findViewById(R.id.launch_client)).performClick();
		host.runUntil(GAME, 10_000);
		assertTrue(shown().contains(GAME));

		// An update whose new file fails leaves the earlier one in place.
		List<String> sums = Files.readAllLines(content.file(CACHE + "MD5.SUM").toPath());
		content.write(CACHE + "video/models.orsc", "corrupt");
		// The republished list says models.orsc should hash like "models v2" while the server
		// sends "corrupt", so the new file fails and the committed copy must survive.
		publish(String.join("\n", sums).replaceAll("\\S+(  video/models.orsc)",
				ServedContent.hex("MD5", "models v2".getBytes(StandardCharsets.UTF_8)) + "$1") + "\n");
		runCacheUpdater(GAME);
		assertArrayEquals(good, Files.readAllBytes(new File(files, "video/models.orsc").toPath()));
		// No backup directory may remain after the failed update.
		assertFalse(new File(files, ".cache-update-backup").exists());
	}

	@Test
	public void untrustedOrIncompleteManifestsAreRefused() throws Exception {
		String sums = new String(content.read(CACHE + "MD5.SUM"), StandardCharsets.UTF_8);
		String extra = ServedContent.hex("MD5", new byte[] {1}) + "  ";
		// Each list is wrong in one way: worldmap.meta is left out, a .jar is added, a name
		// differs only in case, a path climbs out with .., and a path is absolute.
		String[] manifests = {
			sums.replaceAll("(?m)^.*video/worldmap.meta\\n", ""),
			sums + extra + "video/loader.jar\n",
			sums + extra + "VIDEO/models.orsc\n",
			sums + extra + "video/../../escape.orsc\n",
			sums + extra + "/etc/passwd\n"};
		for (String manifest : manifests) {
			// publish recomputes MD5.SUM.sha256, so these lists pass the digest check and must be
			// refused for their content alone.
			publish(manifest);
			runCacheUpdater("Game update failed");
			assertTrue(manifest, shown().contains(FAILED + " | \"Error at: https://cache.example/game/cache/\""
					+ " | \"Update server manifest unavailable."));
		}
		publish(sums);
		// Here the list is good but its .sha256 holds the digest of other bytes, so the digest
		// check alone must refuse it.
		content.write(CACHE + "MD5.SUM.sha256", ServedContent.hex("SHA-256", new byte[] {1}) + "  MD5.SUM\n");
		runCacheUpdater("Game update failed");
		assertTrue(shown().contains("Update server manifest unavailable."));
		// A refused manifest writes nothing into the files directory.
		assertFalse(new File(files, "video").exists());
	}

	@Test
	public void offlineStartUsesOnlyACompleteSavedCache() throws Exception {
		runCacheUpdater(GAME);
		// Moving the cache host's directory out of the served tree makes its files unavailable,
		// which forces an offline start.
		Files.move(content.file("cache.example").toPath(), content.file("cache.offline").toPath());

		runCacheUpdater(GAME);
		assertTrue(shown().contains("CacheUpdater: \"Saved game data verified\""));
		assertTrue(shown().contains(GAME));

		// Deleting one saved file makes the saved cache incomplete, so the offline start must fail
		// instead of opening the game.
		Files.delete(new File(files, "video/worldmap.meta").toPath());
		runCacheUpdater("Game update failed");
		assertTrue(shown().contains(FAILED));
		assertFalse(shown().contains(GAME));
	}

	@Test
	public void interruptedCommitIsRestoredAtTheNextStart() throws Exception {
		runCacheUpdater(GAME);
		byte[] models = Files.readAllBytes(new File(files, "video/models.orsc").toPath());
		byte[] sums = Files.readAllBytes(new File(files, "MD5.SUM").toPath());
		Files.move(content.file("cache.example").toPath(), content.file("cache.offline").toPath());
		// Builds the state a crash in mid-commit would leave: the old models.orsc and old list in
		// the backup, a half-written models.orsc, a new file, a replaced MD5.SUM and a pending
		// record.
		File backup = new File(files, ".cache-update-backup");
		new File(backup, "video").mkdirs();
		Files.move(new File(files, "video/models.orsc").toPath(), new File(backup, "video/models.orsc").toPath());
		Files.copy(new File(files, "MD5.SUM").toPath(), new File(backup, "manifest.previous").toPath());
		Files.write(new File(files, "video/models.orsc").toPath(), "half".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(files, "video/new.orsc").toPath(), "added".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(files, "MD5.SUM").toPath(), "new manifest".getBytes(StandardCharsets.UTF_8));
		// The record lists each touched path and whether it existed before; had.1=false means
		// new.orsc is deleted on restore, not put back.
		Files.write(new File(files, ".cache-update-pending.properties").toPath(), ("count=2\n"
				+ "path.0=video/models.orsc\nhad.0=true\npath.1=video/new.orsc\nhad.1=false\n"
				+ "manifest.had=true\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(CacheUpdater.hasPendingCacheTransaction(host.app));

		// The checks follow host.open directly with no runUntil, so the restore has finished by
		// the time open returns.
		host.open(new Intent(host.app, CacheUpdater.class));

		assertFalse(CacheUpdater.hasPendingCacheTransaction(host.app));
		assertArrayEquals(models, Files.readAllBytes(new File(files, "video/models.orsc").toPath()));
		assertFalse(new File(files, "video/new.orsc").exists());
		assertArrayEquals(sums, Files.readAllBytes(new File(files, "MD5.SUM").toPath()));
		assertFalse(backup.exists());
	}

	@Test
	public void repairRemovesTheDownloadedCacheKeepsUserDataAndUpdatesAgain() throws Exception {
		runCacheUpdater(GAME);
		// These user files, and config.txt below, must all survive the repair.
		String[] kept = {"clientSettings.conf", "saved_accounts.vault", "saved_accounts.vault.pending"};
		for (String name : kept) Files.write(new File(files, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(files, "config.txt").toPath(), "user options".getBytes(StandardCharsets.UTF_8));
		File state = new File(files, "verified-client-runtime/state.properties");
		// A rejected.release line is added to the runtime state; repair must keep it while
		// dropping the module entries.
		Files.write(state.toPath(), ("rejected.release=9\n" + local("verified-client-runtime/state.properties"))
				.getBytes(StandardCharsets.UTF_8));
		// The missing worldmap.meta and the offline server make the forced recovery run fail,
		// which shows the repair button.
		Files.delete(new File(files, "video/worldmap.meta").toPath());
		Files.move(content.file("cache.example").toPath(), content.file("cache.offline").toPath());

		Intent recovery = new Intent(host.app, CacheUpdater.class)
				.putExtra(CacheUpdater.EXTRA_FORCE_CACHE_RECOVERY, true);
		runCacheUpdater(recovery, "Game update failed");
		Button repair = host.top().findViewById(R.id.repair_cache);
		assertEquals(View.VISIBLE, repair.getVisibility());
		// The server comes back and a stale file is planted before the repair is confirmed.
		Files.move(content.file("cache.offline").toPath(), content.file("cache.example").toPath());
		new File(files, "video/stale.orsc").createNewFile();

		host.answerDialogs = false;
		repair.performClick();
		host.runUntil("[dialog] Repair cache", 5_000);
		// Confirms the repair, then steps until active.file disappears from the runtime state,
		// which marks the point where the repair cleared the module entries.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (local("verified-client-runtime/state.properties").contains("active.file")) host.step();

		Properties runtime = new Properties();
		try (FileInputStream in = new FileInputStream(state)) {
			runtime.load(in);
		}
		// Only rejected.release is left in the runtime state.
		assertEquals("{rejected.release=9}", runtime.toString());
		assertFalse(new File(files, "video/stale.orsc").exists());
		for (String name : kept) assertEquals(name, local(name));
		assertEquals("user options", local("config.txt"));
		assertEquals("203.0.113.10", local("ip.txt"));

		// After the repair the updater runs again and downloads the missing worldmap.meta.
		host.runUntil(GAME, 10_000);
		assertTrue(shown().contains(GAME));
		assertTrue(new File(files, "video/worldmap.meta").isFile());
	}

	@Test
	public void checksumListReadsBothMd5sumFormsAndRejectsOtherLines() throws Exception {
		File list = new File(files, "list.md5");
		// The MD5 of empty input; only the line format matters here.
		String sum = ServedContent.hex("MD5", new byte[0]);
		// The first line uses the two-space form with a space inside the name, the blank line is
		// skipped, and the second line uses the binary * form in upper case, which is kept as
		// written.
		Files.write(list.toPath(), (sum + "  video/a b.orsc\n\n" + sum.toUpperCase() + " *config.txt\n")
				.getBytes(StandardCharsets.UTF_8));
		md5 parsed = new md5(list, "base/");
		assertTrue(parsed.isValid());
		assertEquals(2, parsed.entries.size());
		// The prefix is joined to the name by plain string concatenation, so base/ needs its
		// trailing slash.
		assertEquals(new File("base/video/a b.orsc"), parsed.entries.get(0).getRef());
		assertEquals(sum.toUpperCase(), parsed.entries.get(1).getSum());
		assertEquals(new File("base/config.txt"), parsed.entries.get(1).getRef());

		// A checksum with no path does not match LINE, so the whole list is marked invalid.
		Files.write(list.toPath(), (sum + "\n").getBytes(StandardCharsets.UTF_8));
		assertFalse(new md5(list, "").isValid());
		// A missing file makes FileInputStream throw an IOException, which the constructor turns
		// into an invalid list.
		assertFalse(new md5(new File(files, "missing.md5"), "").isValid());
	}
}
