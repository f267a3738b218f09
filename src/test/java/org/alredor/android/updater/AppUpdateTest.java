/*
 * Robolectric tests for the launcher's self-update. Each test serves an APK list through
 * ServedContent, launches the app through AndroidHost and steps until a screen or log line
 * appears. It then checks what host.shown recorded, the updates directory, the pending-install
 * preference and the alarm queue. The entry helper always takes the size from the served archive,
 * so tests vary only the version, hash, URL and mandatory flag. Tests that turn answerDialogs off
 * press the dialog buttons themselves through ShadowAlertDialog.
 */
package org.alredor.android.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

import org.alredor.ServedContent;
import org.alredor.shell.PermanentLauncherActivity;
import org.alredor.stubs.AndroidHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.InstallerSession.class)
public class AppUpdateTest {
	private static final String APKS = "game-host.example/downloads/android-apks.json";
	private static final String RECOVERY = "game-host.example/downloads/android-apks-recovery.json";
	private static final String URL = "https://game-host.example/downloads/AlreDor%202.apk";
	private static final String LAUNCHER = "[screen] PermanentLauncherActivity";

	private ServedContent content;
	private AndroidHost host;
	private String archiveSha256;

	@Before
	public void serve() throws Exception {
		content = new ServedContent();
		host = new AndroidHost(System.out);
		archiveSha256 = ServedContent.hex("SHA-256",
				content.read("game-host.example/downloads/AlreDor 2.apk"));
	}

	/**
	 * Builds one JSON list entry; the size field is read from the archive on disk, so it matches
	 * even when the hash or URL is deliberately wrong.
	 */
	private String entry(String fileName, int versionCode, String sha256, String url, boolean mandatory) {
		return "{\"fileName\":\"" + fileName + "\",\"versionCode\":" + versionCode
				+ ",\"size\":" + content.file("game-host.example/downloads/AlreDor 2.apk").length()
				+ ",\"sha256\":\"" + sha256 + "\",\"downloadUrl\":\"" + url
				+ "\",\"mandatory\":" + mandatory + "}";
	}

	/**
	 * extra is pasted in before the apks key, so a non-empty value must end with a comma, as the
	 * recovery tests' value does.
	 */
	private void serveEntry(String path, String entry, String extra) throws Exception {
		content.write(path, "{" + extra + "\"apks\":[" + entry + "]}");
		host.servedArchiveIdentity(content.root);
	}

	private String shown() {
		return String.join("\n", host.shown);
	}

	/**
	 * Checks only that the key is present, whatever version it holds.
	 */
	private boolean installPending() {
		return host.app.getSharedPreferences(ApplicationUpdater.UPDATE_PREFERENCES, 0)
				.contains(ApplicationUpdater.INSTALL_PENDING_VERSION_KEY);
	}

