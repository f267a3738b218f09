/*
 * An Android activity that checks a JSON manifest on a fixed HTTPS host for a newer build of this
 * app, downloads and verifies that APK, and hands it to the system PackageInstaller, or else moves
 * straight on to the next launcher activity. onCreate schedules CheckVersionTask, whose
 * onPostExecute either starts DownloadApplication, shows a dialog, or calls startCacheUpdater.
 * DownloadApplication retries the primary entry, then a recovery manifest, and its result goes to
 * installDownloadedApk and a PackageInstaller session. The fields pendingUpdate and
 * downloadedUpdate carry the chosen entry and the verified file between these steps. A private
 * SharedPreferences file keeps the skipped, failed and install-pending version codes, so a
 * relaunch after the install can tell whether the update landed.
 */
package org.alredor.android.updater;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.alredor.client.R;

public class ApplicationUpdater extends Activity {
	private static final String APK_MANIFEST_NAME = "android-apks.json";
	private static final String RECOVERY_APK_MANIFEST_NAME = "android-apks-recovery.json";
	private static final int CONNECT_TIMEOUT_MS = 10_000;
	/**
	 * Applies to each single read on the socket, not to the whole download, so a slow but steady
	 * transfer can run longer than two minutes.
	 */
	private static final int READ_TIMEOUT_MS = 120_000;
	/**
	 * Used once for the primary entry and once more for the recovery entry, so one download can
	 * make up to six attempts.
	 */
	private static final int DOWNLOAD_ATTEMPTS = 3;
	/**
	 * After a failed download or install of version N, checks made within this window do not offer
	 * N again. For example, a failure at time T means a check at T+30s skips N and a check at
	 * T+61s offers it again.
	 */
	private static final long FAIL_OPEN_RETRY_COOLDOWN_MS = 60_000;
	static final String UPDATE_PREFERENCES = "alredor_app_updater";
	/**
	 * Written just before the install session is committed and read on the next onCreate or
	 * onResume to detect that the new version is running.
	 */
	static final String INSTALL_PENDING_VERSION_KEY = "install_pending_version";
	private static final String SKIPPED_VERSION_KEY = "skipped_version";
	private static final String FAILED_VERSION_KEY = "failed_version";
	private static final String FAILED_AT_KEY = "failed_at";
	static final String INSTALL_STATUS_MESSAGE_EXTRA = "install_status_message";
	static final String RESUME_AFTER_UPDATE_EXTRA = "resume_after_verified_update";
	/**
	 * Request codes that let onActivityResult tell the settings screen apart from the installer.
	 */
	private static final int REQUEST_UNKNOWN_SOURCES = 43592;
	/**
	 * Also reused as the request code of the PendingIntent for the install status callback.
	 */
	private static final int REQUEST_INSTALL_APK = 43591;
	/**
	 * Passed unchanged as the argument of setPackageSource on API 33 and above.
	 */
	private static final int PACKAGE_SOURCE_DOWNLOADED_FILE = 4;

	/**
	 * Immutable form of one manifest entry. Instances are only built through fromJson and are
	 * checked by isValidUpdateInfo before any download or install uses them.
	 */
	private static final class UpdateInfo {
		final int versionCode;
		final String fileName;
		final String downloadUrl;
		final String sha256;
		final long size;
		final String packageName;
		final boolean mandatory;
		final String message;

		UpdateInfo(int versionCode, String fileName, String downloadUrl,
				String sha256, long size, String packageName,
				boolean mandatory, String message) {
			this.versionCode = versionCode;
			// Null strings become empty strings, so later equals, length and matches calls never
			// see null.
			this.fileName = fileName != null ? fileName : "";
			this.downloadUrl = downloadUrl != null ? downloadUrl : "";
			this.sha256 = sha256 != null ? sha256 : "";
			this.size = size;
			this.packageName = packageName != null ? packageName : "";
			this.mandatory = mandatory;
			this.message = message != null ? message : "";
		}

		/**
		 * Each field is read from the entry first, then from an alternative key, then from a
		 * manifest-level or fixed default. For example, an entry without versionCode inside a
		 * manifest with versionCode 120 gets 120. With neither it gets 0, which isValidUpdateInfo
		 * rejects. When manifest is null, the top-level object is the entry itself, and the
		 * fallbacks are 0, false and the empty string.
		 */
		static UpdateInfo fromJson(JSONObject json, String fallbackFileName,
				JSONObject manifest) {
			String fileName = json.optString("fileName", fallbackFileName);
			int fallbackVersion = manifest != null ? manifest.optInt(
					"versionCode", 0) : 0;
			// Tries "downloadUrl", then "url", then a URL on the downloads path ending in
			// fileName.
			String downloadUrl = json.optString(
					"downloadUrl",
					json.optString("url", "https://game-host.example/downloads/"
							+ fileName));
			boolean fallbackMandatory = manifest != null
					&& (manifest.optBoolean("mandatory", manifest.optBoolean(
							"required", false)));
			return new UpdateInfo(
					json.optInt("versionCode", fallbackVersion), fileName,
					downloadUrl, json.optString("sha256", ""),
					json.optLong("size", json.optLong("fileSize", 0)),
					json.optString("packageName",
							json.optString("package", "")),
					json.optBoolean("mandatory", json.optBoolean("required",
							fallbackMandatory)),
					json.optString("message",
							manifest != null ? manifest.optString("message",
									"") : ""));
		}
	}

