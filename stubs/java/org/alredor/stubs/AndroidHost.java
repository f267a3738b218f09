package org.alredor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's part in running the app, on Robolectric: it opens the activities the
 * app starts (through the manifest's AppComponentFactory, as Android does), advances the main
 * looper's clock while background work runs, presses a dialog's positive button, fires due
 * alarms, and plays the package installer and the package manager for an app update. It prints
 * each screen and dialog as it changes, and the app's log lines (tags starting "AlreDor").
 */
public final class AndroidHost {
    /** The action of the confirmation screen the stand-in installer asks the app to start. */
    public static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
    private static final Signature SIGNER = new Signature("a1d0e0c0ffee".getBytes(StandardCharsets.US_ASCII));

    public final Application app = RuntimeEnvironment.getApplication();
    /** Every line the host has printed, for a caller to look back on. */
    public final List<String> shown = new ArrayList<>();
    /** Whether the host presses a new dialog's positive button. */
    public boolean answerDialogs = true;
    /** Whether the user confirms an install on Android's screen, or cancels it. */
    public boolean userConfirmsInstall = true;
    private final PrintStream console;
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private final Set<String> answeredDialogs = new HashSet<>();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private Dialog lastDialog;
    private String lastScreen = "";
    private int archiveVersion = -1;
    private int logged;
    private IntentSender installStatus;

    public AndroidHost(PrintStream out) {
        this.console = out;
        // A device with animations turned off: Robolectric would otherwise run the app's endless
        // animations for a whole cycle on the first idle.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        packages.setCanRequestPackageInstalls(true);
        PackageInfo installed = packages.getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[] {SIGNER};
    }

    /**
     * Gives the package manager the identity Android would parse from the archive that
     * content/game-host.example/downloads/android-apks.json serves under this app's name: this
     * package, the entry's versionCode, the installed app's signer.
     */
    public void servedArchiveIdentity(File content) throws Exception {
        File manifest = new File(content, "game-host.example/downloads/android-apks.json");
        String name = app.getString(org.alredor.client.R.string.update_apk_name);
        if (!manifest.isFile()) return;
        JSONArray apks = new JSONObject(new String(Files.readAllBytes(manifest.toPath()),
                StandardCharsets.UTF_8)).optJSONArray("apks");
        for (int i = 0; apks != null && i < apks.length(); i++) {
            if (name.equals(apks.getJSONObject(i).optString("fileName"))) {
                archiveVersion = apks.getJSONObject(i).optInt("versionCode");
            }
        }
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = archiveVersion;
        archive.setLongVersionCode(archiveVersion);
        archive.signatures = new Signature[] {SIGNER};
        File updates = new File(app.getFilesDir(), "updates");
        packages.setPackageArchiveInfo(new File(updates, name).getAbsolutePath(), archive);
        packages.setPackageArchiveInfo(new File(updates, name + ".part").getAbsolutePath(), archive);
    }

    private void print(String line) {
        shown.add(line);
        console.println(line);
    }

    /** Opens the app as the launcher does: its MAIN activity. */
    public Activity launch() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates the activity through the manifest's AppComponentFactory and brings it up. */
    public Activity open(Intent intent) throws Exception {
        lastScreen = "";
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) closeAll();
        // Unlike Android, CLEAR_TOP without SINGLE_TOP does nothing here. The activities above are
        // kept and a new instance is added on top, where Android would close them and recreate the
        // target.
        for (int i = open.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
            // CLEAR_TOP with SINGLE_TOP brings the open activity back instead of making another.
            if (intent.getComponent().equals(open.get(i).get().getIntent().getComponent())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                while (open.size() - 1 > i) open.remove(open.size() - 1).pause().stop().destroy();
                return open.get(i).newIntent(intent).get();
            }
        }
        AppComponentFactory factory = (AppComponentFactory) Class.forName(
                app.getApplicationInfo().appComponentFactory).getDeclaredConstructor().newInstance();
        Activity activity = factory.instantiateActivity(app.getClassLoader(),
                intent.getComponent().getClassName(), intent);
        open.add(ActivityController.of(activity, intent).setup());
        return activity;
    }

    /** The newest activity that is still open. */
    public Activity top() {
        return open.isEmpty() ? null : open.get(open.size() - 1).get();
    }

    /**
     * Runs until a line containing the given text is shown, or nothing has changed for idleMillis
     * of real time; returns the top activity.
     */
    public Activity runUntil(String shownText, long idleMillis) throws Exception {
        int from = shown.size();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < idleMillis) {
            if (step()) quietSince = System.currentTimeMillis();
            for (int i = from; i < shown.size(); i++) {
                if (shown.get(i).contains(shownText)) return top();
            }
        }
        return top();
    }

    /** One round of the host's work; true when anything changed. */
    public boolean step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(15);
        boolean changed = report();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            if (logs.get(logged).tag.startsWith("AlreDor")) {
                print("[log] " + logs.get(logged).tag + ": " + logs.get(logged).msg);
            }
        }
        // Only one started activity is handled per step; any others wait for later steps.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            changed = true;
            if (CONFIRM_INSTALL.equals(started.getAction())) {
                userConfirmsInstall();
            } else if (started.getComponent() != null) {
                open(started);
            }
        }
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).get().isFinishing()) {
                open.remove(i).pause().stop().destroy();
                changed = true;
            }
        }
        changed |= answerDialog() | deliverInstallerSession() | fireDueAlarm();
        return changed;
    }

    private boolean report() {
        Activity top = top();
        if (top == null) return false;
        List<String> texts = new ArrayList<>();
        collectTexts(top.getWindow().getDecorView(), texts);
        String screen = top.getClass().getSimpleName() + ": " + String.join(" | ", texts);
        if (screen.equals(lastScreen)) return false;
        lastScreen = screen;
        print("[screen] " + screen);
        return true;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            texts.add("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add("\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Presses the positive button of a newly shown dialog; the same dialog is answered once. */
    private boolean answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || dialog == lastDialog || !dialog.isShowing()) {
            return false;
        }
        lastDialog = dialog;
        CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
        print("[dialog] " + title + ": " + shadowOf((AlertDialog) dialog).getMessage());
        if (!answerDialogs || !answeredDialogs.add(String.valueOf(title))) return true;
        Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        print("[user] presses \"" + positive.getText() + "\"");
        positive.performClick();
        return true;
    }

    /** A committed install session asks the user to confirm, as Android's installer does. */
    private boolean deliverInstallerSession() throws Exception {
        IntentSender committed = InstallerSession.committed;
        if (committed == null) return false;
        InstallerSession.committed = null;
        print("[android] install session committed");
        installStatus = committed;
        sendInstallStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        return true;
    }

    /**
     * Android's install session, as far as the app uses it: Robolectric's, except that a commit
     * waits for the host (Robolectric's reports success at once, with no status).
     */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    /** Sends a PackageInstaller status to the receiver the app committed its session with. */
    public void sendInstallStatus(int status, String message) throws Exception {
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            result.putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM_INSTALL));
        }
        installStatus.sendIntent(app, 0, result, null, null);
    }

    /**
     * The user confirms on Android's screen: the install succeeds, the package is replaced (its
     * process ends, so every activity closes) and Android announces MY_PACKAGE_REPLACED.
     */
    private void userConfirmsInstall() throws Exception {
        if (!userConfirmsInstall) {
            print("[user] cancels the update on Android's installer screen");
            sendInstallStatus(PackageInstaller.STATUS_FAILURE_ABORTED,
                    "INSTALL_FAILED_ABORTED: User rejected permissions");
            return;
        }
        print("[user] confirms the update on Android's installer screen");
        sendInstallStatus(PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED");
        shadowOf(Looper.getMainLooper()).idle();
        PackageInfo installed = packages.getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = archiveVersion;
        installed.setLongVersionCode(archiveVersion);
        // Unlike Android, the app's process is not restarted. Static state survives the
        // replacement, and only the activities close.
        closeAll();
        print("[android] package replaced; versionCode " + archiveVersion);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
    }

    private boolean fireDueAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // Every alarm type is compared with elapsedRealtime, unlike Android, where RTC alarms
        // follow the wall clock. At most one alarm fires per step.
        if (next == null || next.triggerAtTime > SystemClock.elapsedRealtime()) return false;
        alarms.getNextScheduledAlarm();
        print("[android] alarm fires");
        next.operation.send();
        return true;
    }

    public void closeAll() {
        while (!open.isEmpty()) {
            ActivityController<? extends Activity> controller = open.remove(open.size() - 1);
            controller.pause().stop().destroy();
        }
    }
}
