/*
 * Keeps a hash-verified client module APK in a private directory under the app's files directory
 * and decides which stored copy is active. The decision lives in a properties file holding active,
 * previous, pending and rejected entries. Each entry point reloads that file, changes it and
 * writes it back through a temporary-file replace. Startup first makes sure a verified active
 * module exists, installing the bundled asset if not. It then promotes a newer bundled release,
 * and finally fetches a signed manifest to download, verify and activate a newer release. A newly
 * activated module starts pending until markHealthy confirms it, while markFailed, or a new
 * instance finding another instance's pending token, rolls back to the previous module and records
 * the failed release as rejected; all five package-level entry points are synchronized.
 */
package org.alredor.shell;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.alredor.client.BuildConfig;

final class ModuleStore
{
	private static final String TAG = "AlreDorUpdater";

	/**
	 * downloadBytes throws as soon as the running total of the manifest body passes this 64 KiB
	 * cap.
	 */
	private static final int MAX_MANIFEST_BYTES = 64 * 1024;

	/**
	 * Same cap for the detached signature, at 4 KiB.
	 */
	private static final int MAX_SIGNATURE_BYTES = 4 * 1024;

	/**
	 * Pause between announcing the verified target release and starting the download status.
	 */
	private static final long UPDATE_NOTICE_MILLIS = 650L;

	/**
	 * Applied to every connection made by open(), together with the read timeout below.
	 */
	private static final int CONNECT_TIMEOUT_MS = 12_000;

	private static final int READ_TIMEOUT_MS = 45_000;

	private static final String BOOTSTRAP_APK = "bootstrap-client.apk";

	/**
	 * Must hold a positive release, a positive size and a 64-character hex sha256, or
	 * readBootstrapMetadata throws.
	 */
	private static final String BOOTSTRAP_PROPERTIES = "bootstrap.properties";

	/**
	 * saveState also writes a sibling with a ".tmp" suffix, and cleanObsoleteFiles skips both
	 * names.
	 */
	private static final String STATE_FILE = "state.properties";

	private final Context context;

	private final File root;

	private final File stateFile;

	/**
	 * Random per instance and written to pending.process, so a later instance that finds a
	 * different token knows the pending release never confirmed its start.
	 */
	private final String processToken = UUID.randomUUID().toString();

	ModuleStore(Context context)
	{
		// Holds the application context, so the store does not keep a shorter-lived caller context
		// alive.
		this.context = context.getApplicationContext();
		// ensureRoot checks that this directory's canonical parent is the files directory itself.
		this.root = new File(this.context.getFilesDir(), "verified-client-runtime");
		this.stateFile = new File(this.root, STATE_FILE);
	}