	/**
	 * Written by both background tasks and read on the main thread. DownloadApplication swaps it
	 * temporarily to the recovery entry while that download runs.
	 */
	private UpdateInfo pendingUpdate;
	/**
	 * The last APK that passed verification, kept so the permission screen result can install it
	 * without downloading again.
	 */
	private File downloadedUpdate;
	private TextProgressBar progressBar;
	private TextView titleView;
	private TextView detailView;
	private TextView transferView;
	/**
	 * True from the moment a session is committed until the update is confirmed or fails. onResume
	 * only rechecks the installed version while it is set.
	 */
	private boolean installerLaunched;
	/**
	 * Blocks beginDownload from starting a second DownloadApplication while one is running.
	 */
	private boolean downloadInProgress;
	/**
	 * Set only after the views are bound in onCreate, so onResume never touches views that are
	 * still null.
	 */
	private boolean updaterUiReady;
	/**
	 * Overwritten from the manifest flag "failOpenOnUpdateFailure". It chooses between offering to
	 * continue with the installed client and showing only the install dialog again.
	 */
	private boolean failOpenAfterUpdateFailure = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Draw behind the cutout for true fullscreen
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Lets the layout extend into the display cutout area on short edges.
		lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		getWindow().setAttributes(lp);

		setContentView(R.layout.applicationupdater);

		progressBar = findViewById(R.id.progressBar1);
		final float scale = getResources().getDisplayMetrics().scaledDensity;
		progressBar.setTextSize(14 * scale);
		progressBar.setTextColor(Color.WHITE);
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setText("0%");
		titleView = findViewById(R.id.textView1);
		detailView = findViewById(R.id.textViewDetail);
		transferView = findViewById(R.id.textViewTransfer);
		updaterUiReady = true;
		// Runs on every start, before any update decision is made.
		PackageReplacedReceiver.cancelResumeAlarm(this);
		// A stored install-pending version that the installed app now meets means the previous
		// install worked. The marker is cleared and the network check is skipped.
		if (continueAfterInstalledUpdate()) {
			clearInstallPendingVersion();
			showStatus("Update installed", "AlreDor reopened successfully",
					"Checking game data next...");
			progressBar.setProgress(100);
			progressBar.setText("100%");
			// The 350 ms delay keeps the 100% status visible before the next activity replaces
			// this one.
			new Handler().postDelayed(this::startCacheUpdater, 350);
			return;
		}
		// Set by the component that relaunches this activity after an install attempt. When
		// present, it replaces the usual "checking" status text.
		final String pendingInstallMessage = getIntent()
				.getStringExtra(INSTALL_STATUS_MESSAGE_EXTRA);
		// Show a status right away, before the version check has finished.
		if (pendingInstallMessage == null) {
			showStatus("Checking for updates...",
					"Connecting securely to game-host.example",
					"Your installed game remains available until verification finishes.");
		} else {
			showStatus("Update installation needs attention",
					pendingInstallMessage,
					"Your installed game remains available until verification finishes.");
		}

		System.out.println(" ");
		System.out.println(" ");
		System.out
				.println("Connecting to game-host.example with installed Android client version 4360355. Please wait...");
		System.out.println(" ");
		System.out.println(" ");

