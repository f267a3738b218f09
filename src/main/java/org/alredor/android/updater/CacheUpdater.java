/*
 * Keeps the client's game cache matching a remote manifest, then launches GameActivity. onCreate
 * rewrites the endpoint files and replays any interrupted cache transaction before the first
 * update is queued. UpdateTask runs on the single worker thread: it downloads and checks the
 * manifest, compares each listed file by MD5, downloads changed files into a staging folder, and
 * records a pending-state file with backups before swapping files into place. It replaces the
 * manifest last and posts progress and the outcome back through mainHandler, which stops
 * delivering once destroyed is set. The state file and backups stay after a successful commit
 * until markCacheStartupHealthy removes them; if they are still there at the next onCreate,
 * recoverPendingCacheTransaction rolls the cache back.
 */
package org.alredor.android.updater;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alredor.client.R;
import org.alredor.client.android.GameActivity;
import org.alredor.core.osConfig;

public class CacheUpdater extends Activity {
	private TextProgressBar progressBar;
	private TextView statusView;
	private TextView detailView;
	private TextView transferView;
	private Button launchButton;
	private Button repairCacheButton;
	private AnimatorSet brandAnimation;
	/**
	 * Handle to the running update job, kept so onDestroy can cancel it and interrupt the worker
	 * thread.
	 */
	private Future<?> updateFuture;
	/**
	 * Set only after a successful update; decides whether the launch button starts the game or
	 * retries the update.
	 */
	private boolean completed = false;
	/**
	 * Read and written on the main thread, by startUpdate and finishOnUiThread; it stops a second
	 * update or a repair from starting while one is running.
	 */
	private boolean updateInProgress = false;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single worker thread, so an update and a repair never run on the cache at the same time;
	 * queued jobs run in submission order.
	 */
	private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Checked inside every posted UI callback, so work that finishes after onDestroy does not
	 * touch views that are gone.
	 */
	private final AtomicBoolean destroyed = new AtomicBoolean(false);
	/**
	 * Rebuilt at the start of every runUpdate; hasUsableSavedCache also reads it, so it depends on
	 * runUpdate having filled it first.
	 */
	List<String> excludedFiles = new ArrayList<String>();
	/**
	 * Paths listed here are downloaded only when the local file is missing; an existing local copy
	 * is kept even if its checksum differs.
	 */
	List<String> refuseUpdate = new ArrayList<String>();

	/**
	 * Boolean intent extra; when true, onCreate shows the repair-cache button.
	 */
	public static final String EXTRA_FORCE_CACHE_RECOVERY = "rsc.cache.force_recovery";

	/**
	 * Largest manifest body downloadFile accepts (1 MiB), checked against both Content-Length and
	 * the bytes actually read.
	 */
	private static final long MAX_MANIFEST_BYTES = 1L * 1024L * 1024L;
	/**
	 * Upper bound for the SHA-256 sidecar (4 KiB); verifyManifestDigest also requires at least 64
	 * bytes, the length of one hex digest.
	 */
	private static final long MAX_MANIFEST_DIGEST_BYTES = 4L * 1024L;
	private static final String MANIFEST_SHA256_SUFFIX = ".sha256";
	/**
	 * Per-file download budget for cache entries (256 MiB).
	 */
	private static final long MAX_CACHE_FILE_BYTES = 256L * 1024L * 1024L;
	/**
	 * ip.txt or port.txt larger than 256 bytes is treated as unreadable and rewritten.
	 */
	private static final int MAX_CONNECTION_METADATA_BYTES = 256;
	private static final String CONNECTION_TEMP_SUFFIX = ".tmp";
	private static final String CONNECTION_BACKUP_SUFFIX = ".bak";

