/*
 * Intercepts creation of the game activity and the game service so Android builds them from the
 * active downloaded module. The activity request is answered with the module's ModuleGameActivity
 * class, and the service request with the module's class of the same name. The activity must be an
 * Activity that implements VersionedRuntime and reports the release id of the loaded runtime. Any
 * activity failure discards that release, records the error and returns ModuleLoadFailureActivity,
 * while a service failure is rethrown as InstantiationException.
 */
package org.alredor.shell;

import android.app.Activity;
import android.app.AppComponentFactory;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

import org.alredor.runtime.api.VersionedRuntime;

public final class ModuleAppComponentFactory extends AppComponentFactory {
    private static final String TAG = "AlreDorUpdater";
    private static final String MODULE_ACTIVITY = "org.alredor.module.ModuleGameActivity";
    private static final String GAME_ACTIVITY = "org.alredor.client.android.GameActivity";
    private static final String GAME_SERVICE = "org.alredor.client.android.GameConnectionService";

    @Override
    public Activity instantiateActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Every other activity, including the launcher and the failure screen, is built by the
        // default factory from the given class loader.
        if (!GAME_ACTIVITY.equals(className)) {
            return super.instantiateActivity(cl, className, intent);
        }
        PermanentShellApplication application = PermanentShellApplication.get();
        // Stays -1 until the runtime has loaded, so a failure before that point discards nothing.
        int attemptedReleaseId = -1;
        try {
            PermanentShellApplication.LoadedRuntime runtime = application.loadActiveRuntime();
            attemptedReleaseId = runtime.active.releaseId;
            Object activity = runtime.loader.loadClass(MODULE_ACTIVITY)
                    .getDeclaredConstructor().newInstance();
            // VersionedRuntime is parent-first in ChildFirstDexClassLoader, so this check compares
            // against the shell's own interface.
            if (!(activity instanceof Activity) || !(activity instanceof VersionedRuntime)) {
                throw new SecurityException("Downloaded entry point does not implement the shell contract");
            }
            int runtimeReleaseId = ((VersionedRuntime) activity).getRuntimeReleaseId();
            // If the active module record names release 57 but the code reports 56, the activity
            // is rejected and release 57 is discarded.
            if (runtimeReleaseId != runtime.active.releaseId) {
                throw new SecurityException("Downloaded client release does not match its signed manifest");
            }
            Log.i(TAG, "Module load result: SUCCESS. Instantiated "
                    + MODULE_ACTIVITY + " from active module release " + runtimeReleaseId);
            return (Activity) activity;
        } catch (Throwable failure) {
            Log.e(TAG, "Module load result: FAILED. Attempted release: "
                    + attemptedReleaseId + ", error: " + failure.getMessage(), failure);
            if (attemptedReleaseId > 0) {
                application.discardRuntime(attemptedReleaseId, failure);
            }
            application.recordLoadFailure(failure);
            // Returning an activity rather than throwing lets the system show the error screen in
            // place of GameActivity.
            return new ModuleLoadFailureActivity();
        }
    }

    @Override
    public Service instantiateService(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (!GAME_SERVICE.equals(className)) {
            return super.instantiateService(cl, className, intent);
        }
        try {
            PermanentShellApplication.LoadedRuntime runtime =
                    PermanentShellApplication.get().loadActiveRuntime();
            Object service = runtime.loader.loadClass(GAME_SERVICE)
                    .getDeclaredConstructor().newInstance();
            if (!(service instanceof Service)) {
                throw new SecurityException("Invalid game service module");
            }
            return (Service) service;
        } catch (Throwable failure) {
            // Only the failure's class name goes into the message, and the original failure stays
            // reachable as the cause.
            InstantiationException normalized = new InstantiationException(
                    "Unable to instantiate verified game service: "
                            + failure.getClass().getSimpleName());
            normalized.initCause(failure);
            throw normalized;
        }
    }
}
