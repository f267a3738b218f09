/*
 * Keeps one application instance that owns the module store, tracks live game activities and
 * caches a single runtime class loader for the active module release. onCreate must run before
 * get(); it runs a legacy cleanup, creates the store, registers lifecycle callbacks that keep the
 * set of live game activities, and installs a status sink on ModuleRuntimeStatus that forwards
 * health and failure to the store. loadActiveRuntime builds or reuses a loader keyed by release ID
 * and hash, and discardRuntime or a reported failure clears it. The loader fields are guarded by
 * the application's own monitor and the activity set by its own lock.
 */
package org.alredor.shell;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.alredor.runtime.api.ModuleRuntimeStatus;

/** Process-wide owner of the module store, the running game activities and the runtime class loader. */
public final class PermanentShellApplication extends Application {
    /**
     * Matched against the exact runtime class name of each activity, so a subclass with another
     * name is not tracked.
     */
    private static final String MODULE_GAME_ACTIVITY = "org.alredor.module.ModuleGameActivity";
    /**
     * Volatile so get() on any thread sees the instance stored in onCreate.
     */
    private static volatile PermanentShellApplication instance;

    private ModuleStore moduleStore;
    private ChildFirstDexClassLoader moduleLoader;
    /**
     * Together with loadedReleaseId and moduleLoader, this holds the "releaseId:sha256" of the
     * cached loader; an empty string and -1 mean no loader is cached.
     */
    private String loadedIdentity = "";
    private int loadedReleaseId = -1;
    private volatile String loadFailureMessage = "The verified game client could not start.";
    /**
     * Backed by an IdentityHashMap, so activities are kept by reference rather than by equals, and
     * every access locks on the set itself.
     */
    private final Set<Activity> runningGameActivities =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any code reached from the steps below can already call get().
        instance = this;
        LegacyRuntimeCleanup.runIfNeeded(this);
        moduleStore = new ModuleStore(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (isModuleGameActivity(activity)) {
                    synchronized (runningGameActivities) {
                        runningGameActivities.add(activity);
                    }
                }
            }
            @Override public void onActivityDestroyed(Activity activity) {
                // Every destroyed activity is removed; removing one that was never tracked changes
                // nothing.
                synchronized (runningGameActivities) {
                    runningGameActivities.remove(activity);
                }
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
        ModuleRuntimeStatus.install(new ModuleRuntimeStatus.Sink() {
            @Override public void markHealthy(Context context, int releaseId) {
                moduleStore.markHealthy(releaseId);
            }

            @Override public void markFailed(Context context, int releaseId, String phase, Throwable failure) {
                moduleStore.markFailed(releaseId, phase);
                // Same monitor as loadActiveRuntime, so clearing the loader cannot interleave with
                // building a new one.
                synchronized (PermanentShellApplication.this) {
                    moduleLoader = null;
                    loadedIdentity = "";
                    loadedReleaseId = -1;
                }
            }
        });
    }

    private static boolean isModuleGameActivity(Activity activity) {
        return activity != null && MODULE_GAME_ACTIVITY.equals(activity.getClass().getName());
    }

    boolean isGameActivityRunning() {
        synchronized (runningGameActivities) {
            return !runningGameActivities.isEmpty();
        }
    }

    synchronized int loadedRuntimeReleaseId() {
        return loadedReleaseId;
    }

