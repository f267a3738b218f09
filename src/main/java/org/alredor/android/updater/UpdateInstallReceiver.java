/*
 * Handles the session status broadcast for an update commit. A pending user action launches
 * Android's confirmation intent, and success returns at once. Any other status clears the
 * pending-install version from the updater preferences and restarts ApplicationUpdater in a
 * cleared task, carrying Android's message or a fallback that names the status code.
 */
package org.alredor.android.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives the PackageInstaller session status that ApplicationUpdater's commit asks for. */
public class UpdateInstallReceiver extends BroadcastReceiver {
	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		// A missing status extra defaults to failure, so such an intent takes the failure path
		// below.
		final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
				PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			// Android's own confirmation screen; the user approves the update there.
			final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null) {
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(confirm);
			}
			return;
		}
		if (status == PackageInstaller.STATUS_SUCCESS) {
			// The replaced app is reopened by PackageReplacedReceiver.
			return;
		}
		// commit() writes synchronously, so the key is already gone when the restarted updater
		// reads the preferences.
		context.getSharedPreferences(ApplicationUpdater.UPDATE_PREFERENCES,
				Context.MODE_PRIVATE).edit()
				.remove(ApplicationUpdater.INSTALL_PENDING_VERSION_KEY)
				.commit();
		final String message = intent.getStringExtra(
				PackageInstaller.EXTRA_STATUS_MESSAGE);
		final Intent updater = new Intent(context, ApplicationUpdater.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.putExtra(ApplicationUpdater.INSTALL_STATUS_MESSAGE_EXTRA,
						message != null ? message
								: "Android did not install the update (status " + status + ").");
		context.startActivity(updater);
	}
}
