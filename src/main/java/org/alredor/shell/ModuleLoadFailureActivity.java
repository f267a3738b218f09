/*
 * Shows a full-screen error built in code, with the load failure message the application kept and
 * a button that restarts the launcher in a fresh task.
 */
package org.alredor.shell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ModuleLoadFailureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Lets the dark background extend into the display cutout on the short edges.
        layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(layoutParams);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(28), dp(28), dp(28), dp(28));
        root.setBackgroundColor(Color.rgb(11, 20, 34));

        TextView title = new TextView(this);
        title.setText("AlreDor could not start");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);

        TextView detail = new TextView(this);
        // The text comes from PermanentShellApplication, where the component factory recorded the
        // failure before returning this activity.
        detail.setText(PermanentShellApplication.get().loadFailureMessage());
        detail.setTextColor(Color.rgb(190, 207, 226));
        detail.setTextSize(15);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, dp(14), 0, dp(24));

        Button retry = new Button(this);
        retry.setText("Retry safely");
        retry.setOnClickListener(view -> {
            Intent intent = new Intent(
                    ModuleLoadFailureActivity.this,
                    PermanentLauncherActivity.class);
            // NEW_TASK with CLEAR_TASK drops this screen and anything beneath it, so the launcher
            // runs the whole check again from a clean task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(detail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(retry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private int dp(int value) {
        // Converts dp to pixels and never returns less than 1: 28 dp at density 2.75 gives 77 px.
        return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density));
    }
}
