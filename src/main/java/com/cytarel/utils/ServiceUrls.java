/*
 * Central source of the app's endpoint addresses and push settings. Each getter appends a fixed
 * path to one of two hosts, so changing a host moves every address built on it.
 */
package com.cytarel.utils;

/**
 * 服務位址與推播設定
 */
public class ServiceUrls {

	/**
	 * Host of the member pages opened in a browser: registration and password.
	 */
	private static final String WEB_HOST = "https://www.insurer.example";

	/**
	 * Host of the database download and the API calls.
	 */
	private static final String API_HOST = "https://w3.insurer.example";

	/**
	 * 離線資料庫下載資料夾（內含 version.txt 與 MOBILE_DB.sqlite），以 "/" 結尾
	 */
	public static String getSqliteDownloadUrl() {
		// Callers append file names directly, for example version.txt, which is why the value ends
		// in "/".
		return API_HOST + "/mobile/sqlite/";
	}

	/**
	 * 會員登入（帳號密碼或 token）
	 */
	public static String getMemberLoginUrl() {
		return API_HOST + "/api/member/login";
	}

	/**
	 * 會員註冊頁
	 */
	public static String getMemberRegisterUrl() {
		return WEB_HOST + "/member/register";
	}

	/**
	 * 變更 / 忘記密碼頁
	 */
	public static String getPasswordPageUrl() {
		return WEB_HOST + "/member/password";
	}

	public static String getCarPolicyQueryUrl() {
		return API_HOST + "/api/car/policy/query";
	}

	public static String getCarClaimQueryUrl() {
		return API_HOST + "/api/car/claim/query";
	}

	/**
	 * 理賠申請資料與照片上傳
	 */
	public static String getCarUploadUrl() {
		return API_HOST + "/api/car/claim/upload";
	}

	/**
	 * 理賠申請前的保單有效性檢查
	 */
	public static String getCarValidityCheckUrl() {
		return API_HOST + "/api/car/policy/validity";
	}

	/**
	 * 推播 sender id
	 */
	public static String getAppNumber() {
		return "000000000000";
	}

	/**
	 * 推播 access key
	 */
	public static String getAccessKey() {
		return "PUSH_ACCESS_KEY_PLACEHOLDER";
	}

	/**
	 * 推播簽章（HmacSHA256）secret
	 */
	public static String getSecretKey() {
		return "PUSH_HMAC_SECRET_PLACEHOLDER";
	}
}
