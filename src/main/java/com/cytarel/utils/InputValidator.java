/*
 * Format checks on user input that match the whole string against a regex; both return false for
 * null.
 */
package com.cytarel.utils;

import java.util.regex.Pattern;

public class InputValidator {

	/**
	 * 身分證：英文字母 + 1/2 + 8 碼數字；居留證：英文字母 + A~D（舊式）或 8/9（新式）+ 8 碼數字。
	 * 第一碼字母大小寫皆可（登入畫面先檢查再轉大寫）。
	 */
	private static final Pattern NATIONAL_ID = Pattern.compile("[A-Za-z][12A-D89][0-9]{8}");

	/**
	 * The + needs at least one character, so an empty string fails.
	 */
	private static final Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]+");

	public static boolean isNationalIdFormat(String id) {
		return id != null && NATIONAL_ID.matcher(id).matches();
	}

	/**
	 * 只含英文字母與數字（至少一字元）
	 */
	public static boolean isAlphanumeric(String text) {
		return text != null && ALPHANUMERIC.matcher(text).matches();
	}
}