	/**
	 * Returns the module to load, with the steps in this order: local repair, bundled promotion,
	 * then the network check. Once a verified active module exists, a network or verification
	 * failure is turned into a fallback to that module instead of an exception.
	 */
	synchronized ActiveModule ensureReadyAndCheckForUpdate(Progress progress) throws Exception
	{
		ensureRoot();
		Properties state = loadState();
		if (!hasValidActive(state))
		{
			progress.status("Preparing game client", "Installing the bundled recovery client", 5);
			installBootstrap(state);
			state = loadState();
		}

		// Activate a newer bundled client before checking the network.
		if (promoteNewerBootstrap(state, progress))
			state = loadState();

		// With no public key configured, only the local checks above run, and the active module is
		// returned without any download.
		if (BuildConfig.MODULE_PUBLIC_KEY_B64.trim().isEmpty())
		{
			progress.status("Development module ready", "Production signing key is not configured; remote updates are disabled", 80);
			return activeFrom(state);
		}

		Log.i(TAG, "Host shell version: " + BuildConfig.VERSION_CODE);

		try
		{
			progress.status("Checking client release", "Verifying the signed update manifest", 12);
			URL manifestUrl = new URL("https://updates.example/downloads/client/Newest/android-module/manifest.json");
			SignedModuleManifest.requireTrustedUrl(manifestUrl, manifestUrl);
			byte[] manifestBytes = downloadBytes(manifestUrl, MAX_MANIFEST_BYTES);
			byte[] signature = downloadBytes(
				new URL("https://updates.example/downloads/client/Newest/android-module/manifest.json.sig"), MAX_SIGNATURE_BYTES);
			// Any exception from parsing or signature checking reaches the catch below, which
			// keeps a verified active module.
			SignedModuleManifest manifest = SignedModuleManifest.verifyAndParse(
				manifestBytes, signature,
				BuildConfig.MODULE_PUBLIC_KEY_B64,
				manifestUrl, BuildConfig.VERSION_CODE);
			Log.i(TAG, "Signature verification result: PASS. Remote module release: " + manifest.releaseId);

			ActiveModule active = activeFrom(state);
			Log.i(TAG, "Active local module release: " + active.releaseId + " path=" + active.file.getAbsolutePath() + " sha256=" + active.sha256 + " minShellRequired=" + manifest.minimumShellVersion + " hashValid=" + manifest.moduleSha256.equals(active.sha256));
			// Nothing to do only when release, hash and size all match and the stored file still
			// hashes correctly.
			if (manifest.releaseId == active.releaseId
				&& manifest.moduleSha256.equals(active.sha256)
				&& manifest.moduleSize == active.size
				&& hasValidActive(state))
			{
				progress.status("Client is current", "Verified release " + active.releaseId, 85);
				return active;
			}
			// A lower signed release than a verified active one is refused; the exception ends in
			// the fallback, so the active module stays.
			if (manifest.releaseId < active.releaseId && hasValidActive(state))
				throw new SecurityException("Signed manifest attempted a module downgrade");

			// Same release but different hash or size means the local copy is not the signed one.
			// For example, with active release 7 at 1000 bytes and the manifest giving 7 at 1200
			// bytes, the local file is discarded, the previous module or the bundled one takes
			// over, and if that still differs, release 7 is downloaded again below.
			if (manifest.releaseId == active.releaseId
				&& (!manifest.moduleSha256.equals(active.sha256)
					|| manifest.moduleSize != active.size))
			{
				Log.w(TAG, "Local module failed remote hash/size check; deleting only that module and downloading a fresh copy. release=" + active.releaseId);
				progress.status("Repairing saved client", "Replacing an invalid downloaded module", 16);
				discardCorruptActive(state, active);
				state = loadState();
				if (!hasValidActive(state))
				{
					// No verified module is left; reinstall the bundled client.
					installBootstrap(state);
					state = loadState();
				}
				active = activeFrom(state);
				if (manifest.releaseId == active.releaseId
					&& manifest.moduleSha256.equals(active.sha256)
					&& manifest.moduleSize == active.size
					&& hasValidActive(state))
				{
					progress.status("Client is current", "Verified release " + active.releaseId, 85);
					return active;
				}
			}
			// A release that was rolled back after a failed start is not fetched again, even
			// though its signature verified.
			if (manifest.releaseId == rejectedRelease(state))
			{
				Log.w(TAG, "Rejected release ID blocked: " + manifest.releaseId);
				throw new SecurityException("Signed release previously failed its startup health check");
			}

			progress.status("New update available", "Release " + manifest.releaseId, 18);
			// Show the verified target briefly before the download status.
			Thread.sleep(UPDATE_NOTICE_MILLIS);
			progress.status("Downloading client update", "Release " + manifest.releaseId, 20);
			// The leading dot and ".part" suffix let cleanObsoleteFiles remove a staged file left
			// by an interrupted download.
			File staged = new File(root, ".module-" + manifest.releaseId + ".part");
			downloadModule(manifest, staged, progress);
			Log.i(TAG, "Downloaded module release: " + manifest.releaseId + " (" + manifest.moduleSize + " bytes, SHA256: " + manifest.moduleSha256 + ")");
			activate(state, manifest, staged);
			Log.i(TAG, "Active module release switched to: " + manifest.releaseId);

			progress.status("Client update verified", "Release " + manifest.releaseId + " is ready", 90);
			// activate has already saved the new state, so it is read back from disk.
			return activeFrom(loadState());
		}
		catch (Exception ex)
		{
			// Without a verified active module there is nothing to fall back to, so the original
			// error propagates.
			if (!hasValidActive(state)) throw ex;
			// safeFailure gives the user a fixed message, while the log keeps the full exception.
			Log.w(TAG, "Fallback to existing module release. Reason: " + safeFailure(ex), ex);
			progress.status("Using verified saved client", safeFailure(ex), 85);
			return activeFrom(state);
		}
	}

