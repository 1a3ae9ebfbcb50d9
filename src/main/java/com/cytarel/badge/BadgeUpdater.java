/*
 * Announces an unread count to the launcher by broadcasting a badge-count intent that names this
 * app's launch activity, so a listening launcher can put the number on the right icon.
 */
package com.cytarel.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Launcher icon badge: tells launchers that listen for the badge broadcast. A launcher without
 * badges simply ignores it.
 */
public class BadgeUpdater {

	public static void setBadgeCount(Context context, int count) {
		// The package and class come from the launch intent's component, which is the activity the
		// launcher icon opens.
		ComponentName launchComponent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", launchComponent.getPackageName());
		intent.putExtra("badge_count_class_name", launchComponent.getClassName());
		context.sendBroadcast(intent);
	}
}
