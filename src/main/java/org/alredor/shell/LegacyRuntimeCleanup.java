/*
 * Deletes leftover runtime files once per migration version, then logs a startup line with build
 * and device details. runIfNeeded compares a version stored in private SharedPreferences with
 * CURRENT_MIGRATION_VERSION. When the stored value is lower, it runs three directory sweeps: stale
 * entries in the runtime directory, stray module APKs directly in the files directory, and
 * unfinished downloads in the updates directory. Each sweep deletes only direct children matched
 * by name and logs every delete result without stopping on a failure.
 */
package org.alredor.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.alredor.client.BuildConfig;

/** One-time cleanup for runtime data left by older AlreDor builds. */
final class LegacyRuntimeCleanup {
    private static final String TAG = "AlreDor";
    static final String PREFS = "alredor_migration";
    static final String VERSION_KEY = "migration_version";
    /**
     * Raising this above the stored value makes every device run the cleanup once more on its next
     * start.
     */
    static final int CURRENT_MIGRATION_VERSION = 2;
    private static final String RUNTIME_DIR = "verified-client-runtime";
    private static final String STATE_FILE = "state.properties";

    private LegacyRuntimeCleanup() {}

    static void runIfNeeded(Context context) {
        if (context == null) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A device that has never run the cleanup reads 0, so against the current value of 2 the
        // cleanup runs.
        int completed = preferences.getInt(VERSION_KEY, 0);
        if (completed >= CURRENT_MIGRATION_VERSION) {
            logStartup(context, completed, false);
            return;
        }

        // If any cleanup step throws, control leaves before the version is stored, so the next
        // start tries again.
        performSafeLegacyCleanup(context);
        // The version is written only after every cleanup step returns.
        preferences.edit().putInt(VERSION_KEY, CURRENT_MIGRATION_VERSION).apply();
        logStartup(context, CURRENT_MIGRATION_VERSION, true);
    }

    static void performSafeLegacyCleanup(Context context) {
        File filesDir = context.getFilesDir();
        // A null files directory returns early, and the sweeps below rely on this because
        // clearMisplacedModuleApks lists filesDir without its own null check.
        if (filesDir == null) return;

        File runtimeDir = new File(filesDir, RUNTIME_DIR);
        Properties state = loadState(runtimeDir);
        String activeFile = state.getProperty("active.file", "");
        // These two names come from state.properties and mark the runtime files that must survive
        // the sweep.
        String previousFile = state.getProperty("previous.file", "");

        // Only direct children of 'filesDir/verified-client-runtime' are deleted; the subtree is never recursed.
        clearObsoleteModuleArtifacts(runtimeDir, activeFile, previousFile);
        clearMisplacedModuleApks(filesDir);
        clearIncompleteHostUpdateParts(new File(filesDir, "updates"));
    }

    private static void logStartup(Context context, int migrationVersion, boolean cleanupRan) {
        Log.i(TAG, "channel=Direct versionCode=" + BuildConfig.VERSION_CODE
                + " versionName=" + BuildConfig.VERSION_NAME
                + " playStoreBuild=" + BuildConfig.PLAY_STORE_BUILD
                + " shellVersion=" + BuildConfig.VERSION_CODE
                + " android=" + Build.VERSION.RELEASE
                + " api=" + Build.VERSION.SDK_INT
                + " model=" + safeModel()
                + " migrationVersion=" + migrationVersion
                + " cleanupRan=" + cleanupRan
                + " filesDir=" + context.getFilesDir());
    }

    private static String safeModel() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // Drops the manufacturer when the model already starts with it, ignoring case: Maker with
        // Maker M1 gives Maker M1, and Maker with M1 also gives Maker M1.
        if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    private static Properties loadState(File runtimeDir) {
        Properties state = new Properties();
        File stateFile = new File(runtimeDir, STATE_FILE);
        // A missing state file yields empty properties, so the defaults in
        // performSafeLegacyCleanup apply.
        if (!stateFile.isFile()) return state;
        try (FileInputStream input = new FileInputStream(stateFile)) {
            state.load(input);
        } catch (Exception ignored) {
            // An unreadable state file keeps whatever was read so far.
        }
        return state;
    }

    private static void clearObsoleteModuleArtifacts(
            File runtimeDir,
            String activeFile,
            String previousFile) {
        if (runtimeDir == null || !runtimeDir.isDirectory()) return;
        File[] children = runtimeDir.listFiles();
        if (children == null) return;

        for (File child : children) {
            String name = child.getName();
            // The keep list wins over the patterns below: an active.file of client-12.apk survives
            // although it matches the APK pattern, and state.properties.tmp survives although it
            // ends in .tmp.
            if (name.equals(STATE_FILE)
                    || name.equals(STATE_FILE + ".tmp")
                    || name.equals(activeFile)
                    || name.equals(previousFile)) {
                continue;
            }
            // matches needs the whole name to fit the pattern, so client-7.apk is deleted while
            // client-7b.apk and client-.apk are not.
            boolean obsolete = name.startsWith(".module-")
                    || name.startsWith(".bootstrap")
                    || name.endsWith(".part")
                    || name.endsWith(".tmp")
                    || name.matches("client-[0-9]+\\.apk");
            if (obsolete) {
                // This file name is definitively under 'filesDir/verified-client-runtime'.
                boolean deleted = child.delete();
                // A failed delete, for example on a non-empty directory, is only logged, and the
                // loop goes on.
                Log.i(TAG, "Deleted obsolete module artifact name=" + name
                        + " success=" + deleted);
            }
        }
    }

    private static void clearMisplacedModuleApks(File filesDir) {
        File[] children = filesDir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Directories are skipped here, unlike the other two sweeps, which try to delete any
            // matching entry.
            if (!child.isFile()) continue;
            String name = child.getName();
            boolean misplacedInstaller = name.matches("client-[0-9]+\\.apk")
                    || name.equals("bootstrap-client.apk");
            if (misplacedInstaller) {
                // Only direct children of the application's files directory match this pattern.
                boolean deleted = child.delete();
                Log.i(TAG, "Deleted misplaced module apk name=" + name
                        + " success=" + deleted);
            }
        }
    }

    private static void clearIncompleteHostUpdateParts(File updatesDir) {
        // A missing updates directory ends this sweep with nothing deleted.
        if (updatesDir == null || !updatesDir.isDirectory()) return;
        File[] children = updatesDir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            if (name.endsWith(".part") || name.endsWith(".tmp")) {
                // This file name is definitively under 'filesDir/updates'.
                boolean deleted = child.delete();
                Log.i(TAG, "Deleted incomplete host update part name=" + name
                        + " success=" + deleted);
            }
        }
    }
}