	/**
	 * Called before the module is loaded. If a pending release was claimed by a different instance
	 * token, that start never confirmed, so the store rolls back. The pending release is then
	 * claimed with this instance's token, and the returned module is re-hashed.
	 */
	synchronized ActiveModule prepareForComponent() throws Exception
	{
		ensureRoot();
		Properties state = loadState();
		if (!hasValidActive(state))
		{
			installBootstrap(state);
			state = loadState();
		}
		if (Boolean.parseBoolean(state.getProperty("pending", "false")))
		{
			String startedBy = state.getProperty("pending.process", "");
			// An empty token means no instance has tried the pending release yet, so it is not
			// treated as a failed start.
			if (!startedBy.isEmpty() && !processToken.equals(startedBy))
			{
				rollback(state, "previous process did not confirm startup");
				state = loadState();
			}
			// Claiming the pending release lets a later instance detect that this start was never
			// confirmed.
			if (state.getProperty("pending.process", "").isEmpty())
			{
				state.setProperty("pending.process", processToken);
				saveState(state);
			}
		}
		ActiveModule active = activeFrom(state);
		// Re-hashes the module about to be returned, since a rollback above may have switched it.
		verifyModule(active);
		return active;
	}

	/**
	 * Only the current active release can be confirmed, and confirming it also deletes module
	 * files that are neither active nor previous. Errors are swallowed, so a failed save leaves
	 * the release pending.
	 */
	synchronized void markHealthy(int releaseId)
	{
		try
		{
			Properties state = loadState();
			// A missing active entry reads as -1, which matches no positive release.
			int active = Integer.parseInt(state.getProperty("active.release", "-1"));
			if (active != releaseId)
				return;
			Log.i(TAG, "Startup success: clearing pending for release " + releaseId);
			state.setProperty("pending", "false");
			state.remove("pending.process");
			state.remove("pending.reason");
			saveState(state);
			cleanObsoleteFiles(state);
		}
		catch (Exception ignored)
		{
			/* Health confirmation failures are ignored. */
		}
	}

