/*
 * Names photo files as base, underscore, slot number and ".jpg"; slot 3 of "ABC-1234" gives
 * "ABC-1234_3.jpg".
 */
package com.cytarel.utils;

public class ImageFileNames {

	/**
	 * The JPEG file name of photo slot slot for base (a plate "P1-P2"), e.g. "ABC-1234_1.jpg".
	 * Thumbnails add "Resize" in front of it.
	 */
	public static String buildImageFileName(int slot, String base) {
		return base + "_" + slot + ".jpg";
	}
}
