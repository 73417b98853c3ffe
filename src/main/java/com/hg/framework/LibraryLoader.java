package com.hg.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Small wrapper for loading native libraries from APK. The libraries are
 * extracted into a local directory of the application and loaded from there.
 */
public class LibraryLoader {
	// #########################################################################
	// # Private Constants
	// #########################################################################

	/** The size of the buffer which is used to extract the library. */
	private static final int BUFFER_SIZE = 0x3f;

	/** The path inside the APK where the library is stored. */
	private static final String LIBRARY_PATH = "lib/";

	// #########################################################################
	// # Private Static Variables
	// #########################################################################

	/**
	 * The singleton variable if the libraries were already unpacked. Only one
	 * call unpacking the library will be allowed.
	 */
	private static boolean unpackedLibraries = false;

	// #########################################################################
	// # Private Static Methods
	// #########################################################################

	/**
	 * Extract a native library from the APK into the local directory.
	 * 
	 * @param context
	 *            The application context.
	 * @param libName
	 *            The name of the library without path, just the name which can
	 *            be used with System.loadLibrary().
	 * @param apkFile
	 *            The APK file that is used to access the library.
	 * @param optional
	 *            If this library can be ignored if it is missing.
	 * @throws IOException
	 *             Thrown on any read/write error.
	 */
	private static void extractLibrary(Context context, String libName,
			ZipFile apkFile, boolean optional) throws IOException {
		// For "main" on ABI "armeabi-v7a" this gives "lib/armeabi-v7a/libmain.so". Only the
		// primary ABI from Build.CPU_ABI is tried.
		String soName = LIBRARY_PATH + Build.CPU_ABI + "/"
				+ System.mapLibraryName(libName);
		ZipEntry soZipEntry = apkFile.getEntry(soName);
		if (soZipEntry == null) {
			// This is only an error if the library is required.
			if (!optional) {
				// Cleanup and throw the exception.
				apkFile.close();
				// The APK is closed before throwing because the caller's catch does not close it.
				// The remaining libraries are then not extracted.
				throw new IOException(libName + " not found in APK");
			}
		} else {
			// getDir recreates the lib directory that extractLibrary(Context) deleted.
			File libFile = getLibraryFile(context, libName);
			Log.i("cocos2d-x", "Extract library file: " + libFile.getAbsolutePath());
			
			try {
				// Just try to create a new file. If this file already exists
				// the creation fails and this is treated as an error.
				if (libFile.createNewFile()) {
					// At this point we have a new empty file. Now we just have
					// to copy the content of the library from the APK into this
					// file.
					InputStream libsInputStream = null;
					FileOutputStream libsFileOutputStream = null;
					try {
						libsInputStream = apkFile.getInputStream(soZipEntry);
						libsFileOutputStream = new FileOutputStream(libFile);

						// Copy the file by reading a block and writing it over.
						int bytesRead;
						byte[] buffer = new byte[BUFFER_SIZE];
						// read returns -1 at the end of the entry, which ends the loop.
						while ((bytesRead = libsInputStream.read(buffer)) > 0) {
							libsFileOutputStream.write(buffer, 0, bytesRead);
						}
					} finally {
						// The nested finally closes the output stream even if closing the input
						// stream throws.
						try {
							if (libsInputStream != null) {
								libsInputStream.close();
							}
						} finally {
							if (libsFileOutputStream != null) {
								libsFileOutputStream.close();
							}
						}
					}

					// Make the file readable and executable for everyone and
					// writable for the owner.
					libFile.setReadable(true, false);
					// The results of these permission calls are ignored.
					libFile.setExecutable(true, false);
					libFile.setWritable(true);
				} else {
					// An existing file counts as a failure. For an optional library it is
					// swallowed below.
					throw new IOException();
				}
			} catch (IOException e) {
				// This is only an error if the library is required.
				if (!optional) {
					// Cleanup and throw the exception.
					apkFile.close();
					// Write failures on a required library are reported with the same message as a
					// missing entry.
					throw new IOException(libName + " not found in APK");
				}
			}
		}
	}

	/**
	 * Extract all needed native libraries from the APK into the local
	 * directory.
	 * 
	 * @param context
	 *            The application context.
	 * @return True if no error occurred.
	 */
	private static boolean extractLibrary(Context context) {
		boolean result = true;
		
		// Delete old files. They might have changed.
		File internalLibDir = context.getDir("lib", Context.MODE_PRIVATE);
		try {
			File[] oldFiles = internalLibDir.listFiles();
			if (oldFiles != null) {
				for (File oldFile : oldFiles) {
					oldFile.delete();
				}
			}
			// The directory is removed so every start extracts fresh copies, and createNewFile
			// does not find stale files.
			internalLibDir.delete();
		} catch (Exception e) {
			Log.e("cocos2d-x", "Failed to remove old libraries, ", e);
		}

		// Extract all libraries from the APK.
		try {
			ApplicationInfo appInfo = context.getApplicationInfo();
			ZipFile apkFile = new ZipFile(new File(appInfo.sourceDir),
					ZipFile.OPEN_READ);
			// Order matters because a required library that fails aborts the rest. Only
			// ImmEmulatorJ may be missing.
			extractLibrary(context, "gnustl_shared", apkFile, false);
			extractLibrary(context, "ImmEmulatorJ", apkFile, true);
			extractLibrary(context, "main", apkFile, false);
			apkFile.close();
		} catch (IOException e) {
			result = false;
			Log.e("cocos2d-x", "Failed to extract native libraries", e);
		}

		// Done.
		return result;
	}

	/**
	 * Retrieve the local library file for the given library.
	 * 
	 * @param context
	 *            The application context.
	 * @param libName
	 *            The name of the library without path, just the name which can
	 *            be used with System.loadLibrary().
	 * @return The library file. It will probably not exist yet.
	 */
	private static File getLibraryFile(Context context, String libName) {
		String libFileName = System.mapLibraryName(libName);
		File internalLibDir = context.getDir("lib", Context.MODE_PRIVATE);
		return new File(internalLibDir, libFileName);
	}

	// #########################################################################
	// # Public Static Mehtods
	// #########################################################################
	
	/**
	 * Extract and load the native libraries from the APK file.
	 * 
	 * @param context
	 *            The application context.
	 * @param libraryName
	 *            The name of the library that is loaded after extraction.
	 * @return True if the libraries were successfully loaded.
	 */
	public static boolean loadLibraries(Context context, String libraryName) {
		boolean librariesLoaded = false;
		
		// Only the first call has to unpack the libraries.
		if (!unpackedLibraries) {
			// The flag is set before extraction, so a failed attempt is never retried. Every later
			// call returns false without loading anything.
			unpackedLibraries = true;

			File internalLibFile = getLibraryFile(context, libraryName);

			// Extract the library from the APK.
			if (!extractLibrary(context)) {
				Log.e("cocos2d-x", "Failed to extract native libraries");
			} else {
				// Load the main library.
				try {
					// Only libraryName is loaded here, by absolute path. It must be one of the
					// extracted names, or this throws UnsatisfiedLinkError.
					System.load(internalLibFile.getAbsolutePath());
					librariesLoaded = true;
				} catch (UnsatisfiedLinkError e) {
					Log.e("cocos2d-x", "Could not load library", e);
				}
			}
		}
		
		return librariesLoaded;
	}
}
