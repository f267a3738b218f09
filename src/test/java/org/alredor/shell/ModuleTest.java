/*
 * Robolectric tests for the shell's verified client module, whose active release ModuleStore
 * records in state.properties under verified-client-runtime. The state keeps active, previous and
 * pending entries, and each module entry holds a file, release, size and sha256. The helpers read
 * and write that file directly, and module writes a small module file and points an entry at it
 * with a matching size and digest. prepare runs ensureReadyAndCheckForUpdate and logs progress,
 * openGame starts GameActivity, and ModuleRuntimeStatus reports drive confirmation or rollback.
 * The bundled release in these tests is 2.
 */
package org.alredor.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.alredor.ServedContent;
import org.alredor.android.updater.CacheUpdater;
import org.alredor.client.android.GameActivity;
import org.alredor.client.android.GameConnectionService;
import org.alredor.module.ModuleGameActivity;
import org.alredor.runtime.api.ModuleRuntimeStatus;
import org.alredor.stubs.AndroidHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private ServedContent content;
    private AndroidHost host;
    private PermanentShellApplication app;
    private File runtime;
    private final List<String> progress = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        content = new ServedContent();
        host = new AndroidHost(System.out);
        app = PermanentShellApplication.get();
        runtime = new File(app.getFilesDir(), "verified-client-runtime");
    }

    private ModuleStore.ActiveModule prepare() throws Exception {
        // Each progress call is logged as "title: detail"; the percent is ignored.
        return app.store().ensureReadyAndCheckForUpdate(
                (title, detail, percent) -> progress.add(title + ": " + detail));
    }

    private Properties state() throws Exception {
        Properties state = new Properties();
        try (FileInputStream in = new FileInputStream(new File(runtime, "state.properties"))) {
            state.load(in);
        }
        return state;
    }

    private void save(Properties state) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(runtime, "state.properties"))) {
            state.store(out, null);
        }
    }

    /** Writes a module file of the given release and points the state's entry at it. */
    private void module(Properties state, String entry, int release) throws Exception {
        byte[] bytes = ("test module " + release).getBytes(StandardCharsets.UTF_8);
        runtime.mkdirs();
        Files.write(new File(runtime, "client-" + release + ".apk").toPath(), bytes);
        // The entry prefix, such as active or previous, chooses which keys are written, and size
        // and sha256 are taken from the bytes just written, so the entry matches its file.
        state.setProperty(entry + ".file", "client-" + release + ".apk");
        state.setProperty(entry + ".release", Integer.toString(release));
        state.setProperty(entry + ".size", Integer.toString(bytes.length));
        state.setProperty(entry + ".sha256", ServedContent.hex("SHA-256", bytes));
    }

    private Activity openGame() throws Exception {
        return host.open(new Intent(app, GameActivity.class));
    }

    @Test
    public void firstStartInstallsTheBundledClientAndOpensTheCacheUpdater() throws Exception {
        // With no saved state, the launcher installs bundled client 2 and moves on to the cache
        // updater; the served module update is rejected as untrusted.
        host.open(new Intent(app, PermanentLauncherActivity.class));
        host.runUntil("[screen] CacheUpdater", 10_000);

        String shown = String.join("\n", host.shown);
        assertTrue(shown.contains("PermanentLauncherActivity: \"ALREDOR UPDATE\" | \"Ready\""));
        assertTrue(shown.contains("Rejected an untrusted update; saved release remains active"));
        assertTrue(new File(runtime, "client-2.apk").isFile());
        assertEquals("2", state().getProperty("active.release"));
        assertEquals(CacheUpdater.class, host.top().getClass());
    }

    @Test
    public void signedManifestFailuresKeepTheSavedClient() throws Exception {
        assertEquals(2, prepare().releaseId);
        assertTrue(progress.contains(
                "Using verified saved client: Rejected an untrusted update; saved release remains active"));

        // Deleting the served module manifest only changes the reason reported; release 2 stays
        // active.
        Files.delete(content.file("updates.example/downloads/client/Newest/android-module/manifest.json").toPath());
        assertEquals(2, prepare().releaseId);
        assertTrue(progress.contains(
                "Using verified saved client: Update server unavailable; saved release remains active"));
        assertEquals("2", state().getProperty("active.release"));
    }

    @Test
    public void newerBundledReleaseIsPromotedAsPendingUnlessRejected() throws Exception {
        Properties state = new Properties();
        module(state, "active", 1);
        // Release 2 is marked rejected, so the bundled release is not promoted over saved release
        // 1.
        state.setProperty("rejected.release", "2");
        save(state);
        assertEquals(1, prepare().releaseId);

        state.remove("rejected.release");
        save(state);
        assertEquals(2, prepare().releaseId);
        Properties promoted = state();
        // Promotion keeps release 1 as the previous entry, with its file on disk, and marks 2
        // pending until it reports healthy.
        assertEquals("true", promoted.getProperty("pending"));
        assertEquals("1", promoted.getProperty("previous.release"));
        assertTrue(new File(runtime, "client-1.apk").isFile());
    }

    @Test
    public void releaseLeftUnconfirmedByACrashNeverBecomesTheFallback() throws Exception {
        Properties state = new Properties();
        module(state, "previous", 0);
        module(state, "active", 1);
        state.setProperty("pending", "true");
        // Release 1 is pending under another process, so it was never confirmed; promoting 2 must
        // keep 0 as the previous release, not 1.
        state.setProperty("pending.process", "a process that crashed");
        save(state);
        assertEquals(2, prepare().releaseId);
        assertEquals("0", state().getProperty("previous.release"));
        assertTrue(new File(runtime, "client-0.apk").isFile());

        // A failure report for pending release 2 rolls back to 0, the last confirmed release.
        ModuleRuntimeStatus.markFailed(app, 2, "render", null);
        assertEquals("0", state().getProperty("active.release"));
    }

    @Test
    public void moduleWhoseBytesChangedIsReplaced() throws Exception {
        prepare();
        File active = new File(runtime, "client-2.apk");
        byte[] good = Files.readAllBytes(active.toPath());
        // The changed bytes no longer match the recorded size and digest, so the next prepare
        // reinstalls the bundled copy.
        Files.write(active.toPath(), "tampered".getBytes(StandardCharsets.UTF_8));

        progress.clear();
        assertEquals(2, prepare().releaseId);
        assertTrue(progress.contains("Preparing game client: Installing the bundled recovery client"));
        assertArrayEquals(good, Files.readAllBytes(active.toPath()));
    }

    @Test
    public void gameAndServiceComeFromTheActiveModule() throws Exception {
        prepare();
        Activity game = openGame();
        assertTrue(game instanceof ModuleGameActivity);
        // Opening GameActivity yields the module's subclass, loaded from release 2.
        assertEquals(2, app.loadedRuntimeReleaseId());

        assertTrue(Robolectric.buildService(GameConnectionService.class).create().get()
                instanceof GameConnectionService);
        // Release 2 has its own directory under the code cache.
        assertTrue(new File(app.getCodeCacheDir(), "verified-runtime-2").isDirectory());
    }

    @Test
    public void healthyReportConfirmsThePendingReleaseAndCleansObsoleteFiles() throws Exception {
        Properties state = new Properties();
        module(state, "active", 1);
        save(state);
        prepare();
        assertEquals("true", state().getProperty("pending"));
        // Files for other releases and a leftover .part download are planted to check the cleanup.
        Files.write(new File(runtime, ".module-9.part").toPath(), new byte[] {1});
        Files.write(new File(runtime, "client-7.apk").toPath(), new byte[] {1});

        openGame();

        // Opening the game leads to a healthy report, which clears pending and removes files no
        // entry names, while previous release 1 stays.
        assertEquals("false", state().getProperty("pending"));
        assertFalse(new File(runtime, ".module-9.part").exists());
        assertFalse(new File(runtime, "client-7.apk").exists());
        assertTrue(new File(runtime, "client-1.apk").isFile());
    }

    @Test
    public void moduleOfAnotherReleaseIsDiscardedAndTheFailureScreenRetriesSafely() throws Exception {
        prepare();
        Properties state = state();
        // Copies the active entry to previous, then points active at release 5 with pending set,
        // so the game must reject 5 and fall back to 2.
        state.setProperty("previous.file", state.getProperty("active.file"));
        state.setProperty("previous.release", state.getProperty("active.release"));
        state.setProperty("previous.size", state.getProperty("active.size"));
        state.setProperty("previous.sha256", state.getProperty("active.sha256"));
        module(state, "active", 5);
        state.setProperty("pending", "true");
        save(state);

        // Loading release 5 fails with a SecurityException, so GameActivity resolves to the
        // failure screen.
        Activity failure = openGame();

        assertTrue(failure instanceof ModuleLoadFailureActivity);
        assertEquals("2", state().getProperty("active.release"));
        assertEquals("5", state().getProperty("rejected.release"));
        // The failure screen's root view holds the message at index 1 and the retry button at
        // index 2.
        ViewGroup screen = (ViewGroup) ((ViewGroup) failure.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) screen.getChildAt(1)).getText().toString()
                .startsWith("Android stopped the verified client while opening it (SecurityException)"));
        ((Button) screen.getChildAt(2)).performClick();
        // Retry starts the permanent launcher again and finishes the failure screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermanentLauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(failure.isFinishing());
    }

    @Test
    public void failureReportRollsBackAPendingReleaseAndDropsTheLoader() throws Exception {
        Properties state = new Properties();
        module(state, "active", 1);
        save(state);
        prepare();
        // Keeps the pending release's loader, to show that the failure report drops it.
        ClassLoader pendingLoader = app.loadActiveRuntime().loader;

        ModuleRuntimeStatus.markFailed(app, 2, "render", new IllegalStateException());

        assertEquals("1", state().getProperty("active.release"));
        assertEquals("2", state().getProperty("rejected.release"));
        // -1 means no runtime is loaded after the rollback.
        assertEquals(-1, app.loadedRuntimeReleaseId());
        assertNotSame(pendingLoader, app.loadActiveRuntime().loader);

        // A confirmed release is not rolled back, but its loader is still rebuilt.
        ClassLoader confirmedLoader = app.loadActiveRuntime().loader;
        // Release 1 is now confirmed, so a failure report leaves it active.
        ModuleRuntimeStatus.markFailed(app, 1, "render", null);
        assertEquals("1", state().getProperty("active.release"));
        assertNotSame(confirmedLoader, app.loadActiveRuntime().loader);
    }

    @Test
    public void launcherResumesTheRunningGameOrRetiresItForAnotherRelease() throws Exception {
        prepare();
        Activity game = openGame();
        // Reopening the launcher with the same active release brings back the running game instead
        // of creating a new one.
        host.open(new Intent(app, PermanentLauncherActivity.class));
        host.runUntil("[screen] ModuleGameActivity", 10_000);
        assertEquals(game, host.top());
        assertFalse(game.isFinishing());

        Properties state = state();
        // Pointing active at release 7 makes the running game stale, so the launcher destroys it
        // and goes through the cache updater.
        module(state, "active", 7);
        save(state);
        host.open(new Intent(app, PermanentLauncherActivity.class));
        host.runUntil("[screen] CacheUpdater", 15_000);
        assertTrue(game.isDestroyed());
        assertEquals(CacheUpdater.class, host.top().getClass());
    }

    @Test
    public void legacyCleanupRunsOncePerMigrationAndRemovesOnlyListedNames() throws Exception {
        File files = app.getFilesDir();
        Properties state = new Properties();
        module(state, "active", 2);
        save(state);
        // The removed list holds old runtime, bootstrap and partial download files; the kept list
        // holds the active module, unlisted names and finished downloads.
        String[] removed = {"verified-client-runtime/client-3.apk", "verified-client-runtime/.bootstrap.part",
            "bootstrap-client.apk", "client-4.apk", "updates/AlreDor 2.apk.part"};
        String[] kept = {"verified-client-runtime/client-2.apk", "verified-client-runtime/notes.txt",
            "other.apk", "updates/AlreDor 2.apk", "config.txt"};
        for (String name : concat(removed, kept)) {
            new File(files, name).getParentFile().mkdirs();
            // Skips existing files, so the client-2.apk written by module keeps its contents.
            if (!new File(files, name).exists()) Files.write(new File(files, name).toPath(), new byte[] {1});
        }

        // With no migration version recorded, this first call deletes none of the listed files.
        LegacyRuntimeCleanup.runIfNeeded(app);
        for (String name : removed) assertTrue(name, new File(files, name).exists());

        // Once the stored version is set back to 1, the next call deletes the listed files and
        // stores CURRENT_MIGRATION_VERSION.
        app.getSharedPreferences(LegacyRuntimeCleanup.PREFS, 0).edit()
                .putInt(LegacyRuntimeCleanup.VERSION_KEY, 1).commit();
        LegacyRuntimeCleanup.runIfNeeded(app);
        for (String name : removed) assertFalse(name, new File(files, name).exists());
        for (String name : kept) assertTrue(name, new File(files, name).exists());
        assertEquals(LegacyRuntimeCleanup.CURRENT_MIGRATION_VERSION, app.getSharedPreferences(
                LegacyRuntimeCleanup.PREFS, 0).getInt(LegacyRuntimeCleanup.VERSION_KEY, 0));
    }

    private static String[] concat(String[] a, String[] b) {
        // copyOf pads the array with nulls, which arraycopy then fills with b.
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
