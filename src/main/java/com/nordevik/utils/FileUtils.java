/*
 * Saves downloaded images under a folder named by APP_ROOT_FOLDER in external storage, and checks
 * whether such a file already exists. The last two segments of a URL path give the sub-folder and
 * the file name. saveImageToStorage runs the write: ensureFolder creates both folders only while
 * storage is mounted, storageWritable tests with a probe file, and then the bytes are written,
 * with an ERR_ code as the result. isWithin compares canonical paths, so names containing ".."
 * cannot resolve outside the base folder. Smaller helpers classify URLs as raw files or thumbnails
 * by their text.
 */
package com.nordevik.utils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public final class FileUtils {

	private static final String TAG = "FileUtils";
	private static final boolean DEBUG = false;

	public static final String APP_ROOT_FOLDER = "CarDV";

	// Error Codes
	public static final int ERR_NONE = -1;
	public static final int ERR_UNKONWN = 0;
	public static final int ERR_MOUNT_FAIL = 1;
	public static final int ERR_READONLY = 2;
	public static final int ERR_IO_ERROR = 3;
	public static final int ERR_NO_SPACE = 4;
	public static final int ERR_NOT_FOUND = 5;

	public static String folderNameFromUrl(URL url) {
		return folderNameFromUrl(url.getPath());
	}
	
	public static String folderNameFromUrl(String urlPath)
	{
		String folderName;
		int fileSlash, folderSlash;

		fileSlash = urlPath.lastIndexOf('/');		// slash before the file name
		// Example: "/DCIM/Movie/a.mp4" gives fileSlash 11 and folderSlash 5, so substring(6, 11)
		// is "Movie". A path with no slash makes this substring(0, -1), which throws
		// StringIndexOutOfBoundsException.
		folderSlash = urlPath.lastIndexOf('/',fileSlash-1);	// slash before the folder name
		folderName = urlPath.substring((folderSlash+1),fileSlash);
		return folderName;
	}

	public static String fileNameFromUrl(URL url) {
		return fileNameFromUrl(url.getPath());
	}
	
	public static String fileNameFromUrl(String urlPath) {
		String fileName;
		int slash;
		
		slash = urlPath.lastIndexOf('/');
		// With no slash, slash is -1 and the whole string is returned; a trailing slash gives an
		// empty name.
		fileName = urlPath.substring((slash+1));
		return fileName;
	}	

	public static boolean checkFileExists(URL url) {
		String folder, name;
		String path;
		File file;
		boolean res;

		folder = FileUtils.folderNameFromUrl(url);
		name = FileUtils.fileNameFromUrl(url);
	
		// Rebuilds the same path that saveImageToStorage would write to, so this answers whether
		// that download is already saved.
		path = buildAbsolutePath(folder, name);
		if (path == null) {
			// SD card unavailable
			return false;
		}
		file = new File(path);
		if (!isWithin(new File(Environment.getExternalStorageDirectory(), APP_ROOT_FOLDER), file)) {
			return false;
		}
		res = file.exists();
		return res;
	}

	public static boolean checkFileExists(String path) {
		boolean res;
		File file;
		
		if (path == null) {
			return false;
		}
		file = new File(path);
		res = file.exists();
		return res;
	}

	public static File ensureFolder(String folderName)
	{
		File result = null; 
		File parentFile = null;
		File folder = null;

		// Not mounted leaves result null; null also comes back if either folder cannot be created
		// or the child resolves outside the root.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 1. Attempt Parent Folder (CarDV)
			parentFile = new File(Environment.getExternalStorageDirectory(), APP_ROOT_FOLDER);
			if (!parentFile.exists())
				parentFile.mkdir();
			if(!parentFile.exists()) {
				return null;
			}

			// 2. Attempt Child Folder
			folder = new File(parentFile, folderName);
			if (!isWithin(parentFile, folder)) {
				return null;
			}
			if(!folder.exists())
				folder.mkdir();
			if(!folder.exists())
				result = null;
			else
				result = folder;
		}
		return result;
	}
	
	public static String buildAbsolutePath(String folderName, String Filename) {
		String path = null;
		boolean storageMounted;
		File storageDir;

		storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (storageMounted) {
			storageDir = Environment.getExternalStorageDirectory();
			String fpath = storageDir.getPath();
			// Plain string joining with no canonical check; callers must handle the null returned
			// while storage is unmounted.
			path = fpath+"/"+APP_ROOT_FOLDER+"/"+folderName+"/"+Filename;		// <path>/<folder>/<filename>
		}
		return path;
	}

	public static boolean storageWritable(File outFolder) {
		boolean res = false;

		// The probe file is opened, written, closed and then deleted whether or not the write
		// worked; the result is true only if open, write and close all succeeded.
		File fTest = new File(outFolder,".writable");
		try {
			BufferedOutputStream bosTest = new BufferedOutputStream(new FileOutputStream(fTest));
			try {
				byte[] testByte = new byte[5];
				testByte[0] = 0x74;
				testByte[1] = 0x65;
				testByte[2] = 0x73;
				testByte[3] = 0x74;
				testByte[4] = 0x21;
				bosTest.write(testByte, 0, testByte.length);
			} finally {
				bosTest.close();
			}
			res = true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		fTest.delete();

		return res;
	}

	public static boolean isRawFile(URL url) {
		return isRawFile(url.getPath());
	}

	/**
	 * Decides by URL text alone and never reads the data: true unless the path ends in a raw
	 * suffix or the URL is a thumbnail request.
	 */
	public static boolean isValidJpeg(URL url) {
		boolean res = true;
		if (isRawFile(url.getPath())) // CR2 or NEF raw file
			res = false;
		if (isThumb(url))
			res = false;
		return res;		   
	}

	public static boolean isThumb(URL url) {
		return isThumb(url.toString());
	}

	public static boolean isThumb(String urlToString) {
		boolean res;
		// Matches anywhere in the full URL string, so the query part counts.
		res = urlToString.contains("thumb=1");
		return res;
	}

	public static boolean isRawFile(String FilePath) {
		boolean res;
		// Case-sensitive, so only the upper-case suffixes match; "a.cr2" is not treated as raw.
		res = FilePath.endsWith(".CR2");
		if (!res)
			res = FilePath.endsWith(".NEF");
		return res;
	}

	public static int saveImageToStorage(URL url, byte[] imgBuffer, int dataSize) {
		File ext_folder;
		String folderName;
		String fileName;
		int res;

		// 1. Extract Folder name from URL
		folderName = FileUtils.folderNameFromUrl(url);

		// 2. Extract File name from URL
		fileName = FileUtils.fileNameFromUrl(url);

		// 3. Ensure (Create if unavailable) Folder
		ext_folder = ensureFolder(folderName);
		// The steps must stay in this order, because the probe and the write both need the folder
		// that ensureFolder returns.
		if (ext_folder == null) {
			return ERR_MOUNT_FAIL;
		}

		// 4. Make sure it's Writable
		if (!storageWritable(ext_folder)) {
			return ERR_READONLY;
		}

		// 5. Save to file
		File file = new File(ext_folder, fileName);
		if (!isWithin(ext_folder, file)) {
			return ERR_NOT_FOUND;
		}
		if (file.exists()) {
			// existing file is overwritten
		}
		try {
			BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file));
			try {
				// Writes dataSize bytes from offset 0, so dataSize must not exceed
				// imgBuffer.length; a larger value throws inside the try and is reported as
				// ERR_IO_ERROR.
				bout.write(imgBuffer, 0, dataSize);
			} finally {
				bout.close();
			}
			res = ERR_NONE;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Raised when FileOutputStream cannot open the file; any other failure, including
			// close, gives ERR_IO_ERROR.
			res = ERR_NOT_FOUND;
		} catch (Exception e) {
			e.printStackTrace();
			res = ERR_IO_ERROR;
		}
		return res;
	}

	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Adding the separator stops a sibling such as "/sdcard/CarDV2/a" from counting as
			// inside "/sdcard/CarDV". An IOException from either canonical path gives false.
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	

}