    /**
     * Asks each running game activity on its UI thread to close for the module update,
     * falling back to finishing it, and returns how many activities were asked.
     */
    int retireRunningGameForModuleUpdate() {
        final List<Activity> activities;
        synchronized (runningGameActivities) {
            // The set is copied under its lock, so the posted work runs without the lock and
            // lifecycle callbacks can change the set meanwhile.
            activities = new ArrayList<>(runningGameActivities);
        }
        int requested = 0;
        for (final Activity activity : activities) {
            // Activities that are already finishing are skipped and not counted.
            if (activity == null || activity.isFinishing()) continue;
            requested++;
            activity.runOnUiThread(() -> {
                try {
                    // Tries a public no-argument closeForModuleUpdate first. If that method is
                    // missing, it tries close, and any failure there ends in finish. Any other
                    // failure from the first call also ends in finish.
                    activity.getClass().getMethod("closeForModuleUpdate").invoke(activity);
                } catch (NoSuchMethodException ignored) {
                    try {
                        activity.getClass().getMethod("close").invoke(activity);
                    } catch (Throwable closeFailure) {
                        activity.finish();
                    }
                } catch (Throwable failure) {
                    activity.finish();
                }
            });
        }
        return requested;
    }

    static PermanentShellApplication get() {
        PermanentShellApplication app = instance;
        if (app == null) {
            throw new IllegalStateException("Shell Application is not initialized");
        }
        return app;
    }

    ModuleStore store() { return moduleStore; }

    synchronized LoadedRuntime loadActiveRuntime() throws Exception {
        ModuleStore.ActiveModule active = moduleStore.prepareForComponent();
        // For example, release 7 with hash "ab…" gives "7:ab…". A change in either the release or
        // the hash forces a new loader.
        String identity = active.releaseId + ":" + active.sha256;
        if (moduleLoader == null || !identity.equals(loadedIdentity)) {
            File codeCacheRoot = getCodeCacheDir();
            if (codeCacheRoot != null) {
                File[] entries = codeCacheRoot.listFiles();
                if (entries != null) {
                    for (File entry : entries) {
                        // Deletes the directories of other releases only. With active release 7,
                        // "verified-runtime-6" is removed and "verified-runtime-7" is kept; plain
                        // files and unrelated directories are left alone.
                        if (!entry.isDirectory()
                                || !entry.getName().startsWith("verified-runtime-")
                                || entry.getName().equals("verified-runtime-" + active.releaseId)) {
                            continue;
                        }
                        deleteRecursively(entry);
                    }
                }
            }
            File codeCache = new File(
                    codeCacheRoot,
                    "verified-runtime-" + active.releaseId);
            // Passes if the directory already exists, is created, or appears between the checks.
            if (!codeCache.exists() && !codeCache.mkdirs() && !codeCache.isDirectory()) {
                throw new IllegalStateException("Unable to create private runtime code cache");
            }
            // The shell's own class loader is given as parent.
            moduleLoader = new ChildFirstDexClassLoader(active.file, codeCache, getClassLoader());
            loadedIdentity = identity;
            loadedReleaseId = active.releaseId;
        }
        // When the identity matches, the cached loader is returned, but prepareForComponent is
        // still called on every request.
        return new LoadedRuntime(active, moduleLoader);
    }

    synchronized void discardRuntime(int releaseId, Throwable recoveryCause) {
        // The store rolls back first; clearing the fields then forces the next loadActiveRuntime
        // to build a new loader.
        moduleStore.rollbackAfterLoadFailure(releaseId, recoveryCause);
        moduleLoader = null;
        loadedIdentity = "";
        loadedReleaseId = -1;
    }

    void recordLoadFailure(Throwable failure) {
        // Only the failure's simple class name enters the message, and null gives "unknown error".
        loadFailureMessage = "Android stopped the verified client while opening it ("
                + (failure == null ? "unknown error" : failure.getClass().getSimpleName())
                + "). Reopen AlreDor to retry the saved recovery client.";
    }

    String loadFailureMessage() {
        return loadFailureMessage;
    }

    /**
     * Depth-first: it stops at the first child that cannot be deleted and returns false, and a
     * missing file counts as deleted.
     */
    private static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child)) return false;
                }
            }
        }
        return file.delete();
    }

    static final class LoadedRuntime {
        final ModuleStore.ActiveModule active;
        final ClassLoader loader;

        LoadedRuntime(ModuleStore.ActiveModule active, ClassLoader loader) {
            this.active = active;
            this.loader = loader;
        }
    }
}
