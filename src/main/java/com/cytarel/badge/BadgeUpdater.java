package com.cytarel.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Launcher icon badge: keeps the count in its own preferences and tells launchers that listen for
 * the badge broadcast. A launcher without badges simply ignores it.
 */
public class BadgeUpdater {

	private static final String PREFERENCES = "BadgeUpdater";
	private static final String KEY_COUNT = "badgeCount";

	/**
	 * Never throws: the badge is only a hint, so a failure is logged and otherwise ignored.
	 */
	public static void setBadgeCount(Context context, int count) {
		try {
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_COUNT, count).commit();

			ComponentName launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", count);
			intent.putExtra("badge_count_package_name", launcher.getPackageName());
			intent.putExtra("badge_count_class_name", launcher.getClassName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The count last set, 0 if none yet.
	public static int getBadgeCount(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_COUNT, 0);
	}
}