	@Test
	public void newerUpdateIsInstalledAndTheAppReopensPastIt() throws Exception {
		// The up-to-date test treats 4360362 as not newer, so this entry at 4360363 is the first
		// version above the installed app.
		serveEntry(APKS, entry("AlreDor 2.apk", 4360363, archiveSha256, URL, false), "");
		host.launch();
		host.runUntil(LAUNCHER, 10_000);

		assertTrue(shown().contains("[dialog] Launcher update available"));
		assertTrue(shown().contains("[android] install session committed"));
		assertTrue(shown().contains("ApplicationUpdater: \"Update installed\""));
		assertEquals(PermanentLauncherActivity.class, host.top().getClass());
		assertTrue(new File(host.app.getFilesDir(), "updates/AlreDor 2.apk").isFile());
		assertFalse(installPending());
		// No resume alarm may be left once the install has finished and the app has moved past the
		// updater.
		assertNull(shadowOf(host.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
	}

	@Test
	public void mandatoryUpdateDownloadsAtOnceWithoutDialog() throws Exception {
		serveEntry(APKS, entry("AlreDor 2.apk", 4360363, archiveSha256, URL, true), "");
		host.launch();
		// Waits only for the commit; a mandatory entry skips the prompt, so no dialog line may
		// appear.
		host.runUntil("[android] install session committed", 10_000);

		assertFalse(shown().contains("[dialog]"));
		assertTrue(shown().contains("[android] install session committed"));
	}

	@Test
	public void nothingNewerOrNoEntryForThisAppGoesStraightOn() throws Exception {
		// Two cases: the same version as installed, and a higher version under another file name,
		// which the updater must not treat as this app's entry.
		for (String entry : new String[] {
				entry("AlreDor 2.apk", 4360362, archiveSha256, URL, false),
				entry("AlreDor 3.apk", 4360399, archiveSha256,
						"https://game-host.example/downloads/AlreDor%203.apk", false)}) {
			serveEntry(APKS, entry, "");
			host.launch();
			host.runUntil(LAUNCHER, 10_000);

			assertTrue(shown().contains("ApplicationUpdater: \"AlreDor is up to date\""));
			assertEquals(PermanentLauncherActivity.class, host.top().getClass());
			// Closing every activity lets the next iteration launch from scratch against the newly
			// served list.
			host.closeAll();
		}
		// Neither case may create the updates directory, so nothing was downloaded.
		assertFalse(new File(host.app.getFilesDir(), "updates").exists());
	}

	@Test
	public void entryOnAnotherHostPortOrFileNameIsRefused() throws Exception {
		// Each URL differs from the accepted one in a single part: the host, the port, the file
		// name or the scheme.
		for (String url : new String[] {
				"https://downloads.example/downloads/AlreDor%202.apk",
				"https://game-host.example:8443/downloads/AlreDor%202.apk",
				"https://game-host.example/downloads/AlreDor%203.apk",
				"http://game-host.example/downloads/AlreDor%202.apk"}) {
			host.shown.clear();
			serveEntry(APKS, entry("AlreDor 2.apk", 4360363, archiveSha256, url, true), "");
			host.launch();
			host.runUntil(LAUNCHER, 10_000);

			// Even though every entry is mandatory, each refused URL leads straight to the
			// launcher.
			assertEquals(PermanentLauncherActivity.class, host.top().getClass());
			host.closeAll();
		}
		assertFalse(new File(host.app.getFilesDir(), "updates").exists());
	}

	@Test
	public void hashOrSignerMismatchEndsInRetryOrContinueWithoutInstalling() throws Exception {
		host.answerDialogs = false;
		// Turning each 0 in the hex digest into 1 gives a hash that no longer matches the served
		// archive.
		serveEntry(APKS, entry("AlreDor 2.apk", 4360363, archiveSha256.replace('0', '1'), URL, false), "");
		host.launch();
		host.runUntil("[dialog] Launcher update available", 10_000);
		// With answerDialogs off, the test accepts the update prompt itself.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runUntil("[dialog] Update temporarily unavailable", 15_000);
		assertTrue(shown().contains("[dialog] Update temporarily unavailable"));

		// The right bytes, signed by someone else.
		serveEntry(APKS, entry("AlreDor 2.apk", 4360363, archiveSha256, URL, false), "");
		PackageInfo foreign = new PackageInfo();
		foreign.packageName = host.app.getPackageName();
		foreign.versionCode = 4360363;
		foreign.signatures = new Signature[] {new Signature("0bad51")};
		// Both the finished name and its .part name get the foreign signer, so the signer check
		// fails whichever path the updater inspects.
		for (String name : new String[] {"AlreDor 2.apk", "AlreDor 2.apk.part"}) {
			shadowOf(host.app.getPackageManager()).setPackageArchiveInfo(
					new File(host.app.getFilesDir(), "updates/" + name).getPath(), foreign);
		}
		host.shown.clear();
		// The positive button on the unavailable dialog retries, this time against the correct
		// hash.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runUntil("[dialog] Update temporarily unavailable", 15_000);
		assertTrue(shown().contains("[dialog] Update temporarily unavailable"));

		// Neither mismatch may open an install session or leave a pending-install marker.
		assertFalse(shown().contains("install session"));
		assertFalse(installPending());
		// The negative button continues without the update, on to the launcher.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.runUntil(LAUNCHER, 10_000);
		assertEquals(PermanentLauncherActivity.class, host.top().getClass());
	}

	@Test
	public void recoveryManifestIsUsedOnlyWhenMarkedAsOne() throws Exception {
		host.answerDialogs = false;
		// The main list has a bad hash and the recovery list a good one, but the recovery list
		// lacks the recoveryManifest flag, so the update stays unavailable.
		serveEntry(APKS, entry("AlreDor 2.apk", 4360363, archiveSha256.replace('0', '1'), URL, true), "");
		serveEntry(RECOVERY, entry("AlreDor 2.apk", 4360363, archiveSha256, URL, true), "");
		host.launch();
		host.runUntil("[dialog] Update temporarily unavailable", 15_000);
		assertFalse(shown().contains("install session"));

		// With the flag added, the retry uses the recovery entry and the install completes.
		serveEntry(RECOVERY, entry("AlreDor 2.apk", 4360363, archiveSha256, URL, true),
				"\"recoveryManifest\":true,");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runUntil(LAUNCHER, 15_000);
		assertTrue(shown().contains("ApplicationUpdater: \"Update installed\""));
	}

	@Test
	public void recoveryUpdateSavedBeforeInstallsAreAllowedIsInstalledOnceTheyAre() throws Exception {
		host.answerDialogs = false;
		// Installs from this app stay disallowed until the test grants them below.
		shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
		serveEntry(APKS, entry("AlreDor 2.apk", 4360363, archiveSha256.replace('0', '1'), URL, true), "");
		serveEntry(RECOVERY, entry("AlreDor 2.apk", 4360363, archiveSha256, URL, true),
				"\"recoveryManifest\":true,");
		ApplicationUpdater updater = (ApplicationUpdater) host.launch();
		host.runUntil("ApplicationUpdater: \"Permission required\"", 15_000);

		shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
		// Simulates coming back from the unknown-sources settings screen with the permission now
		// granted, which lets the saved recovery update go on to install.
		shadowOf(updater).receiveResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + host.app.getPackageName())), Activity.RESULT_OK, null);
		host.runUntil(LAUNCHER, 15_000);
		assertTrue(shown().contains("ApplicationUpdater: \"Update installed\""));
	}

	@Test
	public void failedInstallReturnsWithItsMessage() throws Exception {
		// The host rejects the install, so the session reports a failure whose message
		// UpdateInstallReceiver hands back to ApplicationUpdater.
		host.userConfirmsInstall = false;
		serveEntry(APKS, entry("AlreDor 2.apk", 4360363, archiveSha256, URL, true), "");
		host.launch();
		host.runUntil("Update installation needs attention", 10_000);

		assertTrue(shown().contains("ApplicationUpdater: \"Update installation needs attention\""
				+ " | \"INSTALL_FAILED_ABORTED: User rejected permissions\""));
		// UpdateInstallReceiver removes the pending key for every status other than success or
		// pending user action.
		assertFalse(installPending());
	}
}
