/*
 * Runs as a low-priority thread that fetches a published MD5 text sitting next to a zip URL and
 * compares it with the md5 file kept inside the cache directory. Only when they differ does it
 * download the zip, check its digest against the published one, delete the directory's files and
 * unpack the zip into it. The published hash is written last, so a run that fails while reading
 * the zip stream leaves no md5 file and the next run downloads again. Every path that returns from
 * run calls exactly one listener method: failed, skipped or success.
 */
package com.hg.coreframework.moregames;

import com.hg.framework.FrameworkWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Background thread that refreshes the cache directory from a zip when the published MD5 differs
 * from the one stored beside the cache. The listener hears how each run ended.
 */
public class MoregamesCacheUpdater extends Thread {
	private final String url;
	private boolean mEnableDebugLogs;
	private File mCacheDirectory;
	/**
	 * Called from run, so on this thread when the updater is started with start().
	 */
	private IMoregamesCacheUpdaterListener mListener;
	
	public MoregamesCacheUpdater(boolean enableDebugLogs, String url, File cacheDir, IMoregamesCacheUpdaterListener listener) {
		// Minimum priority keeps the download and unpacking from competing with the caller's
		// threads.
		setPriority(Thread.MIN_PRIORITY);
		this.url = url;
		mEnableDebugLogs = enableDebugLogs;
		mCacheDirectory = cacheDir;
		mListener = listener;
	}
	
	/**
	 * Returns the digest as lowercase hex with two zero-padded characters per byte, so bytes 0x0a
	 * and 0xff give "0aff" and a full MD5 gives 32 characters; returns an empty string if MD5 is
	 * unavailable.
	 */
	private String computeMd5(byte[] data) {
		String res = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			StringBuilder builder = new StringBuilder();
			for (byte b : md.digest()) {
				builder.append(String.format("%02x", b));
			}
			res = builder.toString();
		} catch (NoSuchAlgorithmException e) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Compute MD5 Hash failed: " + e.getMessage());
		}
		return res;
	}
	
	/**
	 * Returns the whole response body, or null after logging when connecting or reading throws
	 * IOException; run treats null as a failed update.
	 */
	private byte[] download(String url) {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			InputStream input = urlConnection.getInputStream();
			byte[] data = readFromStream(input);
			input.close();
			return data;
		} catch (IOException e) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Download Failed " + url + ": " + e.getMessage());
			return null;
		} finally {
			// Also closes the stream when the read fails partway.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * Reads the md5 file saved by an earlier successful run and normalises it like the downloaded
	 * hash, lowercase and trimmed, so a trailing newline or uppercase digits still compare equal;
	 * a missing or unreadable file yields an empty string, which does not match the hash just
	 * read.
	 */
	private String getCachedHash() {
		try {
			File file = new File(mCacheDirectory, "md5");
			InputStream input = new FileInputStream(file);
			byte[] hash = readFromStream(input);
			input.close();
			return new String(hash).toLowerCase(Locale.US).trim();
		} catch (IOException e) {
			return "";
		}
	}
	
	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links, so an entry named
	 * "../x" under /cache becomes /x and fails the prefix test. The separator is appended first so
	 * a sibling such as /cache2/x does not count as inside /cache.
	 */
	private boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Copies 1024 bytes at a time until read returns -1 (or 0) and leaves the input open; callers
	 * close it.
	 */
	private byte[] readFromStream(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int len = 0; (len = input.read(buffer)) > 0; ) {
			output.write(buffer, 0, len);
		}
		byte[] data = output.toByteArray();
		output.close();
		return data;
	}

	@Override
	public void run() {
		if (mEnableDebugLogs) {
			FrameworkWrapper.logDebug("MoreGamesBackendRichMoreGames: Start downloading " + url);
		}
		// The hash URL is the zip URL lowercased with ".zip" replaced by ".md5", so
		// ".../games.zip" becomes ".../games.md5".
		byte[] hashBin = download(url.toLowerCase(Locale.US).replace(".zip", ".md5"));
		if (hashBin == null) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Failed to load moregames md5 hash.");
			mListener.onMoregamesCacheUpdateFailed();
			return;
		}
		// Trimmed and lowercased so whitespace or letter case in the published file do not force a
		// needless download.
		String hash = new String(hashBin).toLowerCase(Locale.US).trim();
		if (hash.equals(getCachedHash())) {
			if (mEnableDebugLogs) {
				FrameworkWrapper.logDebug("MoreGamesBackendRichMoreGames: MoreGames hash is up to date.");
			}
			mListener.onMoregamesCacheUpdateSkipped();
			return;
		}
		byte[] zip = download(url);
		if (zip == null) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Failed to load moregames cache.");
			mListener.onMoregamesCacheUpdateFailed();
			return;
		}
		// The zip is checked against the published hash before anything is deleted, so a corrupt
		// or mismatched download leaves the existing cache as it was.
		String zipHash = computeMd5(zip).toLowerCase(Locale.US).trim();
		if (!hash.equals(zipHash)) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Hash failed. Has " + zipHash + ", expected: " + hash);
			mListener.onMoregamesCacheUpdateFailed();
			return;
		}
		// clear directory
		if (mCacheDirectory.exists()) {
			// Deletes the direct children, including the old md5 file, so an update interrupted
			// from here on cannot later look current.
			for (File child : mCacheDirectory.listFiles()) {
				child.delete();
			}
			mCacheDirectory.delete();
		}
		// Recreates the directory along with any missing parents.
		mCacheDirectory.mkdirs();
		// store zip content
		try {
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
			byte[] buffer = new byte[1024];
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				if (!entry.isDirectory()) {
					try {
						File file = new File(mCacheDirectory, entry.getName());
						// An entry that would land outside the cache directory throws into the
						// per-entry catch below, so it is skipped with a warning and unpacking
						// goes on.
						if (!isInsideDirectory(mCacheDirectory, file)) {
							throw new IOException("Entry is outside of the cache directory");
						}
						FileOutputStream output = new FileOutputStream(file);
						// After getNextEntry, reading zis returns only the current entry's bytes
						// and stops at its end.
						for (int len = 0; (len = zis.read(buffer)) > 0; ) {
							output.write(buffer, 0, len);
						}
						output.close();
					} catch (IllegalArgumentException ex) {
						FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Store moregames zip #" + entry.getName() + ": " + ex.getMessage());
					} catch (IOException ex) {
						FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Store moregames zip #" + entry.getName() + ": " + ex.getMessage());
					}
				}
				zis.closeEntry();
			}
		} catch (IOException ex) {
			// Only failures reading the zip stream itself end the run as failed; per-entry write
			// errors above are logged and skipped.
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Store moregames zip: " + ex.getMessage());
			mListener.onMoregamesCacheUpdateFailed();
			return;
		}
		// store hash
		try {
			// Stored last and as the raw published bytes; getCachedHash normalises them the same
			// way on the next run.
			File hashFile = new File(mCacheDirectory, "md5");
			FileOutputStream output = new FileOutputStream(hashFile);
			output.write(hashBin);
			output.close();
		} catch (IOException ex) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Store moregames hash: " + ex.getMessage());
			mListener.onMoregamesCacheUpdateFailed();
			return;
		}
		if (mEnableDebugLogs) {
			FrameworkWrapper.logDebug("MoreGamesBackendRichMoreGames: Stored moregames cache. hash=" + zipHash + ", size=" + zip.length);
		}
		mListener.onMoregamesCacheUpdateSuccess();
	}
}