		// The check starts one second later on the main thread, which AsyncTask.execute requires.
		// Only failures to start the task are caught here; errors inside the task are reported
		// through its own progress updates.
		new Handler().postDelayed(
			() -> {
				try {
					// Run the version check in background thread.
					new CheckVersionTask().execute();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "Unable to check for updates",
							Toast.LENGTH_LONG).show();
				}
			}, 1000);
	}

	/**
	 * Returns the deprecated integer versionCode of this package, or -1 if the lookup fails. A
	 * result of -1 makes continueAfterInstalledUpdate false and makes any positive manifest
	 * version look newer.
	 */
	public int getVersion() {
		final PackageManager packageManager = getApplicationContext()
				.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(getApplicationContext()
					.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to check application version",
					Toast.LENGTH_LONG).show();
			return -1;
		}

		return packageInfo.versionCode;
	}

	/**
	 * The APK name comes from a string resource. If reading it throws, one of three fixed names is
	 * chosen by package name. An unknown package gets the empty string.
	 */
	private String getUpdateApkName() {
		try {
			return getString(R.string.update_apk_name);
		} catch (Exception e) {
			final String packageName = getPackageName();
			if ("org.alredor.client.fourth".equals(packageName)) {
				return "AlreDor 4.apk";
			}
			if ("org.alredor.client.second".equals(packageName)) {
				return "AlreDor 2.apk";
			}
			if ("org.alredor.client.third".equals(packageName)) {
				return "AlreDor 3.apk";
			}
		}
		return "";
	}

	/**
	 * The dialog cannot be cancelled and has only an install button, so the user's only way
	 * forward from it is beginDownload. The manifest message is used when it is not empty.
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Launcher update available");
		final String msg = pendingUpdate != null && pendingUpdate.message.length() > 0
				? pendingUpdate.message
				: "A newer AlreDor launcher is available. Game-file updates can continue entirely inside the app; installing launcher code uses Android's protected installer.";
		builder.setMessage(msg).setCancelable(false);
		builder.setPositiveButton("Install update", (dialog, which) -> beginDownload());
		builder.create().show();
	}

	private void beginDownload() {
		// Guards against repeat taps and dialogs that fire while a download runs or before any
		// entry was found.
		if (downloadInProgress || pendingUpdate == null) {
			return;
		}
		try {
			installerLaunched = false;
			// A saved file that no longer matches the current entry (for example, after the entry
			// changed) is dropped, so the install step cannot pick it up.
			if (downloadedUpdate != null && !verifyDownloadedApk(downloadedUpdate)) {
				downloadedUpdate = null;
			}
			clearSkippedVersion();
			downloadInProgress = true;
			progressBar.setProgress(0);
			progressBar.setText("0%");
			showStatus("Downloading update...",
					"Secure AlreDor application update",
					"Preparing download...");
			new DownloadApplication().execute();
		} catch (Exception e) {
			// Resets the guard so the user can try again after a start failure.
			downloadInProgress = false;
			e.printStackTrace();
			showStatus("Update could not start",
					"Your installed game was not changed.",
					"Check your connection and try again.");
			Toast.makeText(this, "Unable to download update", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Background download that returns the verified APK file, or null after every attempt has
	 * failed. Progress arrays hold a title, a percent string, and up to three text fields that
	 * onProgressUpdate maps onto the views.
	 */
	class DownloadApplication extends AsyncTask<String, String, File> {
		@Override
		protected File doInBackground(String... args) {
			if (pendingUpdate == null) {
				return null;
			}
			Exception lastError = null;
			for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
				try {
					return downloadAndVerifyApplication(attempt);
				} catch (Exception error) {
					lastError = error;
					error.printStackTrace();
					publishProgress("Update retry " + attempt + " failed", "0",
							friendlyFailure(error),
							attempt + " / " + DOWNLOAD_ATTEMPTS);
					if (attempt < DOWNLOAD_ATTEMPTS) {
						try {
							// Linear backoff: 600 ms after the first failure and 1200 ms after the
							// second. There is no sleep after the last attempt.
							Thread.sleep(600L * attempt);
						} catch (InterruptedException interrupted) {
							// Restores the interrupt flag and skips the remaining primary
							// attempts, moving on to the recovery channel.
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
			// The primary entry is restored unless the recovery download succeeds, so the saved
			// recovery APK is later checked and installed against the entry that verified it.
			final UpdateInfo primary = pendingUpdate;
			try {
				final UpdateInfo recovery = fetchRecoveryManifestUpdateInfo();
				// The recovery entry must pass the same validation and must not be older than the
				// primary one. For example, with primary 120, recovery 119 is ignored, while 120
				// or 121 is used.
				if (recovery != null && isValidUpdateInfo(recovery)
						&& recovery.versionCode >= primary.versionCode) {
					pendingUpdate = recovery;
					publishProgress("Trying recovery update", "0",
							"Verified recovery channel", "Primary download failed.");
					// Recovery attempts run back to back with no backoff sleep.
					for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
						try {
							return downloadAndVerifyApplication(attempt);
						} catch (Exception error) {
							lastError = error;
							error.printStackTrace();
							publishProgress("Recovery retry " + attempt + " failed",
									"0", friendlyFailure(error),
									attempt + " / " + DOWNLOAD_ATTEMPTS);
						}
					}
				}
			} catch (Exception recoveryError) {
				lastError = recoveryError;
				recoveryError.printStackTrace();
			}
			pendingUpdate = primary;
			publishProgress("Update download failed", "0", friendlyFailure(lastError),
					"No app files were changed.");
			return null;
		}

		/**
		 * Streams into a ".part" file and renames it to the entry's fileName only after the size,
		 * hash and package checks pass. A file under the final name that still verifies is reused
		 * without any network traffic.
		 */
		private File downloadAndVerifyApplication(int attempt) throws Exception {
			final File updatesDir = new File(getFilesDir(), "updates");
			// mkdirs can fail if another caller created the folder first, so isDirectory is
			// checked again before giving up.
			if (!updatesDir.isDirectory() && !updatesDir.mkdirs() && !updatesDir.isDirectory()) {
				throw new IllegalStateException("Unable to create update folder.");
			}
			final File installer = new File(updatesDir, pendingUpdate.fileName);
			final File temporary = new File(updatesDir, pendingUpdate.fileName + ".part");
			if (installer.isFile() && verifyDownloadedApk(installer)) {
				publishProgress("Update already downloaded", "100",
						formatBytes(installer.length()), formatBytes(pendingUpdate.size),
						"Verifying saved update...");
				return installer;
			}
			// Leftovers that fail verification are removed first. If a delete fails, the attempt
			// fails instead of mixing old and new bytes.
			if (installer.exists() && !installer.delete()) {
				throw new IllegalStateException("Unable to clear invalid saved update.");
			}
			if (temporary.exists() && !temporary.delete()) {
				throw new IllegalStateException("Unable to clear old update download.");
			}

			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(pendingUpdate.downloadUrl).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
				connection.setReadTimeout(READ_TIMEOUT_MS);
				connection.setUseCaches(false);
				// Asking for an uncompressed body keeps the byte count comparable to the manifest
				// size. The cache headers ask intermediaries for a fresh copy.
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestProperty("Cache-Control",
						"no-cache, no-store");
				connection.setRequestProperty("Pragma", "no-cache");
				connection.connect();
				final int status = connection.getResponseCode();
				if (status < 200 || status >= 300) {
					throw new IllegalStateException("Update server returned HTTP "
							+ status + ".");
				}
				// After connect, getURL reflects any redirect the connection followed, so the
				// final address is checked again against the HTTPS scheme, host, port and file
				// name.
				if (!isTrustedDownloadUrl(connection.getURL().toString(),
						pendingUpdate.fileName)) {
					throw new SecurityException(
							"Update download redirected outside the trusted channel.");
				}
				// getContentLengthLong gives -1 when the length is unknown, so only a positive
				// declared length is compared.
				final long declaredSize = contentLength(connection);
				if (declaredSize > 0
						&& declaredSize != pendingUpdate.size) {
					throw new SecurityException(
							"Update server size did not match the signed manifest.");
				}
				long downloaded = 0;
				publishProgress("Downloading update...", "0", formatBytes(0),
						formatBytes(pendingUpdate.size),
						"Secure AlreDor application update (try "
								+ attempt + " of " + DOWNLOAD_ATTEMPTS + ")");
				try (final FileOutputStream output = new FileOutputStream(temporary);
					 final InputStream input = connection.getInputStream()) {
					final byte[] buffer = new byte[65536];
					int read;
					int lastPercent = -1;
					while ((read = input.read(buffer)) > 0) {
						downloaded += read;
						output.write(buffer, 0, read);
						// pendingUpdate.size is always positive after validation, so the division
						// is defined. For example, 2,500,000 of 10,000,000 bytes gives 25, and a
						// server sending extra bytes is capped at 100 until the size check below
						// rejects the file.
						final int percent = (int) Math.min(100,
								(downloaded * 100) / pendingUpdate.size);
						// Publishing only when the whole percent changes limits the UI to about
						// 101 updates per download.
						if (percent != lastPercent) {
							lastPercent = percent;
							publishProgress("Downloading update...",
									String.valueOf(percent),
									formatBytes(downloaded),
									formatBytes(pendingUpdate.size),
									"Secure AlreDor application update");
						}
					}
					output.flush();
					// The bytes are forced to storage before they are hashed and renamed, so a
					// crash cannot leave a short file under the final name.
					output.getFD().sync();
				}
				// Catches truncated or oversized bodies even when the server sent no
				// Content-Length.
				if (downloaded != pendingUpdate.size) {
					throw new SecurityException(
							"Downloaded update size did not match the signed manifest.");
				}
				publishProgress("Verifying update...", "100", formatBytes(downloaded),
						formatBytes(pendingUpdate.size),
						"Checking SHA-256, package, and signature");
				if (!pendingUpdate.sha256.equalsIgnoreCase(sha256(temporary))) {
					// If the delete fails, deleteOnExit is the fallback; the next attempt also
					// deletes any ".part" file before it starts.
					if (!temporary.delete()) {
						temporary.deleteOnExit();
					}
					throw new SecurityException("Downloaded update hash did not match.");
				}
				// Hashes the file again and also checks its package name, version code and signers
				// against the installed app.
				if (!verifyDownloadedApk(temporary)) {
					throw new SecurityException(
							"Downloaded update package identity did not match this app.");
				}
				// The rename stays inside the same updates folder. If it fails, the attempt fails
				// instead of returning the temporary name.
				if (!temporary.renameTo(installer)) {
					throw new IllegalStateException("Unable to finish update APK download.");
				}
				publishProgress("Update verified", "100", formatBytes(downloaded),
						formatBytes(pendingUpdate.size),
						"Ready for Android installation");
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return installer;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// values[1] is always a numeric string in every publishProgress call of this task.
			final int percent = Integer.parseInt(values[1]);
			progressBar.setText(percent + "%");
			progressBar.setProgress(percent);
			// With five values, the fifth is the detail line; with three or four, the third is.
			// With more than three values, the third and fourth are joined by " / " for the
			// transfer line; otherwise the percent is shown.
			final String detail = values.length > 4 ? values[4]
					: values.length > 2 ? values[2]
					: "Secure AlreDor application update";
			final String progressText = values.length > 3
					? values[2] + " / " + values[3]
					: percent + "%";
			showStatus(values[0], detail, progressText);
			progressBar.postInvalidate();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(File apk) {
			downloadInProgress = false;
			// Null means every primary and recovery attempt failed. In fail-open mode the failure
			// is recorded, which starts the cooldown, and the user may retry or continue.
			if (apk == null) {
				showStatus("Update download failed",
						"Your installed game was not changed.",
						failOpenAfterUpdateFailure
								? "Opening the existing client while this update channel is repaired."
								: "Check your connection and try again.");
				Toast.makeText(ApplicationUpdater.this,
						"Unable to download update", Toast.LENGTH_LONG).show();
				if (failOpenAfterUpdateFailure) {
					rememberFailedUpdateAttempt();
					showUpdateFailureChoice();
				} else {
					showUpdateDialog();
				}
				return;
			}
			downloadedUpdate = apk;
			// A verified download ends any cooldown for this version.
			clearFailedUpdateAttempt();
			progressBar.setProgress(100);
			progressBar.setText("100%");
			showStatus("Update verified", "Opening Android's secure installer...",
					"Tap Update once. AlreDor will reopen automatically.");
			// The 450 ms delay leaves the "verified" status on screen before the system installer
			// takes over.
			new Handler().postDelayed(() -> installDownloadedApk(apk), 450);
			super.onPostExecute(apk);
		}
	}

	/**
	 * Background manifest check. shouldUpdate is set in doInBackground and read in onPostExecute
	 * after doInBackground returns.
	 */
	class CheckVersionTask extends AsyncTask<String, String, String> {
		private boolean shouldUpdate = false;

		@Override
		protected String doInBackground(String... args) {
			System.out.println(" ");
			System.out.println(" ");
			System.out.println("Performing background task for app version check.");
			System.out.println(" ");
			System.out.println(" ");
			try {
				// On failure pendingUpdate keeps its earlier value, which is null on a first run,
				// so no update is offered.
				pendingUpdate = fetchManifestUpdateInfo();
			} catch (Exception error) {
				error.printStackTrace();
				publishProgress("Unable to check for app update.");
			}
			try {
				final int installed = getVersion();
				final int skippedVersion = getSkippedVersion();
				// A skipped version that the installed app has reached is no longer needed. For
				// example, skipped 120 with installed 120 is removed.
				if (skippedVersion > 0 && skippedVersion <= installed) {
					clearSkippedVersion();
				}
				// An update is offered only if the entry is valid, newer than the installed
				// version, not within the failure cooldown, and not the skipped version.
				if (pendingUpdate != null && isValidUpdateInfo(pendingUpdate)
						&& pendingUpdate.versionCode > installed
						&& !isInFailOpenCooldown(pendingUpdate)
						&& pendingUpdate.versionCode != skippedVersion) {
					shouldUpdate = true;
					publishProgress("New app update available");
				}
			} catch (Exception error) {
				error.printStackTrace();
				publishProgress("Unable to check for app update.");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showStatus(values[0], "Secure update channel",
					"Checking version and package identity...");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String empty) {
			if (shouldUpdate) {
				// Mandatory entries download at once with no dialog; optional ones ask first.
				if (pendingUpdate != null && pendingUpdate.mandatory) {
					beginDownload();
				} else {
					showUpdateDialog();
				}
			} else {
				showStatus("AlreDor is up to date",
						"Application verification complete",
						"Checking game data next...");
				progressBar.setProgress(100);
				progressBar.setText("100%");
				new Handler().postDelayed(
					ApplicationUpdater.this::startCacheUpdater, 350);
			}
			super.onPostExecute(empty);
		}
	}

	private void showStatus(String title, String detail, String transfer) {
		titleView.setText(title != null ? title : "");
		detailView.setText(detail != null ? detail : "");
		transferView.setText(transfer != null ? transfer : "");
	}

	/**
	 * Opens a launcher activity looked up by class name when it is present in this build, or
	 * CacheUpdater otherwise.
	 */
	private void startCacheUpdater() {
		Intent cache;
		try {
			cache = new Intent(this,
					Class.forName("org.alredor.shell.PermanentLauncherActivity"));
		} catch (ClassNotFoundException launcherUnavailable) {
			cache = new Intent(this, CacheUpdater.class);
		}
		// NEW_TASK with CLEAR_TASK replaces the whole task, so Back does not return to this
		// updater, and finish ends it as well.
		cache.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(cache);
		finish();
	}

	/**
	 * One private preferences file holds every key this activity stores. Its name is
	 * package-visible so other classes can open the same file.
	 */
	private SharedPreferences updatePreferences() {
		return getSharedPreferences(UPDATE_PREFERENCES, MODE_PRIVATE);
	}

	private int getSkippedVersion() {
		return updatePreferences().getInt(SKIPPED_VERSION_KEY, -1);
	}

	private void rememberSkippedVersion() {
		if (pendingUpdate != null) {
			updatePreferences().edit()
					.putInt(SKIPPED_VERSION_KEY, pendingUpdate.versionCode)
					.apply();
		}
	}

	private void clearSkippedVersion() {
		updatePreferences().edit().remove(SKIPPED_VERSION_KEY).apply();
	}

	/**
	 * Records the version and current time that isInFailOpenCooldown compares against.
	 */
	private void rememberFailedUpdateAttempt() {
		if (pendingUpdate != null) {
			updatePreferences().edit()
					.putInt(FAILED_VERSION_KEY, pendingUpdate.versionCode)
					.putLong(FAILED_AT_KEY, System.currentTimeMillis())
					.apply();
		}
	}

	private void clearFailedUpdateAttempt() {
		updatePreferences().edit()
				.remove(FAILED_VERSION_KEY)
				.remove(FAILED_AT_KEY)
				.apply();
	}

	private boolean isInFailOpenCooldown(UpdateInfo update) {
		if (update == null) {
			return false;
		}
		final SharedPreferences preferences = updatePreferences();
		final int failedVersion = preferences.getInt(FAILED_VERSION_KEY, -1);
		final long failedAt = preferences.getLong(FAILED_AT_KEY, 0L);
		// All three must hold: the same version code, a stored time, and less than 60 s since
		// then. A missing record reads as -1 and 0 and never matches.
		return failedVersion == update.versionCode
				&& failedAt > 0
				&& System.currentTimeMillis() - failedAt < FAIL_OPEN_RETRY_COOLDOWN_MS;
	}

	/**
	 * commit writes synchronously, so the marker is on disk before the installer can replace the
	 * running app.
	 */
	private void markInstallPendingVersion() {
		if (pendingUpdate != null) {
			updatePreferences().edit()
					.putInt(INSTALL_PENDING_VERSION_KEY, pendingUpdate.versionCode)
					.commit();
		}
	}

	private void clearInstallPendingVersion() {
		updatePreferences().edit()
				.remove(INSTALL_PENDING_VERSION_KEY)
				.commit();
	}

	/**
	 * For example, pending 121 with installed 121 or 122 means the install worked, and installed
	 * 120 means it did not. A missing key reads as -1 and gives false.
	 */
	private boolean continueAfterInstalledUpdate() {
		final int pendingVersion = updatePreferences()
				.getInt(INSTALL_PENDING_VERSION_KEY, -1);
		return pendingVersion > 0 && getVersion() >= pendingVersion;
	}

	private UpdateInfo fetchManifestUpdateInfo() throws Exception {
		// The millisecond query parameter gives each request a distinct URL, so caches cannot
		// return an old manifest.
		final String url = "https://game-host.example/downloads/"
				+ APK_MANIFEST_NAME + "?t=" + System.currentTimeMillis();
		System.out.println("Checking Android app manifest at: " + url);
		final JSONObject manifest = new JSONObject(
				stripBom(httpGet(url)));
		// If the manifest turns updates off, null means "no update", and the fail-open flag keeps
		// its previous value.
		if (!manifest.optBoolean("shellUpdateAvailable", true)) {
			return null;
		}
		failOpenAfterUpdateFailure = manifest.optBoolean("failOpenOnUpdateFailure", true);
		return updateInfoFromManifest(manifest);
	}

	/**
	 * Looks in the "apks" array for the entry whose fileName equals this build's APK name. The
	 * first match is returned or, if invalid, rejected with no fallback to later entries. A
	 * top-level manifest for a single APK is accepted the same way, and no match gives null.
	 */
	private UpdateInfo updateInfoFromManifest(JSONObject manifest) throws Exception {
		final JSONArray apks = manifest.optJSONArray("apks");
		final String wantedName = getUpdateApkName();
		if (apks != null) {
			for (int i = 0; i < apks.length(); i++) {
				final JSONObject candidate = apks.optJSONObject(i);
				if (candidate != null && wantedName.equals(candidate.optString("fileName"))) {
					final UpdateInfo update = UpdateInfo.fromJson(candidate, wantedName, manifest);
					if (!isValidUpdateInfo(update)) {
						throw new SecurityException(
								"The Android update manifest entry is incomplete or untrusted.");
					}
					return update;
				}
			}
		}
		if (wantedName.equals(manifest.optString("fileName"))) {
			final UpdateInfo update = UpdateInfo.fromJson(manifest, wantedName, null);
			if (!isValidUpdateInfo(update)) {
				throw new SecurityException(
						"The Android update manifest is incomplete or untrusted.");
			}
			return update;
		}
		return null;
	}

	private boolean isValidUpdateInfo(UpdateInfo update) {
		// A positive version, this build's file name, a 64-digit hex hash in either case, and a
		// positive size are all required.
		if (update == null || update.versionCode <= 0
				|| !getUpdateApkName().equals(update.fileName)
				|| !update.sha256.matches("(?i)[0-9a-f]{64}")
				|| update.size <= 0) {
			return false;
		}
		// An empty package name passes here; verifyDownloadedApk still checks the package name
		// inside the archive.
		if (update.packageName.length() > 0
				&& !getPackageName().equals(update.packageName)) {
			return false;
		}
		return isTrustedDownloadUrl(update.downloadUrl, update.fileName);
	}

	/**
	 * Accepts only HTTPS on the fixed host at the default port or 443, with a decoded path ending
	 * in "/" plus the file name. For example, "/downloads/App%202.apk" decodes to "/downloads/App
	 * 2.apk" and matches "App 2.apk". The query string is not part of getPath, so it is ignored.
	 */
	private static boolean isTrustedDownloadUrl(String url, String fileName) {
		try {
			final URL parsed = new URL(url);
			String normalizedPath = parsed.getPath();
			try {
				normalizedPath = URLDecoder.decode(normalizedPath, "UTF-8");
			} catch (Exception ignored) {
				// Keep the raw path if the device cannot decode it.
			}
			return "https".equalsIgnoreCase(parsed.getProtocol())
					&& "game-host.example".equalsIgnoreCase(parsed.getHost())
					&& (parsed.getPort() == -1 || parsed.getPort() == 443)
					&& normalizedPath.endsWith("/" + fileName);
		} catch (Exception ignored) {
			// A malformed URL gives false instead of throwing.
			return false;
		}
	}

	private void showUpdateFailureChoice() {
		// No dialog is shown on an activity that is already finishing.
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("Update temporarily unavailable")
				.setMessage("AlreDor could not complete the verified Android update after retrying. Your installed client was not changed. You can retry now, or continue playing with this installed client while the update channel is repaired.")
				.setCancelable(false)
				.setPositiveButton("Retry update", (dialog, which) -> beginDownload())
				.setNegativeButton("Continue", (dialog, which) -> startCacheUpdater())
				.show();
	}

	/**
	 * Clears the install marker so a later launch does not treat this attempt as installed, and
	 * records the failure so the cooldown starts.
	 */
	private void handleUpdateInstallFailure(String title, String detail, String transfer) {
		installerLaunched = false;
		clearInstallPendingVersion();
		rememberFailedUpdateAttempt();
		showStatus(title, detail, transfer);
		if (failOpenAfterUpdateFailure) {
			showUpdateFailureChoice();
		} else {
			showUpdateDialog();
		}
	}

	private UpdateInfo fetchRecoveryManifestUpdateInfo() throws Exception {
		final String url = "https://game-host.example/downloads/"
				+ RECOVERY_APK_MANIFEST_NAME
				+ "?t=" + System.currentTimeMillis();
		System.out.println("Checking Android app recovery manifest at: " + url);
		final JSONObject manifest = new JSONObject(stripBom(httpGet(url)));
		// The manifest must carry recoveryManifest true, so a primary manifest served at this path
		// is refused. Its fail-open flag is not read.
		if (!manifest.optBoolean("recoveryManifest", false)) {
			throw new SecurityException("Android recovery manifest was not marked as recovery.");
		}
		return updateInfoFromManifest(manifest);
	}

	/**
	 * For example, 512 gives "512 B", 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB". Locale.US
	 * keeps a dot as the decimal mark.
	 */
	private static String formatBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		double value = bytes / 1024.0;
		if (value < 1024) {
			return String.format(Locale.US, "%.1f KB", value);
		}
		value /= 1024.0;
		return String.format(Locale.US, "%.1f MB", value);
	}

	/**
	 * Checks the file against pendingUpdate, so it must run while pendingUpdate is the entry that
	 * produced the file. Size and hash come first; the archive must then have this app's package
	 * name, the entry's version code and the same signer set as the installed app. Any exception
	 * counts as a failure.
	 */
	private boolean verifyDownloadedApk(File file) {
		if (pendingUpdate == null || !file.isFile()) {
			return false;
		}
		try {
			if (file.length() != pendingUpdate.size
					|| !pendingUpdate.sha256.equalsIgnoreCase(sha256(file))) {
				return false;
			}
			final PackageManager packageManager = getPackageManager();
			// Signing certificates of the downloaded archive and of this app.
			final PackageInfo archive = packageManager.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
			final PackageInfo installed = packageManager.getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
			return archive != null
					&& getPackageName().equals(archive.packageName)
					&& archive.versionCode == pendingUpdate.versionCode
					&& signaturesMatch(getSignatures(installed),
							getSignatures(archive));
		} catch (Exception error) {
			error.printStackTrace();
			return false;
		}
	}

	/**
	 * Prefers the current content signers when there are several, then the signing certificate
	 * history, and finally the signatures field.
	 */
	private static Signature[] getSignatures(PackageInfo info) {
		if (info == null) {
			return null;
		}
		final SigningInfo signingInfo = info.signingInfo;
		if (signingInfo != null) {
			if (signingInfo.hasMultipleSigners()) {
				return signingInfo.getApkContentsSigners();
			}
			final Signature[] history =
					signingInfo.getSigningCertificateHistory();
			if (history != null && history.length > 0) {
				return history;
			}
		}
		return info.signatures;
	}

	/**
	 * Each signature becomes its hex character string, and the two sets must be equal, so order
	 * and duplicates do not matter. An archive whose certificate history differs from the
	 * installed one, even by one added certificate, is rejected.
	 */
	private static boolean signaturesMatch(Signature[] installed,
			Signature[] archive) {
		if (installed == null || archive == null || installed.length == 0
				|| archive.length == 0) {
			return false;
		}
		// Compare the complete signer/certificate sets.
		final Set<String> installedSet = new HashSet<>();
		final Set<String> archiveSet = new HashSet<>();
		for (Signature signature : installed) {
			installedSet.add(signature.toCharsString());
		}
		for (Signature signature : archive) {
			archiveSet.add(signature.toCharsString());
		}
		return installedSet.equals(archiveSet);
	}

	private void installDownloadedApk(File applicationApk) {
		try {
			// Without the install-from-this-source permission, the settings screen opens and
			// onActivityResult continues the install when the user returns.
			if (!getPackageManager().canRequestPackageInstalls()) {
				showStatus("Permission required",
						"Android must allow updates from AlreDor.",
						"Enable Allow from this source, then return here.");
				startActivityForResult(new Intent(
						Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + getPackageName())),
						REQUEST_UNKNOWN_SOURCES);
				return;
			}
			launchAndroidInstaller(applicationApk);
		} catch (Exception error) {
			error.printStackTrace();
			Toast.makeText(this, "Android could not open the update installer",
					Toast.LENGTH_LONG).show();
			handleUpdateInstallFailure("Android installer unavailable",
					"Your existing AlreDor installation is unchanged.",
					"Retry the verified update or continue with the installed client.");
		}
	}

	private void launchAndroidInstaller(File applicationApk) throws Exception {
		launchPackageInstallerSession(applicationApk);
	}

	/**
	 * Streams the APK into a full-install session for this package and commits it with a
	 * PendingIntent to UpdateInstallReceiver. A session that was created but never committed is
	 * abandoned in the finally block.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void launchPackageInstallerSession(File applicationApk) throws Exception {
		final PackageInstaller installer = getPackageManager().getPackageInstaller();
		final PackageInstaller.SessionParams params =
				new PackageInstaller.SessionParams(
						PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName(getPackageName());
		// The exact length lets the installer check the stream it receives.
		params.setSize(applicationApk.length());
		// Provenance is guidance only. The signed manifest, SHA-256 and package
		// checks remain the authorization boundary.
		if (pendingUpdate != null && pendingUpdate.downloadUrl.length() > 0) {
			params.setOriginatingUri(Uri.parse(pendingUpdate.downloadUrl));
		}
		// Runs before createSession, so a reflection failure throws before any session exists to
		// abandon.
		markDownloadedPackageSource(params);
		// From API 31 on, the user must confirm in the system dialog even if silent updates would
		// otherwise be allowed.
		if (Build.VERSION.SDK_INT >= 31) {
			params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
		}
		final int sessionId = installer.createSession(params);
		boolean succeeded = false;
		try (PackageInstaller.Session session = installer.openSession(sessionId)) {
			try (InputStream input = new BufferedInputStream(
					 new FileInputStream(applicationApk), 65536);
				 OutputStream output = session.openWrite(
					 "base.apk", 0, applicationApk.length())) {
				final byte[] buffer = new byte[65536];
				int read;
				while ((read = input.read(buffer)) >= 0) {
					output.write(buffer, 0, read);
				}
				// fsync forces the written bytes into the session before commit.
				session.fsync(output);
			}
			// The marker is written before commit, because a successful install can end this
			// process before any callback runs.
			markInstallPendingVersion();
			installerLaunched = true;
			showStatus("Installing verified update...",
					"Android is replacing AlreDor safely.",
					"No app close or manual reopening is required.");

			// Explicit receiver for the install status callback.
			final Intent statusIntent = new Intent(this, UpdateInstallReceiver.class)
					.setAction("org.alredor.client.UPDATE_INSTALL_STATUS")
					.putExtra("update_session_id", sessionId);
			final PendingIntent status = PendingIntent.getBroadcast(this,
					REQUEST_INSTALL_APK, statusIntent, installerCallbackFlags());
			session.commit(status.getIntentSender());
			// Set only after commit returns, so any exception before that point abandons the
			// session.
			succeeded = true;
		} finally {
			if (!succeeded) {
				installer.abandonSession(sessionId);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.TIRAMISU)
	private static void markDownloadedPackageSource(
			PackageInstaller.SessionParams params) throws Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return;
		}
		// Set via reflection; the method only exists on API 33+.
		PackageInstaller.SessionParams.class
				.getMethod("setPackageSource", int.class)
				.invoke(params, PACKAGE_SOURCE_DOWNLOADED_FILE);
	}

	/**
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
	 * code, so the callback carries the current session id.
	 */
	private int installerCallbackFlags() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android 12 requires an explicit mutability flag. Package
			// Installer stores result extras in this intent, so the callback
			// must be mutable.
			return PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_MUTABLE;
		}
		return PendingIntent.FLAG_UPDATE_CURRENT;
	}

	/**
	 * Starts the system installer activity with a FileProvider content URI and a read grant. It
	 * needs a provider under the authority of the package name plus ".fileprovider", and its
	 * result comes back to onActivityResult as REQUEST_INSTALL_APK.
	 */
	private void launchLegacyAndroidInstaller(File applicationApk) throws Exception {
		markInstallPendingVersion();
		installerLaunched = true;
		final Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		final Uri contentUri = FileProvider.getUriForFile(this, getPackageName()
				+ ".fileprovider", applicationApk);
		install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		install.setDataAndType(contentUri, "application/vnd.android.package-archive");
		install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		startActivityForResult(install, REQUEST_INSTALL_APK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only runs while a committed install is awaiting confirmation. If the version has not
		// changed yet, it waits for the installer callback or the next resume.
		if (updaterUiReady && installerLaunched) {
			// Check again once the installer has had a moment to finish.
			new Handler().postDelayed(() -> {
				if (isFinishing()) {
					return;
				}
				if (continueAfterInstalledUpdate()) {
					installerLaunched = false;
					clearInstallPendingVersion();
					showStatus("Update installed",
							"AlreDor resumed successfully",
							"Checking game data next...");
					progressBar.setProgress(100);
					progressBar.setText("100%");
					startCacheUpdater();
				}
			}, 750);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_UNKNOWN_SOURCES) {
			// The saved file is verified again before it is installed, because it sat on disk
			// while the settings screen was open.
			if (getPackageManager().canRequestPackageInstalls()
					&& downloadedUpdate != null
					&& verifyDownloadedApk(downloadedUpdate)) {
				try {
					launchAndroidInstaller(downloadedUpdate);
					return;
				} catch (Exception error) {
					error.printStackTrace();
				}
			}
			Toast.makeText(this, "Allow installs from this app to finish the verified update",
					Toast.LENGTH_LONG).show();
			showStatus("Installation permission needed",
					"The verified update is still saved safely.",
					"Allow updates from AlreDor and try again.");
			handleUpdateInstallFailure("Installation permission needed",
					"The verified update is still saved safely.",
					"Retry after allowing installs, or continue with the installed client.");
		} else if (requestCode == REQUEST_INSTALL_APK) {
			// Success is judged by the installed version code, not by resultCode. Reaching the
			// entry's version clears every stored marker.
			if (pendingUpdate != null && getVersion() >= pendingUpdate.versionCode) {
				installerLaunched = false;
				clearInstallPendingVersion();
				clearSkippedVersion();
				clearFailedUpdateAttempt();
				startCacheUpdater();
			} else {
				Toast.makeText(this, "The update was not installed",
						Toast.LENGTH_LONG).show();
				handleUpdateInstallFailure("Update not installed",
						"Your existing AlreDor installation is unchanged.",
						"Retry the verified update or continue with the installed client.");
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static String httpGet(String stringUrl) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(stringUrl)
				.openConnection();
		connection.setUseCaches(false);
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		connection.setRequestProperty("Accept-Encoding", "identity");
		final int status = connection.getResponseCode();
		if (status < 200 || status >= 300) {
			connection.disconnect();
			throw new IllegalStateException("HTTP " + status);
		}
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream()));
		try {
			final StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}
			return builder.toString();
		} finally {
			reader.close();
			connection.disconnect();
		}
	}

	/**
	 * Returns -1 when the header is missing or invalid.
	 */
	private static long contentLength(HttpURLConnection connection) {
		return connection.getContentLengthLong();
	}

	/**
	 * A null error gives a generic sentence. A blank message gives the exception's simple class
	 * name, such as "SocketTimeoutException".
	 */
	private static String friendlyFailure(Exception error) {
		if (error == null) {
			return "The update could not be completed.";
		}
		final String message = error.getMessage();
		return message == null || message.trim().length() == 0
				? error.getClass().getSimpleName()
				: message;
	}

	/**
	 * Produces lowercase hex with two digits per byte, so byte 0x0A becomes "0a". Callers compare
	 * it to the manifest hash without regard to case.
	 */
	private static String sha256(File file) throws Exception {
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = new BufferedInputStream(new FileInputStream(file),
				65536)) {
			final byte[] buffer = new byte[65536];
			int read;
			while ((read = input.read(buffer)) >= 0) {
				digest.update(buffer, 0, read);
			}
		}
		final byte[] hash = digest.digest();
		final StringBuilder hex = new StringBuilder(hash.length * 2);
		for (int i = 0; i < hash.length; i++) {
			final String value = Integer.toHexString(hash[i] & 0xff);
			if (value.length() == 1) {
				hex.append('0');
			}
			hex.append(value);
		}
		return hex.toString();
	}

	// Strict org.json rejects a UTF-8 BOM before parsing begins.
	private static String stripBom(String text) {
		// Removes at most one leading U+FEFF; null and empty text are returned unchanged.
		return text != null && text.length() > 0 && text.charAt(0) == '\uFEFF'
				? text.substring(1)
				: text;
	}
}
