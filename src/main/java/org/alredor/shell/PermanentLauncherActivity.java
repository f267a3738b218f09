/*
 * Runs the startup update check on a background thread while showing an animated loading screen,
 * then hands off to the cache updater or returns to a game that is already running. The worker
 * asks the module store to make a verified module ready and reports stages through
 * publishProgress, which posts to the main thread and maps each stage to fixed text. If a game is
 * running on a different release, the worker asks the application to retire it and waits up to
 * eight seconds for it to close. A stopped flag, cleared callbacks and an interrupted executor
 * keep late results from touching a destroyed activity.
 */
package org.alredor.shell;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.alredor.android.updater.CacheUpdater;
import org.alredor.android.updater.TextProgressBar;
import org.alredor.client.R;
import org.alredor.client.android.GameActivity;

public final class PermanentLauncherActivity extends Activity {
    /**
     * The worker thread posts all of its view updates through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each launcher instance gets its own single worker, used once for the update check in
     * onCreate.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy and read before every posted UI action, since posts may already be queued
     * or running when the activity dies.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private TextProgressBar progress;
    private TextView title;
    private TextView detail;
    private ObjectAnimator progressAnimation;
    private AnimatorSet logoAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(layoutParams);
        PermanentShellApplication application = PermanentShellApplication.get();
        // Both values are captured on the main thread before the check, so the worker compares
        // against the state at launch rather than whatever loads in the meantime.
        boolean gameRunning = application.isGameActivityRunning();
        int loadedReleaseId = application.loadedRuntimeReleaseId();
        // Must run before the worker can post progress, because publishProgress writes to the
        // views this assigns.
        buildLoadingScreen();
        executor.execute(() -> {
            try {
                // Blocks the worker until a module is ready; the progress callback can run from
                // any thread because publishProgress only posts to the main handler.
                ModuleStore.ActiveModule active = application.store()
                        .ensureReadyAndCheckForUpdate(this::publishProgress);
                // Resuming requires the game to have been running at launch and to still be
                // running now; otherwise the normal path through the cache updater is taken.
                if (gameRunning && application.isGameActivityRunning()) {
                    // The loaded release matches the active one, so there is nothing to replace
                    // and the running game is brought back.
                    if (loadedReleaseId == active.releaseId) {
                        mainHandler.post(this::resumeRunningGame);
                        return;
                    }
                    publishProgress(
                            "Applying verified client update",
                            "Closing the old game module safely",
                            94);
                    // A result of zero or less means nothing was asked to close, and it is treated
                    // as a failure.
                    int requested = application.retireRunningGameForModuleUpdate();
                    if (requested <= 0) {
                        throw new IllegalStateException("The running client could not be retired");
                    }
                    // Polls every 50 ms for up to 8 s, about 160 checks, on the worker rather than
                    // the main thread.
                    long deadline = System.currentTimeMillis() + 8_000L;
                    while (application.isGameActivityRunning()
                            && System.currentTimeMillis() < deadline) {
                        Thread.sleep(50L);
                    }
                    if (application.isGameActivityRunning()) {
                        // This throw lands in the catch below, which sees the game still running
                        // and resumes it instead of showing an error.
                        throw new IllegalStateException("The old client did not close in time");
                    }
                }
                publishProgress(
                        "Client verified",
                        "Checking maps, sprites, sounds, and cache files",
                        100);
                // The 250 ms delay leaves the Ready text on screen briefly before the cache
                // updater replaces this activity.
                mainHandler.postDelayed(this::startCacheUpdater, 250L);
            } catch (Throwable failure) {
                // A failure while a game is open returns to that game, so an unfinished update
                // never leaves the user on the error text.
                if (application.isGameActivityRunning()) {
                    mainHandler.post(this::resumeRunningGame);
                    return;
                }
                // Only the stage and the percent reach the screen: the stage's Unable prefix
                // selects the fixed error text, and the message argument is not displayed.
                publishProgress(
                        "Unable to prepare the game client",
                        "No installed file was replaced. Check the connection and reopen AlreDor.",
                        0);
            }
        });
    }

    private void resumeRunningGame() {
        if (!stopped.get() && !isFinishing()) {
            // The intent targets the same class name that ModuleAppComponentFactory intercepts, so
            // any new instance needed is built from the loaded module.
            Intent game = new Intent(this, GameActivity.class);
            // SINGLE_TOP with CLEAR_TOP asks Android to reuse an existing GameActivity instance
            // rather than stack a second one.
            game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(game);
            finish();
        }
    }

    private void buildLoadingScreen() {
        // Screens shorter than 560 dp get a smaller logo, text, progress bar and margins.
        boolean compact =
                getResources().getConfiguration().screenHeightDp < 560;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout logoBox = new LinearLayout(this);
        logoBox.setOrientation(LinearLayout.VERTICAL);
        logoBox.setGravity(Gravity.CENTER_HORIZONTAL);
        logoBox.setPadding(dp(10), dp(8), dp(10), dp(14));
        GradientDrawable logoBg = new GradientDrawable();
        logoBg.setColor(Color.BLACK);
        logoBg.setCornerRadius(dp(14));
        logoBg.setStroke(dp(1), Color.rgb(47, 84, 104));
        logoBox.setBackground(logoBg);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setContentDescription("AlreDor");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoBox.addView(logo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(compact ? 120 : 190)));

        TextView kicker = new TextView(this);
        kicker.setText("ALREDOR UPDATE");
        kicker.setTextColor(Color.rgb(151, 198, 218));
        kicker.setTextSize(compact ? 13 : 16);
        kicker.setLetterSpacing(0.12f);
        kicker.setGravity(Gravity.CENTER);
        logoBox.addView(kicker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout textBox = new LinearLayout(this);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setGravity(Gravity.CENTER_HORIZONTAL);
        textBox.setPadding(dp(18), dp(compact ? 12 : 18), dp(18), dp(compact ? 15 : 22));
        GradientDrawable textBg = new GradientDrawable();
        textBg.setColor(Color.BLACK);
        textBg.setCornerRadius(dp(12));
        textBg.setStroke(dp(1), Color.rgb(47, 84, 104));
        textBox.setBackground(textBg);

        title = new TextView(this);
        title.setText("Checking for updates");
        title.setTextColor(Color.WHITE);
        title.setTextSize(compact ? 22 : 27);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(10), 0, 0);

        detail = new TextView(this);
        detail.setText("");
        detail.setTextColor(Color.rgb(190, 207, 226));
        detail.setTextSize(compact ? 17 : 20);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, dp(7), 0, dp(11));
        // Hidden until publishProgress supplies non-empty detail text.
        detail.setVisibility(View.GONE);

        progress = new TextProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the 0 to 100 clamp that publishProgress applies to every
        // percent.
        progress.setMax(100);
        progress.setProgress(0);
        progress.setText("0%");
        progress.setTextColor(Color.WHITE);
        // TextProgressBar takes its text size in pixels.
        progress.setTextSize(
                getResources().getDisplayMetrics().scaledDensity * (compact ? 16.0f : 19.0f));

        textBox.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textBox.addView(detail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(compact ? 38 : 50));
        progressParams.topMargin = dp(compact ? 8 : 13);
        textBox.addView(progress, progressParams);

        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.CENTER;
        logoParams.leftMargin = dp(12);
        logoParams.rightMargin = dp(12);
        // The larger bottom margin lifts the centered logo above the text box pinned to the bottom
        // edge.
        logoParams.bottomMargin = dp(compact ? 68 : 118);
        root.addView(logoBox, logoParams);

        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        textParams.leftMargin = dp(12);
        textParams.rightMargin = dp(12);
        textParams.bottomMargin = dp(compact ? 44 : 78);
        root.addView(textBox, textParams);
        setContentView(root);

        ObjectAnimator logoX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.98f, 1.025f);
        ObjectAnimator logoY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.98f, 1.025f);
        ObjectAnimator logoAlpha = ObjectAnimator.ofFloat(logo, View.ALPHA, 0.78f, 1.0f);
        // Each animator runs 1350 ms forward and 1350 ms back without end, so the logo pulses in a
        // 2.7 s cycle until onDestroy cancels the set.
        for (ObjectAnimator animator : new ObjectAnimator[]{logoX, logoY, logoAlpha}) {
            animator.setDuration(1350L);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
        }
        logoAnimation = new AnimatorSet();
        logoAnimation.playTogether(logoX, logoY, logoAlpha);
        logoAnimation.start();

        progressAnimation = null;
    }

    /**
     * Can be called from any thread; the UI change happens later on the main thread and is dropped
     * once the activity has stopped.
     */
    private void publishProgress(String stage, String message, int percent) {
        mainHandler.post(() -> {
            if (!stopped.get()) {
                String displayTitle;
                String displayDetail;
                // Stage strings are matched by prefix and mapped to fixed user-facing text; an
                // unknown or null stage shows "Preparing AlreDor".
                if (stage != null && stage.startsWith("New update available")) {
                    displayTitle = "New update available";
                    displayDetail = "Preparing the newest AlreDor client...";
                } else if (stage != null && stage.startsWith("Downloading client update")) {
                    displayTitle = "Downloading";
                    // While downloading, the percentage appears both as detail text and on the
                    // bar.
                    displayDetail = Math.max(0, Math.min(100, percent)) + "%";
                } else if (stage != null && stage.startsWith("Checking client release")) {
                    displayTitle = "Checking for updates";
                    displayDetail = "";
                } else if (stage != null && stage.startsWith("Applying verified client update")) {
                    displayTitle = "Applying update";
                    displayDetail = "Restarting the game client safely...";
                } else if (stage != null && (stage.startsWith("Client is current")
                        || stage.startsWith("Client update verified")
                        || stage.startsWith("Client verified"))) {
                    displayTitle = "Ready";
                    displayDetail = "Starting AlreDor...";
                } else if (stage != null && stage.startsWith("Unable")) {
                    displayTitle = "Unable to update";
                    displayDetail = "Check your connection and reopen AlreDor.";
                } else {
                    displayTitle = "Preparing AlreDor";
                    displayDetail = "";
                }
                title.setText(displayTitle);
                detail.setText(displayDetail);
                detail.setVisibility(displayDetail.isEmpty() ? View.GONE : View.VISIBLE);
                // Out-of-range values are clamped, so 130 shows 100% and -5 shows 0%.
                progress.setProgress(Math.max(0, Math.min(100, percent)));
                progress.setText(Math.max(0, Math.min(100, percent)) + "%");
            }
        });
    }

    private void startCacheUpdater() {
        // A delayed post can outlive the activity, so nothing starts once it has stopped or is
        // finishing.
        if (stopped.get() || isFinishing()) return;
        Intent intent = new Intent(this, CacheUpdater.class);
        // CLEAR_TOP removes any activities above an existing CacheUpdater in the task instead of
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private int dp(int value) {
        return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, so any runnable that is already running, or is posted after the
        // clear, sees it and does nothing.
        stopped.set(true);
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the worker; a Thread.sleep in the close-wait loop then throws
        // into the catch, whose posts are ignored because stopped is already set.
        executor.shutdownNow();
        if (logoAnimation != null) logoAnimation.cancel();
        if (progressAnimation != null) progressAnimation.cancel();
        super.onDestroy();
    }
}
