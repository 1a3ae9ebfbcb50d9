/*
 * Lazily created singleton that saves the login flag to shared preferences.
 */
package com.cytarel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App 全域的登入狀態，寫入 cathayins_b2c_Preference 的 loginStatus。
 */
public class LoginStatus {

	private static LoginStatus instance;

	public static LoginStatus getInstance() {
		if (instance == null) {
			instance = new LoginStatus();
		}
		return instance;
	}

	public void setLoginStatus(Context context, Boolean loginStatus) {
		SharedPreferences preferences = context.getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
		// A null Boolean is stored as false. apply writes in the background, so the new value is
		// visible at once but may reach disk later.
		preferences.edit().putBoolean("loginStatus", Boolean.TRUE.equals(loginStatus)).apply();
	}
}