	/**
	 * Rolls back only when the named release is both active and pending. A release already
	 * confirmed, or one installed from the bundle as known-good, is left in place and only logged.
	 */
	synchronized void markFailed(int releaseId, String reason)
	{
		try
		{
			Properties state = loadState();
			int active = Integer.parseInt(state.getProperty("active.release", "-1"));
			boolean pending = Boolean.parseBoolean(state.getProperty("pending", "false"));
			Log.w(TAG, "Startup failure: release=" + releaseId + " active=" + active + " pending=" + pending + " stage=" + (reason == null ? "" : reason));
			if (active == releaseId && pending)
			{
				Log.w(TAG, "Rolling back to previous known-good module after startup failure");
				rollback(state, reason == null ? "module startup failed" : reason);
				Log.i(TAG, "Rollback success: active release now " + loadState().getProperty("active.release", "-1") + " rejected.release=" + loadState().getProperty("rejected.release", "-1"));
			}
			else
			{
				Log.w(TAG, "Rollback skipped (not pending or release mismatch)");
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Rollback failed", ex);
		}
	}

	/**
	 * Uses the failure's simple class name as the recorded reason, or a fixed text when there is
	 * no failure.
	 */
	synchronized void rollbackAfterLoadFailure(int releaseId, Throwable failure)
	{
		markFailed(releaseId, failure == null
			? "module class loading failed"
			: failure.getClass().getSimpleName());
	}

	/**
	 * Extracts and hash-checks the bundled APK, moves it to client-<release>.apk, then writes a
	 * brand-new state. Previous, rejected and pending entries from the old state are therefore
	 * dropped.
	 */
	private void installBootstrap(Properties state) throws Exception
	{
		AssetManager assets = context.getAssets();
		Properties metadata = readBootstrapMetadata(assets);
		int releaseId = Integer.parseInt(metadata.getProperty("release"));
		long size = Long.parseLong(metadata.getProperty("size"));
		String sha256 = metadata.getProperty("sha256", "").toLowerCase(Locale.US);
		File temporary = extractBootstrap(assets, size, sha256);

		File active = new File(root, "client-" + releaseId + ".apk");
		replace(temporary, active);
		Properties next = new Properties();
		setActive(next, active, releaseId, size, sha256);
		// The bundled release is treated as known-good.
		next.setProperty("pending", "false");
		saveState(next);
	}

	/**
	 * Returns true only after a newer bundled release has been moved, verified and saved as
	 * pending. For example, with active release 5 and a bundled release 6 that is not rejected, 6
	 * is promoted; with a bundled release of 5 or lower, the method returns false at once.
	 */
	private boolean promoteNewerBootstrap(Properties state, Progress progress) throws Exception
	{
		AssetManager assets = context.getAssets();
		Properties metadata = readBootstrapMetadata(assets);
		int releaseId = Integer.parseInt(metadata.getProperty("release"));
		ActiveModule active = activeFrom(state);
		if (releaseId <= active.releaseId || releaseId == rejectedRelease(state))
			return false;

		long size = Long.parseLong(metadata.getProperty("size"));
		String sha256 = metadata.getProperty("sha256", "").toLowerCase(Locale.US);
		progress.status("Preparing game client", "Activating the bundled client update", 8);
		File staged = extractBootstrap(assets, size, sha256);
		File promoted = new File(root, "client-" + releaseId + ".apk");
		replace(staged, promoted);
		verifyModule(new ActiveModule(promoted, releaseId, size, sha256));

		// A pending active module was never confirmed, so the known-good previous module stays.
		boolean unconfirmed = Boolean.parseBoolean(state.getProperty("pending", "false")) && previousFrom(state) != null;
		// If the active release is still pending and a previous one exists, the previous one keeps
		// the fallback slot. Otherwise the old fallback file is deleted and the current active
		// module takes that slot.
		ActiveModule previous = unconfirmed ? previousFrom(state) : active;
		if (!unconfirmed) removePreviousFile(state);
		state.setProperty("previous.file", previous.file.getName());
		state.setProperty("previous.release", Integer.toString(previous.releaseId));
		state.setProperty("previous.size", Long.toString(previous.size));
		state.setProperty("previous.sha256", previous.sha256);
		setActive(state, promoted, releaseId, size, sha256);
		// Starting pending means a failed start of the bundled release can roll back to the
		// previous module.
		state.setProperty("pending", "true");
		state.remove("pending.process");
		state.setProperty("pending.reason", "new bundled release");
		saveState(state);
		return true;
	}

	/**
	 * Missing fields make the parse calls throw NumberFormatException before the range and format
	 * checks run.
	 */
	private Properties readBootstrapMetadata(AssetManager assets) throws Exception
	{
		Properties metadata = new Properties();
		try (InputStream in = assets.open(BOOTSTRAP_PROPERTIES))
		{
			metadata.load(in);
		}
		int releaseId = Integer.parseInt(metadata.getProperty("release"));
		long size = Long.parseLong(metadata.getProperty("size"));
		String sha256 = metadata.getProperty("sha256", "").toLowerCase(Locale.US);
		// The hash is lowercased first, so uppercase hex in the asset is accepted.
		if (releaseId <= 0 || size <= 0 || !sha256.matches("[0-9a-f]{64}"))
			throw new SecurityException("Bundled client metadata is invalid");
		return metadata;
	}

	/**
	 * Copies at most the declared size into a fixed temporary name, syncs it, and then checks both
	 * the exact length and the hash. An asset that is too long fails in copyBounded, and one that
	 * is too short fails the length check, which deletes the file.
	 */
	private File extractBootstrap(AssetManager assets, long size, String sha256) throws Exception
	{
		File temporary = new File(root, ".bootstrap.part");
		try (InputStream in = new BufferedInputStream(assets.open(BOOTSTRAP_APK));
			 FileOutputStream out = openReadOnlyOutput(temporary))
		{
			copyBounded(in, out, size);
			// Syncing before hashing and moving means the state never refers to data that is not
			// yet on disk.
			out.getFD().sync();
		}
		if (temporary.length() != size || !sha256.equals(sha256(temporary)))
		{
			temporary.delete();
			throw new SecurityException("Bundled client failed integrity verification");
		}
		return temporary;
	}

	private static int rejectedRelease(Properties state)
	{
		// A missing or unparsable value reads as -1, which no bundled release can equal, since
		// bundled releases must be positive.
		try { return Integer.parseInt(state.getProperty("rejected.release", "-1")); }
		catch (NumberFormatException ignored) { return -1; }
	}

	/**
	 * Deletes the active file and tries to promote the previous module as confirmed. If there is
	 * no usable previous module, the active entries are removed, so hasValidActive fails and the
	 * caller reinstalls the bundled client.
	 */
	private void discardCorruptActive(Properties state, ActiveModule corrupt) throws Exception
	{
		Log.w(TAG, "moduleDeleted=true path=" + corrupt.file.getAbsolutePath() + " release=" + corrupt.releaseId);
		if (corrupt.file.isFile() && !corrupt.file.delete())
			Log.w(TAG, "Unable to delete invalid module " + corrupt.file.getName());

		ActiveModule previous = previousFrom(state);
		// The path check stops a previous entry that names the same file from being promoted after
		// that file was deleted.
		if (previous != null && !previous.file.equals(corrupt.file))
		{
			try
			{
				verifyModule(previous);
				setActive(state, previous.file, previous.releaseId, previous.size, previous.sha256);
				clearPrevious(state);
				state.setProperty("pending", "false");
				state.remove("pending.process");
				saveState(state);
				return;
			}
			catch (Exception discardPrevious)
			{
				// A previous module that fails verification is deleted and dropped, so it is never
				// tried again.
				if (previous.file.isFile()) previous.file.delete();
				clearPrevious(state);
			}
		}

		// No verified alternative is present; clear the active entry.
		state.remove("active.file");
		state.remove("active.release");
		state.remove("active.size");
		state.remove("active.sha256");
		state.remove("active.minimumShell");
		state.setProperty("pending", "false");
		state.remove("pending.process");
		saveState(state);
	}

	/**
	 * Order matters here. The new file is moved into place and verified before the state changes,
	 * so a failure leaves the state pointing at the old module. The old active module becomes
	 * "previous" for rollback, unless it is still pending, and the new one starts pending.
	 */
	private void activate(Properties state, SignedModuleManifest manifest, File staged) throws Exception
	{
		boolean unconfirmed = Boolean.parseBoolean(state.getProperty("pending", "false")) && previousFrom(state) != null;
		// With previous 3 and active 4 still pending, downloading 5 keeps 3 as previous and
		// cleanObsoleteFiles deletes client-4.apk. If 4 was already confirmed, client-3.apk is
		// deleted and 4 becomes previous.
		ActiveModule previous = unconfirmed ? previousFrom(state) : activeFrom(state);
		File active = new File(root, "client-" + manifest.releaseId + ".apk");
		replace(staged, active);
		verifyModule(new ActiveModule(active, manifest.releaseId, manifest.moduleSize, manifest.moduleSha256));

		// Only one previous module is kept. The older fallback file is deleted before the current
		// active module takes its slot. A pending active module was never confirmed, so the
		// known-good previous module keeps the slot and cleanObsoleteFiles deletes the other.
		if (!unconfirmed) removePreviousFile(state);
		state.setProperty("previous.file", previous.file.getName());
		state.setProperty("previous.release", Integer.toString(previous.releaseId));
		state.setProperty("previous.size", Long.toString(previous.size));
		state.setProperty("previous.sha256", previous.sha256);

		// The six-argument form also stores active.minimumShell when the manifest gives a positive
		// value.
		setActive(state, active, manifest.releaseId, manifest.moduleSize,
			manifest.moduleSha256, manifest.minimumShellVersion);
		state.setProperty("pending", "true");
		state.remove("pending.process");
		state.setProperty("pending.reason", "new release");
		saveState(state);
		Log.i(TAG, "Update pending: active release " + manifest.releaseId + " previous=" + previous.releaseId);
		cleanObsoleteFiles(state);
	}

	/**
	 * Without a previous module, the method only clears pending and records no rejected release.
	 * With one, the previous module is verified first, so a failure throws before anything is
	 * saved. It then becomes active, the failed release is recorded as rejected, and the failed
	 * file is deleted only after the state is saved.
	 */
	private void rollback(Properties state, String reason) throws Exception
	{
		ActiveModule previous = previousFrom(state);
		if (previous == null)
		{
			// No previous module to roll back to; only clear the pending state.
			state.setProperty("pending", "false");
			state.remove("pending.process");
			state.setProperty("pending.reason", "no previous module: " + reason);
			saveState(state);
			return;
		}
		verifyModule(previous);
		ActiveModule failed = activeFrom(state);
		setActive(state, previous.file, previous.releaseId, previous.size, previous.sha256);
		clearPrevious(state);
		state.setProperty("pending", "false");
		state.remove("pending.process");
		state.setProperty("rejected.release", Integer.toString(failed.releaseId));
		state.setProperty("pending.reason", "rolled back: " + reason);
		saveState(state);
		// Guards against deleting the module just made active when both entries name the same
		// file.
		if (!failed.file.equals(previous.file))
			failed.file.delete();
	}

	/**
	 * When the server reports a length, it must equal the signed size, and an unknown length of -1
	 * skips that check. The stream is then bounded by the signed size while progress moves from 20
	 * to 80. For example, 500000 of 1000000 bytes gives 20 + 30 = 50.
	 */
	private void downloadModule(SignedModuleManifest manifest, File output, Progress progress) throws Exception
	{
		HttpURLConnection connection = open(manifest.moduleUrl);
		long contentLength = connection.getContentLengthLong();
		if (contentLength > 0 && contentLength != manifest.moduleSize)
		{
			connection.disconnect();
			throw new SecurityException("Module server size does not match signed manifest");
		}
		long copied = 0;
		try (InputStream in = new BufferedInputStream(connection.getInputStream(), 64 * 1024);
			 FileOutputStream out = openReadOnlyOutput(output))
		{
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) >= 0)
			{
				copied += read;
				if (copied > manifest.moduleSize)
					throw new SecurityException("Module exceeded signed size");
				out.write(buffer, 0, read);
				int percent = 20 + (int) Math.min(60, copied * 60 / manifest.moduleSize);
				progress.status("Downloading client update", copied + " / " + manifest.moduleSize + " bytes", percent);
			}
			out.getFD().sync();
		}
		finally
		{
			connection.disconnect();
		}
		// The exact byte count and the hash must both match before the staged file is kept. A
		// mismatch deletes the file, while a file left by an exception is removed later by
		// openReadOnlyOutput or cleanObsoleteFiles.
		if (copied != manifest.moduleSize || !manifest.moduleSha256.equals(sha256(output)))
		{
			output.delete();
			throw new SecurityException("Downloaded client failed signed SHA-256 verification");
		}
	}

	/**
	 * Buffers the whole body in memory and throws once the total passes maxBytes. With a 4096-byte
	 * cap, reads of 4000 and then 200 bytes reach 4200 and throw before the second chunk is
	 * written.
	 */
	private static byte[] downloadBytes(URL url, int maxBytes) throws Exception
	{
		HttpURLConnection connection = open(url);
		try (InputStream in = new BufferedInputStream(connection.getInputStream());
			 ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			byte[] buffer = new byte[8192];
			int total = 0;
			int read;
			while ((read = in.read(buffer)) >= 0)
			{
				total += read;
				if (total > maxBytes)
					throw new SecurityException("Update control file is too large");
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(URL url) throws Exception
	{
		// Only https URLs without user info are accepted.
		if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null)
			throw new SecurityException("Update URL must be trusted HTTPS");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// With redirects off, a 3xx reply is not followed and fails the status check below as an
		// IOException, which safeFailure reports as the server being unavailable.
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		// Asks for an unencoded body, so the byte counts compare directly with the signed size.
		connection.setRequestProperty("Accept-Encoding", "identity");
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
		{
			connection.disconnect();
			throw new IOException("Update server returned HTTP " + status);
		}
		return connection;
	}

	/**
	 * Any failure, including missing or malformed state entries, counts as having no valid active
	 * module.
	 */
	private boolean hasValidActive(Properties state)
	{
		try
		{
			// verifyModule performs the complete SHA-256 check.
			verifyModule(activeFrom(state));
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private ActiveModule activeFrom(Properties state)
	{
		return moduleFrom(state, "active");
	}

	/**
	 * Returns null when no previous entry exists or when its entries cannot be parsed.
	 */
	private ActiveModule previousFrom(Properties state)
	{
		try
		{
			if (!state.containsKey("previous.file")) return null;
			return moduleFrom(state, "previous");
		}
		catch (Exception ignored) { return null; }
	}

	/**
	 * The filename pattern allows no separators or "..", so a module file can only be a plain name
	 * inside root. Missing numeric entries throw NumberFormatException.
	 */
	private ActiveModule moduleFrom(Properties state, String prefix)
	{
		String fileName = state.getProperty(prefix + ".file", "");
		if (!fileName.matches("client-[0-9]+\\.apk"))
			throw new IllegalStateException("Unsafe module filename");
		File file = new File(root, fileName);
		return new ActiveModule(file,
			Integer.parseInt(state.getProperty(prefix + ".release")),
			Long.parseLong(state.getProperty(prefix + ".size")),
			state.getProperty(prefix + ".sha256", "").toLowerCase(Locale.US));
	}

	/**
	 * Every call hashes the whole file. The canonical parent check rejects a symbolic link that
	 * resolves outside root, and a passing file is left read-only.
	 */
	private void verifyModule(ActiveModule module) throws Exception
	{
		File canonicalRoot = root.getCanonicalFile();
		File file = module.file.getCanonicalFile();
		if (!file.getParentFile().equals(canonicalRoot) || !file.isFile()
			|| file.length() != module.size || !module.sha256.matches("[0-9a-f]{64}")
			|| !module.sha256.equals(sha256(file)))
		{
			throw new SecurityException("Active client module integrity check failed");
		}
		// An already read-only file passes without a change.
		if (file.canWrite() && !file.setReadOnly())
			throw new SecurityException("Verified client module could not be made read-only");
	}

	/**
	 * A missing state file yields empty properties, so activeFrom throws and hasValidActive
	 * reports false.
	 */
	private Properties loadState() throws IOException
	{
		Properties state = new Properties();
		if (!stateFile.isFile())
			return state;
		try (FileInputStream in = new FileInputStream(stateFile))
		{
			state.load(in);
		}
		return state;
	}

	/**
	 * Writes and syncs the temporary file, then replaces the real one, atomically where the file
	 * system allows it.
	 */
	private void saveState(Properties state) throws IOException
	{
		ensureRoot();
		File temporary = new File(root, STATE_FILE + ".tmp");
		try (FileOutputStream out = new FileOutputStream(temporary))
		{
			state.store(out, "AlreDor verified client runtime state");
			out.getFD().sync();
		}
		replace(temporary, stateFile);
	}

	private void ensureRoot() throws IOException
	{
		// A failed mkdirs is tolerated when the directory exists anyway, for example if it was
		// created concurrently.
		if (!root.exists() && !root.mkdirs() && !root.isDirectory())
			throw new IOException("Unable to create internal module directory");
		if (!root.getCanonicalFile().getParentFile().equals(context.getFilesDir().getCanonicalFile()))
			throw new SecurityException("Unsafe module directory");
	}

	private static void setActive(Properties state, File file, int release, long size, String sha256)
	{
		state.setProperty("active.file", file.getName());
		state.setProperty("active.release", Integer.toString(release));
		state.setProperty("active.size", Long.toString(size));
		state.setProperty("active.sha256", sha256);
	}

	private static void setActive(Properties state, File file, int release, long size,
		String sha256, int minimumShellVersion)
	{
		setActive(state, file, release, size, sha256);
		if (minimumShellVersion > 0)
			state.setProperty("active.minimumShell", Integer.toString(minimumShellVersion));
	}

	/**
	 * Deletes the previous module's file, if its entries parse, and always clears the entries.
	 */
	private void removePreviousFile(Properties state)
	{
		ActiveModule previous = previousFrom(state);
		if (previous != null)
			previous.file.delete();
		clearPrevious(state);
	}

	private static void clearPrevious(Properties state)
	{
		state.remove("previous.file");
		state.remove("previous.release");
		state.remove("previous.size");
		state.remove("previous.sha256");
	}

	/**
	 * Falls back to a plain replacing move when an atomic move is not supported.
	 */
	private static void replace(File source, File target) throws IOException
	{
		try
		{
			Files.move(source.toPath(), target.toPath(),
				StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AtomicMoveNotSupportedException ex)
		{
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Any stale file is deleted before opening. Marking the file read-only after opening still
	 * allows writes through the descriptor that is already open.
	 */
	private static FileOutputStream openReadOnlyOutput(File file) throws IOException
	{
		if (file.exists() && !file.delete())
			throw new IOException("Unable to remove an incomplete client download");
		FileOutputStream output = new FileOutputStream(file);
		if (!file.setReadOnly())
		{
			try { output.close(); } finally { file.delete(); }
			throw new IOException("Unable to protect downloaded client code");
		}
		return output;
	}

	/**
	 * Only guards against too many bytes; callers check the final length for short input.
	 */
	private static void copyBounded(InputStream in, FileOutputStream out, long maxBytes) throws IOException
	{
		byte[] buffer = new byte[64 * 1024];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) >= 0)
		{
			total += read;
			if (total > maxBytes)
				throw new IOException("Bundled module exceeded declared size");
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Produces 64 lowercase hex characters, the same form in which hashes are stored and compared.
	 */
	private static String sha256(File file) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = new BufferedInputStream(new FileInputStream(file), 64 * 1024))
		{
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) >= 0)
				digest.update(buffer, 0, read);
		}
		StringBuilder result = new StringBuilder(64);
		for (byte b : digest.digest())
			result.append(String.format(Locale.US, "%02x", b & 0xff));
		return result.toString();
	}

	/**
	 * Keeps exception details out of the user-visible status, distinguishing only rejected updates
	 * from other failures.
	 */
	private static String safeFailure(Exception ex)
	{
		if (ex instanceof SecurityException)
			return "Rejected an untrusted update; saved release remains active";
		return "Update server unavailable; saved release remains active";
	}

	/**
	 * Percent values passed by this class range from 5 to 90.
	 */
	interface Progress
	{
		void status(String title, String detail, int percent);
	}

	/**
	 * Deletes every staged, temporary or client-<n>.apk file except the active file, the previous
	 * file and the two state files. For example, with client-5.apk active and client-4.apk
	 * previous, client-3.apk and .module-6.part are removed. Errors are only logged.
	 */
	private void cleanObsoleteFiles(Properties state)
	{
		try
		{
			File[] files = root.listFiles();
			if (files != null)
			{
				String activeFile = state.getProperty("active.file", "");
				String previousFile = state.getProperty("previous.file", "");
				int activeRelease = Integer.parseInt(state.getProperty("active.release", "-1"));
				for (File f : files)
				{
					String name = f.getName();
					if (!name.equals(STATE_FILE) && !name.equals(STATE_FILE + ".tmp"))
					{
						if (!name.equals(activeFile) && !name.equals(previousFile))
						{
							if (name.startsWith(".module-") || name.startsWith(".bootstrap") || name.endsWith(".part") || name.endsWith(".tmp") || name.matches("client-[0-9]+\\.apk"))
							{
								boolean success = f.delete();
								Log.i(TAG, "Cleaned up obsolete dynamic module artifact: " + name + " (activeRelease=" + activeRelease + ", success=" + success + ")");
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.w(TAG, "Error cleaning obsolete module files: " + ex.getMessage());
		}
	}

	/**
	 * Describes a module file together with its expected release, size and lowercase SHA-256; it
	 * is used for both the active and the previous entries.
	 */
	static final class ActiveModule
	{
		final File file;
		final int releaseId;
		final long size;
		final String sha256;

		ActiveModule(File file, int releaseId, long size, String sha256)
		{
			this.file = file;
			this.releaseId = releaseId;
			this.size = size;
			this.sha256 = sha256;
		}
	}
}
