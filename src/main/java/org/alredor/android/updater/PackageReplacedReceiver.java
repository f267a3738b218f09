/*
 * Schedules ApplicationUpdater to reopen about a second after Android replaces this app's package,
 * but only while the updater preferences hold a positive pending-install version. onReceive sets a
 * one-shot wakeup alarm, and cancelResumeAlarm removes that same alarm. Both build their
 * PendingIntent through resumeIntent with the same request code, target and extra, so Android
 * treats them as one intent.
 */
package org.alredor.android.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * After Android replaces this app, reopens ApplicationUpdater through an alarm while an install
 * started by the updater is still pending, so the update finishes without a manual reopen.
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
	private static final int RESUME_REQUEST_CODE = 43593;
	private static final long RESUME_DELAY_MS = 1_000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null
				|| !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
			return;
		}
		final int pendingVersion = context.getSharedPreferences(
				ApplicationUpdater.UPDATE_PREFERENCES, Context.MODE_PRIVATE)
				.getInt(ApplicationUpdater.INSTALL_PENDING_VERSION_KEY, -1);
		// A missing key reads as -1, and a stored zero also ends here, so no alarm is set unless
		// an install is pending.
		if (pendingVersion <= 0) {
			return;
		}
		final AlarmManager alarms = context.getSystemService(AlarmManager.class);
		if (alarms != null) {
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + RESUME_DELAY_MS,
					resumeIntent(context));
		}
	}

	public static void cancelResumeAlarm(Context context) {
		final AlarmManager alarms = context.getSystemService(AlarmManager.class);
		final PendingIntent resume = resumeIntent(context);
		if (alarms != null) {
			alarms.cancel(resume);
		}
		// Cancelling the PendingIntent itself, and not only the alarm, stops anyone still holding
		// it from firing it later.
		resume.cancel();
	}

	private static PendingIntent resumeIntent(Context context) {
		final Intent resume = new Intent(context, ApplicationUpdater.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(ApplicationUpdater.RESUME_AFTER_UPDATE_EXTRA, true);
		return PendingIntent.getActivity(context, RESUME_REQUEST_CODE, resume,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
