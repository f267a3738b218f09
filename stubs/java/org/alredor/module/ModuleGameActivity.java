package org.alredor.module;

import android.os.Bundle;
import android.widget.TextView;

import org.alredor.android.updater.CacheUpdater;
import org.alredor.client.android.GameActivity;
import org.alredor.runtime.api.ModuleRuntimeStatus;
import org.alredor.runtime.api.VersionedRuntime;

/**
 * Stand-in for the game module's entry activity, release 2 (the bundled client in
 * stubs/assets). It shows one line, reports a healthy start of the module and of the game cache
 * the updater committed, and closes when asked to make way for a module update.
 */
public class ModuleGameActivity extends GameActivity implements VersionedRuntime {
    public static final int RELEASE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView line = new TextView(this);
        line.setText("AlreDor game module stand-in, release " + getRuntimeReleaseId());
        setContentView(line);
        ModuleRuntimeStatus.markHealthy(this, getRuntimeReleaseId());
        CacheUpdater.markCacheStartupHealthy(this);
    }

    @Override
    public int getRuntimeReleaseId() {
        return RELEASE;
    }

    public void closeForModuleUpdate() {
        finish();
    }
}
