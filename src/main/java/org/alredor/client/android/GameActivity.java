package org.alredor.client.android;

import android.app.Activity;

/**
 * The manifest's game screen. ModuleAppComponentFactory hands back the verified module's
 * subclass in its place, so the shell never shows this class itself.
 */
public class GameActivity extends Activity {
}
