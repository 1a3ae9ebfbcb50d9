/*
 * Shows a confirm dialog for a member-only service. Confirming starts LoginActivity with the
 * service's login type; cancel only closes the dialog.
 */
package com.cytarel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.cytarel.login.LoginActivity;

/**
 * 需會員登入的服務：先以對話框說明，確定後進入 LoginActivity，以 int extra "type" 指定登入後開啟的頁面
 * （1 保單查詢、2 理賠申請、3 理賠進度查詢）。
 */
public class ServiceRedirectDialog {

	public enum ServiceCode {
		POLICY_QUERY("保單查詢", 1),
		APP_CLAIMS_APPLICATION("理賠申請", 2),
		CLAIMS_QUERY("理賠查詢", 3),
		/**
		 * Shares login type 3 with CLAIMS_QUERY, so both open the same page after login; only the
		 * dialog title differs.
		 */
		CLAIMS_PROGRESS_QUERY("理賠進度查詢", 3);

		private final String title;
		/**
		 * Sent to LoginActivity as the int extra "type".
		 */
		private final int loginType;

		ServiceCode(String title, int loginType) {
			this.title = title;
			this.loginType = loginType;
		}
	}

	/**
	 * activity and serviceCode are final because the click listener reads them after this method
	 * has returned.
	 */
	public static void showServiceRedirectDialog(final Activity activity, final ServiceCode serviceCode) {
		new AlertDialog.Builder(activity)
				.setTitle(serviceCode.title)
				.setMessage("此服務需登入會員，是否前往登入？")
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, LoginActivity.class);
						intent.putExtra("type", serviceCode.loginType);
						activity.startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
}
