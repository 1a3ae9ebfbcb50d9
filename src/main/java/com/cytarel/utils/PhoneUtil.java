/*
 * Helpers for leaving the app to browse, dial or call, all routed through start, which adds a
 * new-task flag when the context is not an Activity. A separate method checks connectivity.
 */
package com.cytarel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class PhoneUtil {

	/**
	 * 以瀏覽器開啟網址
	 */
	public static void openUrl(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * 開啟撥號畫面並帶入號碼，由使用者按下撥出（不需 CALL_PHONE 權限）
	 */
	public static void dialPhone(Context context, String phoneNumber) {
		// The number is appended directly after "tel:"; for example, "0800123456" becomes
		// tel:0800123456.
		start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	/**
	 * 直接撥出電話，呼叫前須已取得 CALL_PHONE 權限
	 */
	public static void callPhone(Context context, String phoneNumber) {
		start(context, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
	}

	/**
	 * 目前是否有已連線的網路
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null, which also counts as offline.
		return info != null && info.isConnected();
	}

	private static void start(Context context, Intent intent) {
		// 非 Activity 的 Context 須開新 task 才能啟動畫面
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
