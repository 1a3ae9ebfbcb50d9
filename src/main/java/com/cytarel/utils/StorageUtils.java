/*
 * Device and path checks. isRooted looks for test-keys build tags or a su file. isSafePath rejects
 * listed characters and ".." segments, then accepts only a canonical path inside external storage
 * or the app's own folders. isSafeFilePath adds a file-name check on top of isSafePath, and
 * isPathAccessible adds a directory check.
 */
package com.cytarel.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

	/**
	 * 路徑中不允許的字元
	 */
	private static final String BLACKLISTED_CHARACTERS = "\\:*?\"'<>|;&$`%\n\r\t\0";

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
			"/system/bin/.ext/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
			"/su/bin/su", "/system/app/Superuser.apk" };

	/**
	 * 裝置是否已 root：系統以 test-keys 簽署，或存在 su / Superuser
	 */
	public static boolean isRooted() {
		String tags = Build.TAGS;
		// The first match returns at once, and the remaining paths are not probed.
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 路徑不含黑名單字元與 ".."，且位於外部儲存空間或本 App 的資料夾內
	 */
	public static boolean isSafePath(Context context, String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		for (int i = 0; i < path.length(); i++) {
			if (BLACKLISTED_CHARACTERS.indexOf(path.charAt(i)) >= 0) {
				return false;
			}
		}
		// A ".." segment is rejected even when the canonical path would still land inside an
		// allowed root.
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				return false;
			}
		}
		try {
			// getCanonicalPath resolves symbolic links, so a link is judged by its target, not its
			// own location.
			String canonical = new File(path).getCanonicalPath();
			// getExternalFilesDir may return null when storage is unavailable; isInside then
			// answers false for that root.
			return isInside(canonical, Environment.getExternalStorageDirectory())
					|| isInside(canonical, context.getFilesDir())
					|| isInside(canonical, context.getCacheDir())
					|| isInside(canonical, context.getExternalFilesDir(null));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 完整路徑安全，且最後一段正是檔名（檔名不含路徑）
	 */
	public static boolean isSafeFilePath(Context context, String fullPath, String fileName) {
		// For example, ".../photos/a.jpg" with "a.jpg" passes, but ".../photos/xa.jpg" with
		// "a.jpg" fails because it does not end in "/a.jpg".
		return fileName != null && fileName.length() > 0 && fileName.indexOf('/') < 0
				&& isSafePath(context, fullPath) && fullPath.endsWith("/" + fileName);
	}

	/**
	 * 資料夾路徑安全、存在且可讀
	 */
	public static boolean isPathAccessible(Context context, String dirPath) {
		if (!isSafePath(context, dirPath)) {
			return false;
		}
		File dir = new File(dirPath);
		return dir.isDirectory() && dir.canRead();
	}

	private static boolean isInside(String canonicalPath, File root) throws IOException {
		if (root == null) {
			return false;
		}
		String rootPath = root.getCanonicalPath();
		// The separator stops prefix matches on siblings: root /data/app does not contain
		// /data/app2.
		return canonicalPath.equals(rootPath) || canonicalPath.startsWith(rootPath + File.separator);
	}
}