	private static final String CONNECTION_HOST_FILE = "ip.txt";
	private static final String CONNECTION_PORT_FILE = "port.txt";
	/**
	 * Its existence in filesDir marks a commit that has started and has not yet been confirmed or
	 * rolled back.
	 */
	private static final String UPDATE_STATE_FILE =
		".cache-update-pending.properties";
	private static final String UPDATE_STAGING_DIRECTORY =
		".cache-update-staging";
	private static final String UPDATE_BACKUP_DIRECTORY =
		".cache-update-backup";
	private static final String PREVIOUS_MANIFEST_FILE =
		"manifest.previous";
	/**
	 * Compared against the lowercased relative path, so entries under these folders are skipped
	 * whatever their case.
	 */
	private static final String[] ANDROID_EXCLUDED_CACHE_PREFIXES = {
		"discord-rpc-native/",
		"stuck_bar/"
	};
	/**
	 * isUsableManifest rejects a manifest that lacks any of these paths (case-insensitive), and
	 * hasUsableSavedCache requires each one to exist and be non-empty.
	 */
	private static final String[] REQUIRED_CACHE_FILES = {
		"config.txt",
		"video/library.orsc",
		"video/models.orsc",
		"video/Authentic_Sprites.orsc",
		"video/Custom_Sprites.osar",
		"video/Authentic_Landscape.orsc",
		"video/Custom_Landscape.orsc",
		"video/worldmap.png",
		"video/worldmap_floor1.png",
		"video/worldmap_floor2.png",
		"video/worldmap_underground.png",
		"video/worldmap_classic_icons.png",
		"video/worldmap.meta",
		"video/worldmap_labels.txt",
		"video/worldmap_locations.txt"
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in a fixed order: window setup, endpoint files, crash recovery, views, then
        // the update posted last. Recovery therefore finishes before any update reads the cache.
        super.onCreate(savedInstanceState);

        // Black window background behind the updater layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Lets the layout extend into the display cutout on the short edges.
        layoutParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(layoutParams);

        // Overwrites global flags on osConfig for this process before anything else reads them.
        osConfig.F_PLAY_STORE_BUILD = false;
        osConfig.F_REQUIRE_TLS = false;
        setContentView(R.layout.updater);
        repairConnectionMetadata(this);
        Intent launchIntent = getIntent();
        boolean forceCacheRecovery = false;
        if (launchIntent != null) {
            forceCacheRecovery = launchIntent.getBooleanExtra(EXTRA_FORCE_CACHE_RECOVERY, false);
        }
        // Runs synchronously on the main thread, so a half-committed cache from a crashed run is
        // restored before the verification pass reads it.
        boolean recoveredPendingTransaction = recoverPendingCacheTransaction(this);
        progressBar = findViewById(R.id.progressBar);
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        progressBar.setTextSize(19F * scaledDensity);
        progressBar.setTextColor(0xFFFFFFFF);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setText("0%");
        launchButton = findViewById(R.id.launch_client);
        launchButton.setVisibility(View.GONE);
        // One button with two roles: after a successful update it starts the game and clears this
        // task, otherwise it acts as "Retry Update" and calls startUpdate.
        launchButton.setOnClickListener(view -> {
            if (completed) {
                Intent intent = new Intent(this, GameActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (!updateInProgress) {
                startUpdate();
            }
        });
        repairCacheButton = findViewById(R.id.repair_cache);
        if (repairCacheButton != null) {
            // The button is hidden unless the launching intent asked for cache recovery.
            repairCacheButton.setVisibility(forceCacheRecovery ? View.VISIBLE : View.GONE);
            repairCacheButton.setOnClickListener(this::onRepairCacheClicked);
        }
        statusView = findViewById(R.id.textView1);
        detailView = findViewById(R.id.textViewDetail);
        transferView = findViewById(R.id.textViewTransfer);

        ImageView brandView = findViewById(R.id.imageView2);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(
            brandView, View.SCALE_X, 0.98f, 1.025f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(
            brandView, View.SCALE_Y, 0.98f, 1.025f);
        ObjectAnimator brightness = ObjectAnimator.ofFloat(
            brandView, View.ALPHA, 0.78f, 1f);
        // Each animator runs 1350 ms forward and then reverses without end, so the logo pulses
        // between 98% and 102.5% scale and between 0.78 and 1.0 alpha.
        for (ObjectAnimator animator : new ObjectAnimator[] {
            scaleX, scaleY, brightness
        }) {
            animator.setDuration(1350L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        brandAnimation = new AnimatorSet();
        brandAnimation.playTogether(scaleX, scaleY, brightness);
        brandAnimation.start();
        showStatus(recoveredPendingTransaction
            ? "Preparing AlreDor" : "Checking for updates", "", "");
        // Posted rather than called, so the update starts after onCreate returns and the first
        // frame can draw.
        mainHandler.post(this::startUpdate);

    }

	private void onRepairCacheClicked(View view) {
		confirmRepairCache();
	}

	private static String[] resolveCacheUrls() {
		// UpdateTask starts from element 0 and downloadManifestWithFallback tries each entry in
		// order.
		return osConfig.CACHE_URLS;
	}

	/**
	 * Writes the pinned server endpoint to ip.txt and port.txt when either
	 * file is missing or holds a different value.
	 */
	public static boolean repairConnectionMetadata(Context context) {
		// Returns false without touching files when no context or files directory is available.
		if (context == null || context.getFilesDir() == null) return false;
		// The value is trimmed and checked for emptiness, so a blank host keeps whatever files
		// already exist.
		String host = "203.0.113.10".trim();
		String port = String.valueOf(43594);
		if (host.length() == 0) {
			System.out.println(
				"Android endpoint configuration is invalid; keeping existing metadata");
			return false;
		}
		// Both files are checked on every call, even if the first one fails; the result is true
		// only when both hold the expected value.
		boolean hostOk = ensureConnectionMetadataFile(new File(context.getFilesDir(),
			CONNECTION_HOST_FILE), host);
		boolean portOk = ensureConnectionMetadataFile(new File(context.getFilesDir(),
			CONNECTION_PORT_FILE), port);
		if (hostOk && portOk) return true;
		System.out.println(
			"Unable to repair Android endpoint metadata; the pinned client endpoint remains in use");
		return false;
	}

	private static boolean ensureConnectionMetadataFile(
		File file, String expectedValue) {
		try {
			if (file.isFile()
				&& expectedValue.equals(readConnectionMetadata(file))) {
				return true;
			}
			return writeConnectionMetadataAtomically(file, expectedValue);
		} catch (IOException e) {
			System.out.println("Unable to read Android endpoint metadata "
				+ file.getName());
			return false;
		}
	}

	private static String readConnectionMetadata(File file)
		throws IOException {
		if (file.length() > MAX_CONNECTION_METADATA_BYTES) return null;
		byte[] data = new byte[(int) file.length()];
		int offset = 0;
		try (FileInputStream input = new FileInputStream(file)) {
			while (offset < data.length) {
				int read = input.read(data, offset, data.length - offset);
				if (read < 0) break;
				offset += read;
			}
		}
		return offset == data.length ? new String(data,
			StandardCharsets.UTF_8).trim() : null;
	}

	private static boolean writeConnectionMetadataAtomically(File file,
		String value) {
		File parent = file.getParentFile();
		// Fails when the parent cannot be created or exists as something other than a directory.
		if (parent == null || !(parent.exists() || parent.mkdirs())
			|| !parent.isDirectory()) {
			return false;
		}
		File temp = new File(parent, file.getName() + CONNECTION_TEMP_SUFFIX);
		File backup = new File(parent, file.getName()
			+ CONNECTION_BACKUP_SUFFIX);
		boolean backupCreated = false;
		try {
			// Leftover .tmp or .bak files from an earlier interrupted write are cleared first; if
			// that fails, the method gives up before touching the live file.
			if (temp.exists() && !temp.delete()) return false;
			if (backup.exists() && !backup.delete()) return false;
			try (FileOutputStream output = new FileOutputStream(temp)) {
				output.write(value.getBytes(StandardCharsets.UTF_8));
				output.flush();
				output.getFD().sync();
			}
			if (file.exists()) {
				if (!file.renameTo(backup)) return false;
				backupCreated = true;
			}
			if (temp.renameTo(file)) return true;
			if (backupCreated) backup.renameTo(file);
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// Runs on every exit path. It drops the temp file, puts the backup back when the live
			// file vanished, and removes the backup once the live file exists.
			if (temp.exists()) temp.delete();
			if (backup.exists()) {
				if (!file.exists() && backupCreated) backup.renameTo(file);
				if (file.exists()) backup.delete();
			}
		}
	}

	/**
	 * Confirms the last cache update: clears its pending state and removes
	 * the backup that was kept for recovery.
	 */
	public static void markCacheStartupHealthy(Context context) {
		// Removing the state file means a later recoverPendingCacheTransaction returns false and
		// leaves the current files as they are; the backup folder is deleted next in any case.
		if (context == null) return;
		File filesDir = context.getFilesDir();
		File state = new File(filesDir, UPDATE_STATE_FILE);
		File backup = new File(filesDir, UPDATE_BACKUP_DIRECTORY);
		if (state.exists() && !state.delete()) {
			System.out.println("Unable to clear confirmed cache update state: "
				+ state);
		}
		deleteRecursivelyStatic(backup);
	}

	public static boolean clearAllCacheData(Context context) {
		// Removes media, manifests, staging and backup folders, and every code-cache folder whose
		// name starts with "verified-runtime-". Failed deletes are ignored; false is returned only
		// when the context is missing or an exception is thrown.
		if (context == null || context.getFilesDir() == null) return false;
		try {
			File filesDir = context.getFilesDir();

			// Remove extracted media, manifests and update leftovers.
			deleteRecursivelyStatic(new File(filesDir, "video"));
			File manifest = new File(filesDir, "MD5.SUM");
			if (manifest.exists()) manifest.delete();
			File manifestDigest = new File(filesDir, "MD5.SUM"
					+ MANIFEST_SHA256_SUFFIX);
			if (manifestDigest.exists()) manifestDigest.delete();
			File manifestDownload = new File(filesDir, "MD5.SUM.download");
			if (manifestDownload.exists()) manifestDownload.delete();
			deleteRecursivelyStatic(new File(filesDir, UPDATE_STAGING_DIRECTORY));
			deleteRecursivelyStatic(new File(filesDir, UPDATE_BACKUP_DIRECTORY));

			if (context.getCodeCacheDir() != null) {
				File[] runtimes = context.getCodeCacheDir().listFiles();
				if (runtimes != null) {
					for (File runtime : runtimes) {
						if (runtime.getName().startsWith("verified-runtime-")) {
							deleteRecursivelyStatic(runtime);
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Safe recovery action used only after explicit user confirmation.
	 *
	 * It removes downloaded game cache files, media, manifests, staged updates,
	 * backups and verified module runtimes, while preserving user-owned files
	 * such as clientSettings.conf, config.txt and the account vaults.
	 */
	public static boolean repairCachePreservingUserData(Context context) {
		// Returns false only for a missing context or files directory, or when an exception is
		// thrown partway; individual delete failures are not reported.
		if (context == null || context.getFilesDir() == null) return false;

		try {
			File filesDir = context.getFilesDir();
			System.out.println("[CacheUpdater] Repair cache started; preserving clientSettings.conf, config.txt, vault, preferences");

			// Names are stored lowercased and compared with the lowercased file name, so
			// "clientSettings.conf" on disk matches "clientsettings.conf".
			Set<String> preservedNames = new HashSet<String>();
			preservedNames.add("clientsettings.conf");
			preservedNames.add("config.txt");
			preservedNames.add("uid.dat");
			preservedNames.add("ip.txt");
			preservedNames.add("port.txt");
			preservedNames.add("server-config.properties");
			preservedNames.add("rsc_cache_version.properties");
			preservedNames.add("saved_accounts.vault");
			preservedNames.add("saved_accounts.vault.previous");
			preservedNames.add("saved_accounts.vault.pending");

			// Deleting the state file first means recovery will not later try to restore backups
			// that the next lines delete.
			File updateState = new File(filesDir, UPDATE_STATE_FILE);
			if (updateState.exists() && updateState.delete()) {
				System.out.println("[CacheUpdater] Repair removed pending cache transaction state");
			}

			deleteRecursivelyStatic(new File(filesDir, UPDATE_STAGING_DIRECTORY));
			deleteRecursivelyStatic(new File(filesDir, UPDATE_BACKUP_DIRECTORY));

			// Remove downloaded cache content only. Direct user-owned config files
			// remain untouched; settings remain inside clientSettings.conf.
			deleteRecursivelyStatic(new File(filesDir, "video"));
			File manifest = new File(filesDir, "MD5.SUM");
			if (manifest.exists()) manifest.delete();
			File manifestDigest = new File(filesDir, "MD5.SUM"
					+ MANIFEST_SHA256_SUFFIX);
			if (manifestDigest.exists()) manifestDigest.delete();
			File manifestDownload = new File(filesDir, "MD5.SUM.download");
			if (manifestDownload.exists()) manifestDownload.delete();

			// Sweeps the top level of filesDir: every file or folder not in preservedNames and not
			// the runtime folder is deleted, including anything the targeted deletes above missed.
			File[] roots = filesDir.listFiles();
			if (roots != null) {
				for (File item : roots) {
					String name = item.getName();
					String cleanName = name.toLowerCase(Locale.US);
					// Exact, case-sensitive match; this folder is cleaned selectively in the next
					// block instead of being removed.
					if ("verified-client-runtime".equals(name)) {
						continue;
					}
					if (preservedNames.contains(cleanName)) {
						System.out.println("[CacheUpdater] Repair preserved: " + name);
						continue;
					}

					if (item.isDirectory()) {
						deleteRecursivelyStatic(item);
						System.out.println("[CacheUpdater] Repair deleted cache directory: " + name);
					} else if (item.delete()) {
						System.out.println("[CacheUpdater] Repair deleted cache file: " + name);
					}
				}
			}

			File runtimeDirectory = new File(filesDir,
					"verified-client-runtime");
			if (runtimeDirectory.isDirectory()) {
				File[] runtimeFiles = runtimeDirectory.listFiles();
				if (runtimeFiles != null) {
					for (File runtimeFile : runtimeFiles) {
						String name = runtimeFile.getName();
						if ("state.properties".equals(name)) {
							Properties state = new Properties();
							try (FileInputStream in = new FileInputStream(runtimeFile)) {
								state.load(in);
							} catch (Exception ignored) {
								// An unreadable state file is rewritten below.
							}
							// When the old state could not be read, the property is missing, the
							// default "" is used, and the rewritten file is empty apart from its
							// header comment.
							String rejected = state.getProperty(
									"rejected.release", "");
							Properties cleaned = new Properties();
							if (rejected.length() > 0) {
								cleaned.setProperty(
										"rejected.release",
										rejected);
							}
							try (FileOutputStream out = new FileOutputStream(runtimeFile)) {
								cleaned.store(out, "beta repair cache; rejected releases preserved");
							}
							System.out.println("[CacheUpdater] Repair cleared active module pointers; preserved rejected.release=" + rejected);
						} else if (name.endsWith(".part") || name.endsWith(".tmp")
								|| name.startsWith(".module-")
								|| name.startsWith(".bootstrap")
								|| name.matches("client-[0-9]+\\.apk")) {
							if (runtimeFile.delete()) {
								System.out.println("[CacheUpdater] Repair deleted module asset: " + name);
							}
						}
					}
				}
			}

			// Same code-cache sweep as clearAllCacheData.
			if (context.getCodeCacheDir() != null) {
				File[] runtimes = context.getCodeCacheDir().listFiles();
				if (runtimes != null) {
					for (File runtime : runtimes) {
						if (runtime.getName().startsWith("verified-runtime-")) {
							deleteRecursivelyStatic(runtime);
						}
					}
				}
			}

			System.out.println("[CacheUpdater] Repair cache completed; user settings preserved");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void confirmRepairCache() {
		// Repair is refused while an update is running, because both would delete and write the
		// same files.
		if (updateInProgress) {
			showStatus("Update in progress", "Wait for the current update to finish before repairing cache", "");
			return;
		}

		new AlertDialog.Builder(this)
			.setTitle("Repair cache")
			.setMessage("This clears downloaded game cache files and temporary update data.\n\n"
				+ "It keeps clientSettings.conf, config.txt, saved accounts, and preferences.\n\n"
				+ "This never runs automatically during updates.")
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Repair", (dialog, which) -> runRepairCache())
			.show();
	}

	/**
	 * The repair runs on the update executor, not the main thread, and its result is posted back.
	 * On success it resets completed and starts a fresh update so the removed files are downloaded
	 * again.
	 */
	private void runRepairCache() {
		showStatus("Repairing cache", "Preserving your settings and accounts", "");
		updateExecutor.execute(() -> {
			boolean success = repairCachePreservingUserData(CacheUpdater.this);
			mainHandler.post(() -> {
				if (success) {
					showStatus("Cache repaired",
						"Settings preserved. Checking game files again…", "");
					completed = false;
					startUpdate();
				} else {
					showStatus("Repair failed",
						"Could not repair cache. Settings were not wiped.", "");
				}
			});
		});
	}

	/**
	 * Report whether startup recovery still owns the cache state.
	 */
	public static boolean hasPendingCacheTransaction(Context context) {
		// Only the state file's presence is checked; its contents are not read.
		return context != null
			&& new File(context.getFilesDir(), UPDATE_STATE_FILE).isFile();
	}

	/**
	 * Replay the recovery state if the previous update was interrupted by a
	 * crash or power loss, restoring the backed-up files and manifest.
	 */
	public static boolean recoverPendingCacheTransaction(Context context) {
		// Returns false when there is nothing to recover or when any step fails. On failure the
		// state file and backups stay on disk, so a later call can try again.
		if (context == null) return false;
		File filesDir = context.getFilesDir();
		File state = new File(filesDir, UPDATE_STATE_FILE);
		if (!state.isFile()) return false;

		Properties recovery = new Properties();
		File backupDirectory = new File(filesDir, UPDATE_BACKUP_DIRECTORY);
		try (FileInputStream input = new FileInputStream(state)) {
			recovery.load(input);
			int count = Integer.parseInt(recovery.getProperty("count", "0"));
			// Entries are undone in reverse order of the commit. For example, with count=2,
			// path.1=video/new.png with had.1=false, and path.0=video/a.orsc with had.0=true, the
			// method first deletes new.png and then moves the backup of a.orsc back into place.
			for (int index = count - 1; index >= 0; index--) {
				String relative = recovery.getProperty("path." + index, "");
				// Both paths must resolve inside their roots; any entry that does not aborts the
				// whole recovery instead of skipping it.
				File destination = resolveInsideStatic(filesDir, relative);
				File backup = resolveInsideStatic(backupDirectory, relative);
				if (destination == null || backup == null) {
					throw new IOException("Unsafe recovery path");
				}
				boolean hadDestination = Boolean.parseBoolean(
					recovery.getProperty("had." + index, "false"));
				// If the file existed before but has no backup, the commit never reached that
				// entry, so the current file is left as it is.
				if (hadDestination && backup.isFile()) {
					if (destination.exists() && !destination.delete()) {
						throw new IOException("Cannot remove failed update file "
							+ destination);
					}
					if (!moveOrCopyStatic(backup, destination)) {
						throw new IOException("Cannot restore " + relative);
					}
				} else if (!hadDestination && destination.exists()
					&& !destination.delete()) {
					throw new IOException("Cannot remove newly added failed update file "
						+ destination);
				}
			}

			File manifest = new File(filesDir, "MD5.SUM");
			File previousManifest = new File(backupDirectory,
				PREVIOUS_MANIFEST_FILE);
			// The manifest is removed in every case and restored from manifest.previous only when
			// one existed before. Otherwise no manifest remains, which forces a full check on the
			// next update.
			if (manifest.exists() && !manifest.delete()) {
				throw new IOException("Cannot remove failed manifest");
			}
			if (Boolean.parseBoolean(recovery.getProperty(
				"manifest.had", "false"))
				&& (!previousManifest.isFile()
					|| !moveOrCopyStatic(previousManifest, manifest))) {
				throw new IOException("Cannot restore previous manifest");
			}
			// State is cleared only after every restore succeeded; the backup folder is deleted
			// afterwards on a best-effort basis.
			if (!state.delete()) throw new IOException("Cannot clear recovery state");
			deleteRecursivelyStatic(backupDirectory);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static File resolveInsideStatic(File parent, String name)
		throws IOException {
		if (name == null || name.length() == 0 || name.startsWith("/")
			|| name.contains(":") || name.contains("..")) {
			return null;
		}
		File root = parent.getCanonicalFile();
		File result = new File(root, name.replace("/", File.separator))
			.getCanonicalFile();
		return result.getPath().startsWith(root.getPath() + File.separator)
			? result : null;
	}

	private static boolean moveOrCopyStatic(File source, File destination) {
		// Tries a rename first. If that fails, it copies with an fsync and then deletes the
		// source, and the result is whether that final delete succeeded.
		File parent = destination.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()
			&& !parent.isDirectory()) {
			return false;
		}
		if (source.renameTo(destination)) return true;
		try (InputStream input = new BufferedInputStream(
			new FileInputStream(source))) {
			try (FileOutputStream output
				= new FileOutputStream(destination)) {
				byte[] buffer = new byte[16 * 1024];
				int read;
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
				output.getFD().sync();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return source.delete();
	}

	/**
	 * Depth-first delete that stops at the first failure and returns false. A null or already
	 * missing item counts as success.
	 */
	private static boolean deleteRecursivelyStatic(File item) {
		if (item == null || !item.exists()) return true;
		if (item.isDirectory()) {
			File[] children = item.listFiles();
			if (children != null) {
				for (File child : children) {
					if (!deleteRecursivelyStatic(child)) return false;
				}
			}
		}
		return item.delete();
	}
    public void setStatus(String status) {
        statusView.setText(status);
    }

	private void showStatus(String title, String detail, String transfer) {
		// Null arguments clear the matching text view instead of showing the text "null".
		statusView.setText(title == null ? "" : title);
		detailView.setText(detail == null ? "" : detail);
		transferView.setText(transfer == null ? "" : transfer);
	}

	private void startUpdate() {
		// Must be called on the main thread. A new UpdateTask is created for each run, so failure
		// details from an earlier attempt do not carry over.
		if (updateInProgress) return;
		completed = false;
		updateInProgress = true;
		launchButton.setVisibility(View.GONE);
		progressBar.setProgress(0);
		progressBar.setText("0%");
		showStatus("Checking for updates", "", "");
		UpdateTask task = new UpdateTask();
		// finishOnUiThread is posted only after runUpdate returns on the worker, so UI state
		// changes happen on the main thread.
		updateFuture = updateExecutor.submit(() -> {
			task.runUpdate();
			mainHandler.post(() -> {
				if (!destroyed.get()) task.finishOnUiThread();
			});
		});
	}

	@Override
	protected void onDestroy() {
		// Setting destroyed first and removing queued callbacks stops any late post from touching
		// views. cancel(true) and shutdownNow interrupt the worker, and downloadFile checks for
		// that interrupt between reads.
		destroyed.set(true);
		mainHandler.removeCallbacksAndMessages(null);
		if (updateFuture != null) updateFuture.cancel(true);
		if (brandAnimation != null) brandAnimation.cancel();
		updateExecutor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Index-aligned with normalNames: getNiceName("models.orsc") finds index 1 and returns "3D
	 * models".
	 */
	private final String[] niceNames = { "Checksum", "3D models", "Application Icon", "Graphics", "Landscape",  "library" };
	private final String[] normalNames = { "MD5CHECKSUM", "models.orsc", "RuneScape.png", "Sprites.orsc", "Landscape.orsc", "library.orsc" };
	
	public String getNiceName(String fileName) {
		// Case-insensitive match; unknown names return "File".
		for (int i = 0; i < normalNames.length; i++) {
			if (normalNames[i].equalsIgnoreCase(fileName)) {
				return niceNames[i];
			}
		}
		return "File";
	}

	private String getDescription(File file) {
		// Uses the text after the last dot: "Sprites.orsc" gives "Graphics", "worldmap.png" gives
		// "General", and a name without a dot gives "General".
		int i = file.getName().lastIndexOf('.');

		if(i == -1) return "General";

		String ext = file.getName().substring(i + 1);

		if (ext.equalsIgnoreCase("ospr")) {
			return "Graphics";
		}
		if (ext.equalsIgnoreCase("wav")) {
			return "Audio";
		}
		if (ext.equalsIgnoreCase("orsc")) {
			return "Graphics";
		}
		if (ext.equalsIgnoreCase("jar")) {
			return "Executable";
		}
		return "General";
	}
	
	/**
	 * Holds the result of one update run: the failure flags and the last URL, HTTP status and
	 * message are written on the worker and read by finishOnUiThread.
	 */
	class UpdateTask {
		private boolean updateFailed = false;
		private boolean usingSavedCache = false;
		private int pendingFileCount = 0;
		private int appliedFileCount = 0;
		/**
		 * Starts at the first configured URL; downloadManifestWithFallback overwrites it with
		 * whichever candidate served the manifest, so later file downloads use that same base.
		 */
		private String cacheBaseUrl = resolveCacheUrls()[0];
		private String lastFailedUrl = null;
		private int lastHttpStatus = -1;
		private String lastErrorMessage = null;
		private Throwable lastException = null;
		private String lastFailedStep = null;

		private void runUpdate() {
			// Lists are rebuilt on every run. Entries are matched either against the whole
			// relative path or against a bare file name anywhere in the tree.
			excludedFiles.clear();
			refuseUpdate.clear();
			excludedFiles.add("MD5.SUM");
			excludedFiles.add("clientSettings.conf");
			// Keep an existing local file untouched because it may contain
			// user-edited options.
			refuseUpdate.add("config.txt");
			excludedFiles.add("uid.dat");
			excludedFiles.add("ip.txt");
			excludedFiles.add("port.txt");
			excludedFiles.add("server-config.properties");
			System.out.println("[CacheUpdater] Preserving local user config when present: clientSettings.conf (exclude), config.txt (refuseUpdate)");
			excludedFiles.add("android_version.txt");
			excludedFiles.add("android-version.txt");
			excludedFiles.add("android-dev-version.txt");
			excludedFiles.add("android-client1-version.txt");
			excludedFiles.add("android-client2-version.txt");
			excludedFiles.add("android-client3-version.txt");
			excludedFiles.add("desktop_version.txt");
			excludedFiles.add("desktop-version.txt");
			excludedFiles.add("desktop-dev-version.txt");
			excludedFiles.add("discord_inuse.txt");
			
			// The app's files directory is the cache root; every manifest path is resolved inside
			// it.
			File cacheDir = getFilesDir();
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			// The trailing separator matters: downloadFile replaces this exact prefix of a local
			// path with the base URL when it is given no suffix.
			String cacheDirStr = getFilesDir().toString() + File.separator;

			File manifestFile = new File(cacheDir, "MD5.SUM");
			File manifestDownload = new File(cacheDir, "MD5.SUM.download");
			File manifestDigestDownload = new File(cacheDir,
				"MD5.SUM" + MANIFEST_SHA256_SUFFIX + ".download");
			// Leftover manifest downloads from an earlier run are never used.
			if (manifestDownload.exists() && !manifestDownload.delete()) {
				System.out.println("Unable to clear old cache manifest download: "
					+ manifestDownload);
			}
			if (manifestDigestDownload.exists()
				&& !manifestDigestDownload.delete()) {
				System.out.println("Unable to clear old cache manifest digest: "
					+ manifestDigestDownload);
			}
			
			System.out.println("[CacheUpdater] Starting cache update process (Base URL: " + resolveCacheUrls()[0] + "; owner=false)...");
			// Continues only with a manifest that passed format validation and, when a sidecar was
			// served, the digest check.
			if (downloadManifestWithFallback(manifestDownload,
				manifestDigestDownload, cacheDirStr)) {
				md5 list = new md5(manifestDownload, "");
				System.out.println("[CacheUpdater] Validating " + list.entries.size() + " cache items against local storage...");
				List<PendingCacheUpdate> stagedUpdates = new ArrayList<>();
				for (md5.Entry entry : list.entries) {
					// One unsafe path stops the scan and fails the whole update, rather than
					// skipping that entry.
					String relativePath = safeRelativePath(entry.getRef());
					if (relativePath == null) {
						lastErrorMessage = "Unsafe relative path in manifest: "
							+ entry.getRef();
						lastFailedStep = "manifest_validation";
						publishProgress("Update failed: unsafe cache path");
						updateFailed = true;
						break;
					}
					if (isExcludedCachePath(relativePath, entry.getRef())) {
						continue;
					}
					// A second containment check on the canonical path catches symlinks that the
					// text check in safeRelativePath cannot see.
					File localFile = resolveCacheFile(cacheDir, relativePath);
					if (localFile == null) {
						lastErrorMessage = "Unsafe cache destination: "
							+ relativePath;
						lastFailedStep = "cache_resolution";
						publishProgress("Update failed: unsafe cache destination");
						updateFailed = true;
						break;
					}
					File localParent = localFile.getParentFile();
					if (localParent != null && !localParent.exists()
						&& !localParent.mkdirs() && !localParent.isDirectory()) {
						lastErrorMessage = "Could not create cache directory: "
							+ localParent;
						lastFailedStep = "cache_directory_creation";
						publishProgress("Update failed: cache folder");
						updateFailed = true;
						break;
					}
					// config.txt is skipped only when it already exists; when it is missing it is
					// queued and downloaded like any other file.
					if (refuseUpdate.contains(relativePath)) {
						if (localFile.isFile()) {
							System.out.println("[CacheUpdater] Preserved local file (refuseUpdate): " + relativePath);
							continue;
						}
					}
					// A missing file also fails verifyFile, so new files and changed files both
					// land in the download queue.
					if (!verifyFile(localFile, entry.getSum())) {
						System.out.println("[CacheUpdater] File queued for update: " + relativePath);
						stagedUpdates.add(new PendingCacheUpdate(
							relativePath, localFile, entry.getSum()));
					}
				}
				pendingFileCount = stagedUpdates.size();
				System.out.println("[CacheUpdater] Cache verification complete: " + pendingFileCount + " files to download, " + (list.entries.size() - pendingFileCount) + " files verified up-to-date.");
				// With nothing to download, the else branch below only swaps in the new manifest.
				if (!updateFailed && pendingFileCount > 0) {
					File stagingRoot = new File(cacheDir,
						UPDATE_STAGING_DIRECTORY);
					File backupRoot = new File(cacheDir,
						UPDATE_BACKUP_DIRECTORY);
					// Leftover staging and backup folders are cleared so only files from this run
					// can be committed or restored.
					deleteRecursively(stagingRoot);
					deleteRecursively(backupRoot);

					// Files download one by one into a mirror of their paths under the staging
					// folder. For example, with three queued files the second is reported as "2 of
					// 3".
					for (int index = 0; index < stagedUpdates.size(); index++) {
						PendingCacheUpdate pendingUpdate
							= stagedUpdates.get(index);
						pendingUpdate.stagedFile
							= resolveCacheFile(stagingRoot,
							pendingUpdate.relativePath);
						if (pendingUpdate.stagedFile == null) {
							updateFailed = true;
							lastErrorMessage = "Unsafe staging path: "
								+ pendingUpdate.relativePath;
							lastFailedStep = "staging_resolution";
							publishProgress("Update failed: unsafe staging path");
							break;
						}
						File stagingParent = pendingUpdate.stagedFile
							.getParentFile();
						if (stagingParent != null && !stagingParent.exists()
							&& !stagingParent.mkdirs() && !stagingParent.isDirectory()) {
							updateFailed = true;
							lastErrorMessage = "Could not create staging folder: "
								+ stagingParent;
							lastFailedStep = "staging_directory_creation";
							publishProgress("Update failed: staging folder");
							break;
						}
						// Each changed file is downloaded into the staging
						// folder and must match its manifest checksum.
						if (!downloadFile(pendingUpdate.stagedFile,
							cacheDirStr, pendingUpdate.relativePath,
							pendingUpdate.checksum, MAX_CACHE_FILE_BYTES,
							index + 1, pendingFileCount)) {
							updateFailed = true;
							break;
						}
					}

					// The transaction is recorded and the old manifest copied aside before the
					// first live file moves; if that fails, nothing live has changed yet.
					if (!updateFailed
						&& !preparePendingTransaction(cacheDir, stagedUpdates,
						backupRoot, manifestFile)) {
						updateFailed = true;
						lastErrorMessage = "Could not protect the working cache before commit";
						lastFailedStep = "prepare_transaction";
						publishProgress("Update failed: could not protect the last working cache");
					}
					if (!updateFailed && !commitStagedUpdates(stagedUpdates,
						backupRoot)) {
						updateFailed = true;
						lastErrorMessage = "Content transaction commit failed and was rolled back";
						lastFailedStep = "commit_transaction";
						publishProgress("Update failed: content transaction rolled back");
					}
					// The manifest is swapped in only after every content file has been committed,
					// so the new manifest is never live while old content is still in place.
					if (!updateFailed && !replaceFile(manifestDownload, manifestFile)) {
						updateFailed = true;
						lastErrorMessage = "Manifest transaction commit failed";
						lastFailedStep = "manifest_replace";
						publishProgress("Update failed: manifest transaction rolled back");
					} else if (!updateFailed) {
						appliedFileCount = pendingFileCount;
						// Stale cleanup runs only after a complete commit, using the new
						// manifest's entry list as the set of files to keep.
						cleanupStaleAndOrphanedCacheFiles(cacheDir, list);
						System.out.println("[CacheUpdater] Cache update completed successfully! (" + appliedFileCount + " files updated)");
						publishProgress("Updating completed...");
					}
					// Staging is removed on success and failure alike.
					deleteRecursively(stagingRoot);
					// If a state file exists the commit had begun, so recovery restores the
					// backups. Otherwise only the backup folder and any partial state file are
					// removed.
					if (updateFailed) {
						// Roll back a pending transaction now; if that fails,
						// keep backups and pending state so the next launch
						// can finish recovery.
						if (hasPendingCacheTransaction(CacheUpdater.this)) {
							if (!recoverPendingCacheTransaction(
								CacheUpdater.this)) {
								publishProgress("Update failed: recovery is still pending");
							}
						} else {
							clearPendingTransaction(cacheDir, backupRoot);
						}
					}
				} else if (!updateFailed) {
					if (!replaceFile(manifestDownload, manifestFile)) {
						updateFailed = true;
						lastErrorMessage = "Manifest update failed";
						lastFailedStep = "manifest_replace";
						publishProgress("Update failed: MD5.SUM");
					} else {
						cleanupStaleAndOrphanedCacheFiles(cacheDir, list);
						System.out.println("[CacheUpdater] All game cache assets verified current.");
						publishProgress("Game files are current");
					}
				}
				// Falling back to the saved cache is allowed only when no transaction is left
				// pending; that case is handled by recovery on the next launch.
				if (updateFailed && !hasPendingCacheTransaction(CacheUpdater.this)
					&& hasUsableSavedCache(cacheDir)) {
					System.out.println("[CacheUpdater] Update failed but verified saved cache is available; falling back to saved game cache.");
					updateFailed = false;
					usingSavedCache = true;
					publishProgress("Using saved game cache...");
				}
				if (manifestDownload.exists() && !manifestDownload.delete()) {
					System.out.println("Unable to remove temporary cache manifest: " + manifestDownload);
				}
				if (manifestDigestDownload.exists()
					&& !manifestDigestDownload.delete()) {
					System.out.println("Unable to remove temporary cache manifest digest: " + manifestDigestDownload);
				}
				return;
			}
			// Reached only when every manifest candidate failed; the saved cache is then the only
			// way to start.
			System.out.println("[CacheUpdater] Remote manifest unavailable; checking local saved cache for offline recovery...");
			if (hasUsableSavedCache(cacheDir)) {
				usingSavedCache = true;
				publishProgress("Using saved game cache...");
				return;
			}
			updateFailed = true;
			// An error already recorded by downloadFile is kept instead of this generic message.
			if (lastErrorMessage == null) {
				lastErrorMessage = "Update server manifest unavailable";
			}
		}

		private boolean downloadManifestWithFallback(File output,
			File manifestDigestOutput, String cacheDirStr) {
			// Candidates are tried in configured order. A bad download, an invalid manifest or a
			// digest mismatch each delete the file and move on to the next candidate.
			for (String candidateUrl : resolveCacheUrls()) {
				cacheBaseUrl = candidateUrl;
				System.out.println("[CacheUpdater] Attempting manifest download from candidate: " + candidateUrl + "MD5.SUM");
				// Passing null as the checksum skips MD5 checking for the manifest itself;
				// isUsableManifest and the sidecar check validate it instead.
				if (!downloadFile(output, cacheDirStr, "MD5.SUM", null,
					MAX_MANIFEST_BYTES, 1, 1)) {
					System.out.println("[CacheUpdater] Candidate manifest download failed from: " + candidateUrl);
					if (output.exists() && !output.delete()) {
						System.out.println("Unable to remove failed cache manifest: " + output);
					}
					continue;
				}
				if (isUsableManifest(output)) {
					// The SHA-256 sidecar is optional. When it is present,
					// its digest must match the manifest before the client
					// downloads or applies content.
					boolean digestDownloaded = downloadFile(
						manifestDigestOutput, cacheDirStr,
						"MD5.SUM" + MANIFEST_SHA256_SUFFIX, null,
						MAX_MANIFEST_DIGEST_BYTES, 1, 1);
					if (digestDownloaded) {
						if (!verifyManifestDigest(output, manifestDigestOutput)) {
							System.out.println("[CacheUpdater] Manifest SHA-256 digest mismatch from " + candidateUrl);
							if (output.exists() && !output.delete()) {
								System.out.println("Unable to remove invalid cache manifest: " + output);
							}
							if (manifestDigestOutput.exists()
								&& !manifestDigestOutput.delete()) {
								System.out.println("Unable to remove invalid cache manifest digest: " + manifestDigestOutput);
							}
							continue;
						}
						System.out.println("[CacheUpdater] Manifest SHA-256 digest verified successfully.");
					} else {
						System.out.println("[CacheUpdater] Notice: Manifest SHA-256 sidecar not available; manifest contents verified directly.");
					}
					System.out.println("[CacheUpdater] Successfully verified remote manifest from: " + candidateUrl);
					return true;
				}
				System.out.println("[CacheUpdater] Downloaded manifest from " + candidateUrl + " failed format validation or is incomplete.");
				if (output.exists() && !output.delete()) {
					System.out.println("Unable to remove invalid cache manifest: " + output);
				}
			}
			lastFailedStep = "manifest_download";
			System.err.println("[CacheUpdater] All manifest candidate sources failed.");
			return false;
		}

		/** Validate the SHA-256 sidecar against the manifest contents. */
		private boolean verifyManifestDigest(File manifest, File digestFile) {
			// The sidecar must be 64 to 4096 bytes and, once trimmed, consist of 64 hex digits,
			// optionally followed by whitespace and "MD5.SUM" with an optional "*". For example,
			// "<64 hex> *MD5.SUM" matches, while a digest naming another file does not.
			try {
				if (!digestFile.isFile()
					|| digestFile.length() < 64L
					|| digestFile.length() > MAX_MANIFEST_DIGEST_BYTES) {
					return false;
				}
				// Read the bounded sidecar entirely; a short read rejects it.
				byte[] digestBytes = new byte[(int) digestFile.length()];
				int total = 0;
				try (InputStream input = new BufferedInputStream(
					new FileInputStream(digestFile))) {
					while (total < digestBytes.length) {
						int read = input.read(digestBytes, total,
							digestBytes.length - total);
						if (read < 0) break;
						total += read;
					}
				}
				if (total != digestBytes.length) return false;
				String digestText = new String(digestBytes,
					StandardCharsets.US_ASCII).trim();
				Matcher matcher = Pattern.compile(
					"(?i)^([0-9a-f]{64})(?:\\s+\\*?MD5\\.SUM)?$")
					.matcher(digestText);
				if (!matcher.matches()) return false;
				String expected = matcher.group(1);
				String actual = getChecksum(manifest, "SHA-256");
				// getChecksum returns lowercase hex, so a sidecar written in uppercase still
				// matches.
				return expected.equalsIgnoreCase(actual);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		private boolean isExcludedCachePath(String relativePath, File sourceFile) {
			// The list lookups are case-sensitive, but the prefix check lowercases the path. For
			// example, "a/ip.txt" is excluded by its file name, and "Stuck_Bar/x.png" is excluded
			// by its prefix.
			if (excludedFiles.contains(relativePath)
				|| sourceFile != null && excludedFiles.contains(sourceFile.getName())) {
				return true;
			}
			String normalized = relativePath.toLowerCase(Locale.US);
			for (String prefix : ANDROID_EXCLUDED_CACHE_PREFIXES) {
				if (normalized.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		}

		private boolean isUsableManifest(File manifest) {
			// Each entry must carry a 32-hex-digit checksum and a path that passes
			// safeRelativePath, and no two paths may differ only in case. For example,
			// "video/A.png" and "video/a.png" together reject the whole manifest.
			md5 candidate = new md5(manifest, "");
			if (!candidate.isValid() || candidate.entries.isEmpty()) {
				return false;
			}
			Set<String> paths = new HashSet<>();
			for (md5.Entry entry : candidate.entries) {
				String checksum = entry.getSum();
				if (checksum == null || !checksum.trim()
					.matches("(?i)[0-9a-f]{32}")) {
					return false;
				}
				String relativePath = safeRelativePath(entry.getRef());
				if (relativePath == null
					|| !paths.add(relativePath.toLowerCase(Locale.US))) {
					return false;
				}
				// Executable payloads are never accepted from the cache
				// manifest unless the path is excluded from the update.
				if (!isExcludedCachePath(relativePath, entry.getRef())
					&& isExecutableCachePath(relativePath)) {
					return false;
				}
			}
			// Every required path must be listed, compared case-insensitively.
			for (String required : REQUIRED_CACHE_FILES) {
				if (!paths.contains(required.toLowerCase(Locale.US))) {
					return false;
				}
			}
			return true;
		}

		private String safeRelativePath(File file) {
			// Converts backslashes to slashes and trims the path. It rejects absolute paths and
			// any path containing ":", "?", "#", "%" or NUL, as well as empty, "." or ".."
			// segments. For example, "video\models.orsc" becomes "video/models.orsc", while
			// "video//x" and "./x" return null.
			if (file == null) return null;
			String raw = file.getPath().replace('\\', '/').trim();
			if (raw.length() == 0 || raw.startsWith("/") || raw.contains(":")
				|| raw.contains("?") || raw.contains("#") || raw.contains("%")
				|| raw.indexOf(0) >= 0) {
				return null;
			}
			StringBuilder clean = new StringBuilder();
			for (String segment : raw.split("/")) {
				if (segment.length() == 0 || ".".equals(segment)
					|| "..".equals(segment)) {
					return null;
				}
				if (clean.length() > 0) clean.append('/');
				clean.append(segment);
			}
			return clean.toString();
		}

		private boolean isExecutableCachePath(String relativePath) {
			// Compared on the lowercased path, so "LIB.SO" counts as executable too.
			String lower = relativePath.toLowerCase(Locale.US);
			return lower.endsWith(".apk") || lower.endsWith(".jar")
				|| lower.endsWith(".dex") || lower.endsWith(".class")
				|| lower.endsWith(".so") || lower.endsWith(".dll")
				|| lower.endsWith(".exe") || lower.endsWith(".dylib");
		}

		private File resolveCacheFile(File cacheRoot, String relativePath) {
			// Resolves canonically and requires the result to lie strictly below the root; an I/O
			// error yields null, which callers treat as an unsafe path.
			try {
				File root = cacheRoot.getCanonicalFile();
				File file = new File(root, relativePath.replace("/", File.separator))
					.getCanonicalFile();
				return file.getPath().startsWith(root.getPath() + File.separator)
					? file : null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Deletes local files that are no longer listed in the manifest.
		 * @param cacheRoot Root folder of the local cache.
		 * @param list Parsed manifest object.
		 */
		private void cleanupStaleAndOrphanedCacheFiles(File cacheRoot, md5 list) {
			// Does nothing without a directory or a parsed entry list; errors during the sweep are
			// printed and otherwise ignored.
			if (cacheRoot == null || !cacheRoot.isDirectory()
				|| list == null || list.entries == null) {
				return;
			}

			try {
				// Unsafe manifest paths are left out of the keep set, so files at those paths are
				// handled by the cleanable rules below.
				Set<String> referenced = new HashSet<String>();
				for (md5.Entry entry : list.entries) {
					String relative = safeRelativePath(entry.getRef());
					if (relative != null) {
						referenced.add(relative.toLowerCase(Locale.US));
					}
				}

				// All names are lowercased. They match either a bare file name anywhere in the
				// tree or a whole relative path.
				Set<String> protectedNames = new HashSet<String>();
				protectedNames.add("MD5.SUM".toLowerCase(Locale.US));
				protectedNames.add(("MD5.SUM" + MANIFEST_SHA256_SUFFIX)
					.toLowerCase(Locale.US));
				protectedNames.add("clientsettings.conf");
				// An existing config.txt is preserved by the updater, so it
				// must not be treated as stale here either.
				protectedNames.add("config.txt");
				protectedNames.add("uid.dat");
				protectedNames.add("ip.txt");
				protectedNames.add("port.txt");
				protectedNames.add("server-config.properties");
				protectedNames.add("rsc_cache_version.properties");
				protectedNames.add("saved_accounts.vault");
				protectedNames.add("saved_accounts.vault.previous");
				protectedNames.add("saved_accounts.vault.pending");

				deleteUnreferencedFiles(cacheRoot, cacheRoot, referenced, protectedNames);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void deleteUnreferencedFiles(File root, File current, Set<String> referenced, Set<String> protectedNames) {
			// Folders named for the runtime, staging or backup are skipped at any depth, so
			// cleanup never touches files a pending transaction may need.
			if (current == null || !current.exists()) return;

			if (current.isDirectory()) {
				String name = current.getName();
				if (name.equals("verified-client-runtime")
					|| name.equals(UPDATE_STAGING_DIRECTORY)
					|| name.equals(UPDATE_BACKUP_DIRECTORY)) {
					return;
				}

				File[] children = current.listFiles();
				if (children != null) {
					for (File child : children) {
						deleteUnreferencedFiles(root, child, referenced, protectedNames);
					}
				}

				// Remove empty directories left behind after stale media deletion.
				if (!current.equals(root)) {
					File[] remaining = current.listFiles();
					if (remaining != null && remaining.length == 0) {
						current.delete();
					}
				}
				return;
			}

			if (!current.isFile()) return;

			try {
				// Files whose canonical path is outside the root, such as symlink targets, are
				// skipped.
				String rootPath = root.getCanonicalPath() + File.separator;
				String currentPath = current.getCanonicalPath();
				if (!currentPath.startsWith(rootPath)) return;

				String relativePath = currentPath.substring(rootPath.length()).replace('\\', '/');
				String cleanRelativePath = relativePath.toLowerCase(Locale.US);
				String fileName = current.getName().toLowerCase(Locale.US);

				if (referenced.contains(cleanRelativePath)) return;
				if (protectedNames.contains(fileName) || protectedNames.contains(cleanRelativePath)) return;

				// Only cache-like files are deleted: anything under video/, temporary or backup
				// suffixes, and .orsc or .osar files. For example, an unlisted "video/old.png" is
				// deleted, while a root "notes.txt" or the pending-state properties file is kept.
				boolean cleanableCacheFile =
					cleanRelativePath.startsWith("video/")
					|| fileName.endsWith(".download")
					|| fileName.endsWith(".part")
					|| fileName.endsWith(".tmp")
					|| fileName.endsWith(".bak")
					|| fileName.endsWith(".old")
					|| fileName.endsWith(".orsc")
					|| fileName.endsWith(".osar");

				if (cleanableCacheFile) {
					System.out.println("Deleting stale cache file: " + cleanRelativePath);
					current.delete();
				}
			} catch (Exception ignored) {
			}
		}

		private void finishOnUiThread() {
			// On failure the message shows the last failed URL (or osConfig.CACHE_URL when none
			// was recorded), the HTTP status only when one was received, and the reason. The
			// button then becomes a retry, because completed stays false.
			updateInProgress = false;
			if (updateFailed) {
				completed = false;
				String url = lastFailedUrl != null ? lastFailedUrl : osConfig.CACHE_URL;
				String httpInfo = lastHttpStatus > 0 ? " (HTTP " + lastHttpStatus + ")" : "";
				String reason = lastErrorMessage != null ? lastErrorMessage : "Update server unreachable";
				showStatus("Game update failed",
					"Error at: " + url + httpInfo,
					reason + ".\nTap Retry Update to try again.");
				launchButton.setText("Retry Update");
				launchButton.setVisibility(View.VISIBLE);
				return;
			}
			completed = true;
			if (usingSavedCache) {
				showStatus("Saved game data verified",
					"The update server was unavailable.",
					"Starting AlreDor with your verified saved files...");
			} else {
				showStatus("Game data ready", "Starting AlreDor...", "");
			}
			progressBar.setProgress(100);
			progressBar.setText("100%");
			// The 350 ms delay keeps the 100% state visible before the game activity replaces this
			// screen.
			mainHandler.postDelayed(this::showGameSelectionDialog, 350L);
		}

		private boolean isIp(String potentialIp) {
			Pattern pattern = Pattern.compile( 
				"^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");
			Matcher matcher = pattern.matcher(potentialIp);
			return matcher.matches();
		}
		
		
		private void selectServer(String ip, String port) {
			// A non-IP value containing "://" is reduced to its URL host, and any other value is
			// used unchanged; a malformed URL returns without launching.
			String hostname = ip;
			if (!isIp(hostname)) {
				try {
					if (ip.contains("://")) {
						hostname = new URL(ip).getHost();
					}
				} catch (MalformedURLException e) {
					System.out.println("Error reading hostname from URL");
					e.printStackTrace();
					return;
				}
			}

			boolean writtenIp = writeConnectionMetadataAtomically(new File(
				getFilesDir(), CONNECTION_HOST_FILE), hostname);
			boolean writtenPort = writeConnectionMetadataAtomically(new File(
				getFilesDir(), CONNECTION_PORT_FILE), port);
			// Failed writes are only logged; the game activity is started regardless.
			if (!writtenIp || !writtenPort) {
				System.out.println("Unable to persist Android endpoint metadata; the pinned client endpoint remains in use");
			}
	
			Intent intent = new Intent(CacheUpdater.this, GameActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		
		
		void showGameSelectionDialog() {
			// Uses the fixed host and port directly; no selection dialog is shown.
			System.out.println("Launching AlreDor world on 203.0.113.10:43594");
			selectServer("203.0.113.10", String.valueOf(43594));
		}

		private void publishProgress(final String... values) {
			// The values are cloned before posting, so the array handed to the main thread cannot
			// change after this call.
			final String[] copy = values.clone();
			mainHandler.post(() -> {
				if (!destroyed.get()) updateProgressOnUiThread(copy);
			});
		}

		private void updateProgressOnUiThread(String... values) {
			// A single value updates only the title, choosing "Update failed" when the text
			// contains "fail". Two or more values come from publishDownloadProgress, and only
			// values[1], the overall percent, is used.
			if (values.length == 1) {
				boolean failed = values[0].toLowerCase(Locale.US).contains("fail");
				showStatus(failed ? "Update failed" : "Preparing AlreDor", "", "");
			} else if (values.length >= 2) {
				int percent = Integer.parseInt(values[1]);
				progressBar.setText(percent + "%");
				progressBar.setProgress(percent);
				showStatus("Downloading", "", "");
			}
		}

		private boolean hasUsableSavedCache(File cacheRoot) {
			// First tries the local manifest: every non-excluded entry must match its MD5 and
			// every required file must be non-empty. If the manifest is unusable, or any file
			// mismatches, it falls through to the second check below, which accepts the cache when
			// every required file exists and is non-empty.
			if (cacheRoot == null || !cacheRoot.isDirectory()) {
				return false;
			}
			File manifest = new File(cacheRoot, "MD5.SUM");
			boolean usableManifest = isUsableManifest(manifest);

			if (usableManifest) {
				md5 list = new md5(manifest, "");
				boolean fullCacheMatches = true;
				for (md5.Entry entry : list.entries) {
					String relativePath = safeRelativePath(entry.getRef());
					if (relativePath == null || isExcludedCachePath(relativePath, entry.getRef())) {
						continue;
					}
					File localFile = resolveCacheFile(cacheRoot, relativePath);
					if (localFile == null) {
						continue;
					}
					// Same rule as the update pass: a local config.txt that is kept is not checked
					// against the manifest.
					if (refuseUpdate.contains(relativePath) && localFile.isFile()) {
						continue;
					}
					if (verifyFile(localFile, entry.getSum())) {
						continue;
					}
					System.out.println("[CacheUpdater] Saved cache checksum mismatch: " + localFile);
					fullCacheMatches = false;
					break;
				}
				if (fullCacheMatches) {
					for (String requiredPath : REQUIRED_CACHE_FILES) {
						File required = resolveCacheFile(cacheRoot, requiredPath);
						if (required == null || !required.isFile()
							|| required.length() <= 0L) {
							fullCacheMatches = false;
							System.out.println("[CacheUpdater] Saved cache missing required file: " + requiredPath);
							break;
						}
					}
					if (fullCacheMatches) {
						System.out.println("[CacheUpdater] Verified saved cache with local MD5.SUM manifest.");
						return true;
					}
				}
			} else {
				System.out.println("[CacheUpdater] Local MD5.SUM manifest is missing, empty, or invalid (" + manifest + "); checking required cache files directly for recovery...");
			}

			for (String relativePath : REQUIRED_CACHE_FILES) {
				File required = resolveCacheFile(cacheRoot, relativePath);
				if (required == null || !required.isFile()
					|| required.length() <= 0L) {
					System.out.println("[CacheUpdater] Saved cache missing required file: " + relativePath);
					return false;
				}
			}

			System.out.println("[CacheUpdater] Saved cache has all required game files present and non-empty.");
			return true;
		}

		private boolean commitStagedUpdates(List<PendingCacheUpdate> updates,
			File backupRoot) {
			List<PendingCacheUpdate> applied = new ArrayList<>();
			for (PendingCacheUpdate update : updates) {
				update.backupFile = resolveCacheFile(backupRoot,
					update.relativePath);
				// The staged file is checked again here because it could have changed on disk
				// since it was downloaded.
				if (update.backupFile == null || update.stagedFile == null
					|| !verifyFile(update.stagedFile, update.checksum)) {
					rollbackStagedUpdates(applied);
					return false;
				}
				File destinationParent = update.destination.getParentFile();
				File backupParent = update.backupFile.getParentFile();
				if ((destinationParent != null && !destinationParent.exists()
					&& !destinationParent.mkdirs()
					&& !destinationParent.isDirectory())
					|| (backupParent != null && !backupParent.exists()
					&& !backupParent.mkdirs()
					&& !backupParent.isDirectory())) {
					rollbackStagedUpdates(applied);
					return false;
				}
				update.hadDestination = update.destination.isFile();
				if (update.hadDestination
					&& !update.destination.renameTo(update.backupFile)) {
					rollbackStagedUpdates(applied);
					return false;
				}
				// The current update is not yet in applied, so its own backup is moved back here
				// before the earlier ones are undone.
				if (!update.stagedFile.renameTo(update.destination)) {
					if (update.hadDestination) {
						update.backupFile.renameTo(update.destination);
					}
					rollbackStagedUpdates(applied);
					return false;
				}
				applied.add(update);
				// Verify the promoted bytes; a mismatch rolls back every
				// file committed so far.
				if (!verifyFile(update.destination, update.checksum)) {
					rollbackStagedUpdates(applied);
					return false;
				}
			}
			return true;
		}

		private boolean preparePendingTransaction(File cacheRoot,
			List<PendingCacheUpdate> updates, File backupRoot,
			File manifestFile) {
			if (!backupRoot.exists() && !backupRoot.mkdirs()
				&& !backupRoot.isDirectory()) {
				return false;
			}
			Properties state = new Properties();
			state.setProperty("version", "1");
			state.setProperty("count", Integer.toString(updates.size()));
			for (int index = 0; index < updates.size(); index++) {
				PendingCacheUpdate update = updates.get(index);
				// Capture the live presence bit before recording it. The commit
				// loop moves old files into the backup directory, so a later
				// crash must not infer "new file" from the already emptied
				// destination.
				update.hadDestination = update.destination.isFile();
				state.setProperty("path." + index, update.relativePath);
				state.setProperty("had." + index,
					Boolean.toString(update.hadDestination));
			}
			boolean hadManifest = manifestFile.isFile();
			state.setProperty("manifest.had",
				Boolean.toString(hadManifest));
			if (hadManifest && !copyFile(manifestFile,
				new File(backupRoot, PREVIOUS_MANIFEST_FILE))) {
				return false;
			}

			// The state file is written before the first content replacement,
			// so a crash during the commit leaves it behind for recovery.
			File stateFile = new File(cacheRoot, UPDATE_STATE_FILE);
			File temporaryState = new File(cacheRoot,
				UPDATE_STATE_FILE + ".part");
			if (temporaryState.exists() && !temporaryState.delete()) {
				return false;
			}
			// The state is written to a .part file, fsynced, and then renamed into place, so
			// recovery never reads a half-written state file.
			try (FileOutputStream output
				= new FileOutputStream(temporaryState)) {
				state.store(output, "AlreDor pending cache transaction");
				output.getFD().sync();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			if (stateFile.exists() && !stateFile.delete()) return false;
			return temporaryState.renameTo(stateFile);
		}

		private boolean copyFile(File source, File destination) {
			// Unlike moveOrCopyStatic, this leaves the source in place; the copy is fsynced before
			// returning true.
			File parent = destination.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()
				&& !parent.isDirectory()) {
				return false;
			}
			try (InputStream input = new BufferedInputStream(
				new FileInputStream(source))) {
				try (FileOutputStream output
					= new FileOutputStream(destination)) {
					byte[] buffer = new byte[16 * 1024];
					int read;
					while ((read = input.read(buffer)) != -1) {
						output.write(buffer, 0, read);
					}
					output.getFD().sync();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		private void clearPendingTransaction(File cacheRoot,
			File backupRoot) {
			File state = new File(cacheRoot, UPDATE_STATE_FILE);
			File temporaryState = new File(cacheRoot,
				UPDATE_STATE_FILE + ".part");
			if (state.exists() && !state.delete()) {
				System.out.println("Unable to clear failed transaction state: "
					+ state);
			}
			if (temporaryState.exists() && !temporaryState.delete()) {
				System.out.println("Unable to clear transaction state part: "
					+ temporaryState);
			}
			deleteRecursively(backupRoot);
		}

		/**
		 * destination and checksum come from the verification pass; stagedFile is set before the
		 * download, backupFile during commit, and hadDestination both in prepare and in commit.
		 */
		private final class PendingCacheUpdate {
			private final String relativePath;
			private final File destination;
			private final String checksum;
			private File stagedFile;
			private File backupFile;
			private boolean hadDestination;
			private PendingCacheUpdate(String relativePath, File destination,
				String checksum) {
				this.relativePath = relativePath;
				this.destination = destination;
				this.checksum = checksum;
			}
		}

		private void rollbackStagedUpdates(List<PendingCacheUpdate> updates) {
			// Roll back in reverse order so backup moves remain precise.
			for (int index = updates.size() - 1; index >= 0; index--) {
				PendingCacheUpdate update = updates.get(index);
				if (update.destination.exists()
					&& !update.destination.delete()) {
					System.out.println("Unable to remove rolled-back cache file: "
						+ update.destination);
				}
				if (update.hadDestination && update.backupFile != null
					&& update.backupFile.isFile()
					&& !update.backupFile.renameTo(update.destination)) {
					System.out.println("Unable to restore cache transaction backup: "
						+ update.destination);
				}
			}
		}

		private boolean deleteRecursively(File item) {
			if (item == null || !item.exists()) return true;
			if (item.isDirectory()) {
				File[] children = item.listFiles();
				if (children != null) {
					for (File child : children) {
						if (!deleteRecursively(child)) return false;
					}
				}
			}
			return item.delete();
		}

		private boolean replaceFile(File temporary, File destination) {
			// Moves the destination aside to "<name>.bak", renames the temporary file into place,
			// and restores the .bak file if that rename fails. For example, MD5.SUM.download
			// replaces MD5.SUM by way of MD5.SUM.bak.
			if (!temporary.isFile()) return false;
			File backup = new File(destination.getParentFile(),
				destination.getName() + ".bak");
			if (backup.exists() && !backup.delete()) return false;
			boolean hadDestination = destination.isFile();
			if (hadDestination && !destination.renameTo(backup)) return false;
			if (!temporary.renameTo(destination)) {
				if (hadDestination && !backup.renameTo(destination)) {
					System.out.println("Unable to restore cached file backup: "
						+ destination);
				}
				return false;
			}
			if (backup.exists() && !backup.delete()) {
				System.out.println("Unable to remove cached file backup: "
					+ backup);
			}
			return true;
		}
        private boolean downloadFile(File outfile, String cacheDirStr, String suffix, String expectedChecksum, long expectedLength, int fileIndex, int totalFiles) {
			// Bytes stream into "<outfile>.part" and reach outfile only through replaceFile after
			// every check has passed.
			File partialFile = new File(outfile.getParentFile(), outfile.getName() + ".part");
			HttpURLConnection connection = null;
			String urlStr = null;
			try {
				// With no suffix, the URL is the local path with the cache directory prefix
				// swapped for the base URL. With a suffix, it is the base URL plus the suffix, for
				// example cacheBaseUrl + "video/models.orsc".
				if (suffix == null) {
					urlStr = outfile.toString().replace(cacheDirStr, cacheBaseUrl).replace(File.separator, "/");
				} else {
					urlStr = cacheBaseUrl + suffix.replace(File.separator, "/");
				}
				final URL downloadURL = new URL(urlStr);
				if (!isTrustedCacheUrl(downloadURL)) {
					throw new SecurityException(
						"Untrusted cache download URL: " + urlStr);
				}
				String fileName = suffix == null ? getDescription(outfile) : suffix;
				publishDownloadProgress(fileName, 0, 0L, -1L,
					fileIndex, totalFiles);
				System.out.println("[CacheUpdater] Downloading (" + fileIndex + "/" + totalFiles + "): " + urlStr);
				connection = (HttpURLConnection) downloadURL.openConnection();
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(true);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("Cache-Control",
					"no-cache, no-store");
				connection.setRequestProperty("Pragma", "no-cache");
				// Any status outside 200 to 299 is recorded for the failure message and ends the
				// download.
				int status = connection.getResponseCode();
				if (status < HttpURLConnection.HTTP_OK
					|| status >= HttpURLConnection.HTTP_MULT_CHOICE) {
					lastHttpStatus = status;
					lastFailedUrl = urlStr;
					throw new IOException("HTTP " + status
						+ " while downloading " + urlStr);
				}
				// Checked again after redirects have been followed, because the final URL can
				// differ from the one requested.
				if (!isTrustedCacheUrl(connection.getURL())) {
					throw new SecurityException(
						"Cache download redirected outside the trusted channel.");
				}
				// Returns -1 when the server sends no length, which passes this check; the running
				// byte count below still enforces the limit.
				long contentLength = connection.getContentLengthLong();
				if (contentLength > expectedLength) {
					throw new SecurityException(
						"Cache download exceeded permitted size limit: "
						+ contentLength + " > " + expectedLength);
				}
				File parentDirectory = outfile.getParentFile();
				if (parentDirectory != null
					&& !parentDirectory.exists()
					&& !parentDirectory.mkdirs()
					&& !parentDirectory.isDirectory()) {
					throw new IOException(
						"Unable to create cache folder " + parentDirectory);
				}
				if (partialFile.exists() && !partialFile.delete()) {
					throw new IOException(
						"Unable to clear partial file " + partialFile);
				}
				long loaded = 0L;
				int lastProgressPercent = -1;
				byte[] buffer = new byte[16 * 1024];
				try (InputStream input = new BufferedInputStream(
					connection.getInputStream());
					FileOutputStream output
					= new FileOutputStream(partialFile)) {
					int read;
					while ((read = input.read(buffer)) != -1) {
						if (Thread.currentThread().isInterrupted()) {
							throw new IOException("Cache update cancelled");
						}
						loaded += read;
						if (loaded > expectedLength) {
							// contentLength may be absent or forged; the hard
							// per-record budget remains authoritative.
							throw new SecurityException(
								"Cache download exceeded its permitted size.");
						}
						output.write(buffer, 0, read);
						if (contentLength > 0L) {
							// The percent is shown only when the total is known. For example,
							// 524288 of 2097152 bytes gives 25, and a new value is published only
							// when the percent changes.
							int percent = (int) Math.min(100L,
								loaded * 100L / contentLength);
							if (percent != lastProgressPercent) {
								lastProgressPercent = percent;
								publishDownloadProgress(fileName, percent,
									loaded, contentLength, fileIndex,
									totalFiles);
							}
						}
					}
					// A truncated response also ends with EOF, so the
					// advertised length is checked explicitly before promotion.
					if (contentLength >= 0L && loaded != contentLength) {
						throw new IOException(
							"Cache download size mismatch: received "
							+ loaded + " bytes, expected " + contentLength);
					}
					// Make the bytes durable before the rename.
					output.getFD().sync();
				}
				// With no advertised length, the byte count read is used as the total for the
				// final progress report.
				if (contentLength <= 0L) {
					contentLength = loaded;
				}
				publishDownloadProgress(fileName, 100, loaded, contentLength,
					fileIndex, totalFiles);

				// A downloaded file only replaces the live file once its MD5
				// matches the expected checksum.
				if (expectedChecksum != null
					&& !verifyFile(partialFile, expectedChecksum)) {
					String actualChecksum = getMD5Checksum(partialFile);
					throw new IOException("Checksum mismatch downloading "
						+ outfile.getName() + ": expected "
						+ expectedChecksum + ", actual "
						+ actualChecksum);
				}
				if (!replaceFile(partialFile, outfile)) {
					throw new IOException(
						"Unable to atomically replace cache file: " + outfile);
				}
				System.out.println("[CacheUpdater] Downloaded and verified: "
					+ outfile.getName() + " (" + outfile.length()
					+ " bytes)");
				return true;
			} catch (Exception e) {
				// Every exception, including SecurityException from the URL and size checks, is
				// turned into a false return with its details recorded for finishOnUiThread.
				lastFailedUrl = urlStr;
				lastErrorMessage = e.getMessage();
				lastException = e;
				System.err.println("[CacheUpdater] Download failed for: " + urlStr + " -> " + e.getMessage());
				e.printStackTrace();
				publishProgress("Update failed: " + outfile.getName());
				if (partialFile.exists() && !partialFile.delete()) {
					System.out.println("Unable to remove partial download: " + partialFile);
				}
			} finally {
				if (connection != null) connection.disconnect();
			}
			return false;
        }

		private void publishDownloadProgress(String fileName, int percent,
			long loaded, long total, int fileIndex, int totalFiles) {
			// Turns one file's percent into an overall percent: ((index - 1) * 100 + percent) /
			// files. For example, file 2 of 4 at 50% gives (100 + 50) / 4 = 37.
			int files = Math.max(1, totalFiles);
			int index = Math.max(1, Math.min(fileIndex, files));
			int overallPercent = files == 1
				? percent
				: Math.min(100, ((index - 1) * 100 + percent) / files);
			String status = "Downloading " + fileName;
			if (files > 1) {
				status += " (" + index + " of " + files + ")";
			}
			publishProgress(status, String.valueOf(overallPercent),
				formatBytes(loaded), total > 0L
					? formatBytes(total) : "Waiting for size");
		}

		private boolean isTrustedCacheUrl(URL candidate) {
			// A URL passes only when it uses https on the fixed host name, which cacheBaseUrl's
			// host must also equal, with the default or 443 port and no user info. Its path must
			// also start with the base path (with a trailing slash added) and contain neither
			// "/../" nor a backslash.
			try {
				URL trusted = new URL(cacheBaseUrl);
				String trustedPath = trusted.getPath();
				if (!trustedPath.endsWith("/")) trustedPath += "/";
				String candidatePath = candidate.getPath();
				return "https".equalsIgnoreCase(candidate.getProtocol())
					&& "cache.example".equalsIgnoreCase(candidate.getHost())
					&& trusted.getHost().equalsIgnoreCase(candidate.getHost())
					&& (candidate.getPort() == -1 || candidate.getPort() == 443)
					&& candidate.getUserInfo() == null
					&& candidatePath != null
					&& candidatePath.startsWith(trustedPath)
					&& !candidatePath.contains("/../")
					&& !candidatePath.contains("\\");
			} catch (Exception ignored) {
				return false;
			}
		}

		private String formatBytes(long bytes) {
			// 1023 gives "1023 B", 1536 gives "1.5 KB", and 3145728 gives "3.0 MB"; the units are
			// powers of 1024.
			if (bytes < 1024L) return bytes + " B";
			double kib = bytes / 1024.0;
			if (kib < 1024.0) {
				return String.format(Locale.US, "%.1f KB", kib);
			}
			return String.format(Locale.US, "%.1f MB",
				kib / 1024.0);
		}

		public String getMD5Checksum(String fileName) throws Exception {
			// The name is resolved relative to the files directory.
			return getMD5Checksum(new File(getFilesDir(), fileName));
		}

		private String getMD5Checksum(File file) throws Exception {
			return getChecksum(file, "MD5");
		}

		private String getChecksum(File file, String algorithm)
			throws Exception {
			byte[] buffer = new byte[16 * 1024];
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			try (InputStream input = new BufferedInputStream(
				new FileInputStream(file), buffer.length)) {
				for (int read; (read = input.read(buffer)) != -1; ) {
					digest.update(buffer, 0, read);
				}
			}
			byte[] bytes = digest.digest();
			StringBuilder result = new StringBuilder();
			// Adding 0x100 forces three hex digits, and dropping the first leaves two with a
			// leading zero: the byte 0x0a becomes "10a" and then "0a".
			for (byte value : bytes) {
				result.append(Integer.toString((value & 0xff) + 0x100, 16)
					.substring(1));
			}
			return result.toString();
	    }

		boolean verifyFile(String path, String expectedChecksum) {
			// The path is resolved relative to the files directory.
			return verifyFile(new File(getFilesDir(), path), expectedChecksum);
		}

		private boolean verifyFile(File file, String expectedChecksum) {
			// A missing file, a null or empty expected value, or a hashing error all count as a
			// mismatch. The expected value is trimmed and compared without regard to case.
			if (!file.isFile() || expectedChecksum == null
				|| expectedChecksum.length() == 0) {
				return false;
			}
			try {
				return expectedChecksum.trim()
					.equalsIgnoreCase(getMD5Checksum(file));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
