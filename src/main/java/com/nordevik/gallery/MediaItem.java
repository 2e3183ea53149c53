/*
 * Describes one media file on the device by folder and file name, with its type set once at
 * construction from the extension. Only ".jpg"/".JPG" count as images and ".mp4"/".MP4" as videos,
 * so a mixed-case extension such as ".Jpg" is MEDIA_TYPE_UNKNOWN. The helpers map a video
 * thumbnail name ending in "_thm" to its full-size name or a file name to its thumbnail name, and
 * report a MIME type.
 */
package com.nordevik.gallery;

public class MediaItem {
	private String mFolder;
	private String mFileName;
	private int mType;
	
	public final static int MEDIA_TYPE_UNKNOWN = 0;
	public final static int MEDIA_TYPE_IMAGE = 1;
	public final static int MEDIA_TYPE_VIDEO = 2;
	
	public MediaItem(String folder, String fileName) {
		mFolder = folder;
		mFileName = fileName;
		
		// A null file name throws here, since endsWith is called on it.
		if (mFileName.endsWith(".JPG") || mFileName.endsWith(".jpg")) {
			mType = MEDIA_TYPE_IMAGE;
		} else if (mFileName.endsWith(".MP4") || mFileName.endsWith(".mp4")) {
			mType = MEDIA_TYPE_VIDEO;
		} else {
			mType = MEDIA_TYPE_UNKNOWN;
		}
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public String getFolderName() {
		return mFolder;
	}
	
	public String getHighResFileName() {
		// For example "CLIP_thm.mp4" becomes "CLIP.mp4"; replace swaps every occurrence, not only
		// the suffix, and "_THM.mp4" is returned unchanged.
		if (mFileName.endsWith("_thm.mp4")) {
			return mFileName.replace("_thm.mp4", ".mp4");
		} else if (mFileName.endsWith("_THM.MP4")) {
			return mFileName.replace("_THM.MP4", ".MP4");
		} else if (mFileName.endsWith("_thm.MP4")) {
			return mFileName.replace("_thm.MP4", ".MP4");
		}
		return mFileName;
	}
	
	/**
	 * Same mapping as getHighResFileName, for a bare file name.
	 */
	public static String getRelativeHighResFileName(String filename) {
		if (filename.endsWith("_thm.mp4")) {
			return filename.replace("_thm.mp4", ".mp4");
		} else if (filename.endsWith("_THM.MP4")) {
			return filename.replace("_THM.MP4", ".MP4");
		} else if (filename.endsWith("_thm.MP4")) {
			return filename.replace("_thm.MP4", ".MP4");
		}
		return filename;
	}
	
	public String getThumbnailName() {
		// For example "IMG1.JPG" becomes "IMG1.THM.JPG" and "CLIP_thm.mp4" becomes "CLIP.thm.jpg".
		if (mFileName.endsWith(".jpg")) {
			return mFileName.replace(".jpg", ".thm.jpg");
		} else if (mFileName.endsWith(".JPG")) {
			return mFileName.replace(".JPG", ".THM.JPG");
		} else if (mFileName.endsWith("_thm.mp4")) {
			return mFileName.replace("_thm.mp4", ".thm.jpg");
		} else if (mFileName.endsWith("_THM.MP4")) {
			return mFileName.replace("_THM.MP4", ".THM.JPG");
		} else if (mFileName.endsWith("_thm.MP4")) {
			return mFileName.replace("_thm.MP4", ".thm.jpg");
		}
		
		// Plain ".mp4" files without "_thm", and unknown types, have no thumbnail name, so callers
		// must handle null.
		return null;
	}
	
	public int getType() {
		return mType;
	}
	

	public String getMime() {
		if (mFileName.endsWith(".jpg") || mFileName.endsWith(".JPG"))
			return "image/jpg";
		else if (mFileName.endsWith(".mp4") || mFileName.endsWith(".MP4"))
			return "video/mp4";
		else
			return "image/jpg";
	}

	/**
	 * Same rules as the instance getMime, for a bare file name.
	 */
	public static String getMime(String filename) {
		if (filename.endsWith(".jpg") || filename.endsWith(".JPG"))
			return "image/jpg";
		else if (filename.endsWith(".mp4") || filename.endsWith(".MP4"))
			return "video/mp4";
		else
			return "image/jpg";
	}
}
