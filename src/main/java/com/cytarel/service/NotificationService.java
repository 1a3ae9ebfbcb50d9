/*
 * Recomputes the launcher badge count when started, at most once per calendar day.
 * updateNotificationCount compares the stored update day with today. On a new day it adds the
 * number of saved entries dated fifteen days ahead, counted by countRecentNotifications, to the
 * stored count. It then sets the badge and saves both the count and the day.
 */
package com.cytarel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.cytarel.badge.BadgeUpdater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public class NotificationService extends Service {
  
  @Override
  public IBinder onBind(Intent intent) {
     return null;
  }

  @Override
  public void onCreate() {
  }

  private int countRecentNotifications(String recentDate) {
	  int total = 0;
	  SharedPreferences cathayInsPreference = getSharedPreferences("cathayins_save_ins_Preference", Context.MODE_PRIVATE);
	  Map localCountMap = cathayInsPreference.getAll();
	  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
	  Calendar cal = Calendar.getInstance();
	  // Each key is split on underscores and its third part is parsed as yyyy-MM-dd. A key with
	  // fewer than three parts throws out of this method, and the caller's catch then skips the
	  // whole update.
	  for(Iterator iterator = localCountMap.entrySet().iterator();iterator.hasNext();) {
		  Map.Entry entry = (Map.Entry)iterator.next();
		  String[] keyParts = ((String) entry.getKey()).split("_");
	      try {
	          cal.setTime(dateFormat.parse(keyParts[2]));
	      }
	      catch(ParseException e) {
	          e.printStackTrace();
	      }   
	      // Moving the entry date back 15 days and comparing it with today counts entries dated
	      // exactly fifteen days after today; entries fourteen or sixteen days ahead are not
	      // counted.
	      cal.add(Calendar.DATE, -15);
		  if( recentDate.equals(dateFormat.format(cal.getTime())) ) {
			  total++;
		  }
	  }
	  return total;
  }
  
  private void updateNotificationCount() {
	  try {
		  SharedPreferences globalPreferences = getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
		  String localCount = globalPreferences.getString("LocalNotificationCount", "0");
		  String lastUpdateTime = globalPreferences.getString("LocalNotificationUpdateTime", "");
		  
		  Calendar now = Calendar.getInstance();
		  SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
		  String currentTimeString = sdf.format(now.getTime());
		  // Recount at most once per day
		  if( lastUpdateTime.isEmpty() || !lastUpdateTime.equals(currentTimeString) ) {
			int count = 0;
			if( !"0".equals(localCount)) {
				// The new count adds to the stored one, e.g. a stored "3" with 2 matching entries
				// gives 5. A non-numeric stored value throws here and leaves the badge and
				// preferences unchanged.
				count = Integer.parseInt(localCount) + countRecentNotifications(currentTimeString);
			}
			else {
				count = countRecentNotifications(currentTimeString);
			}
			BadgeUpdater.setBadgeCount(this,count);
			globalPreferences.edit().putString("LocalNotificationCount", String.valueOf(count)).commit();
			// The day is saved only after the count, so a failure before this line lets the next
			// start retry the same day.
			globalPreferences.edit().putString("LocalNotificationUpdateTime", currentTimeString).commit();
		  }
	  }catch(Exception e) {
		  e.printStackTrace();
	  }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
     super.onStart(intent, startId);
     updateNotificationCount();         
     // Not sticky: the count runs once per start command, and the service is not recreated after
     // being killed.
     return START_NOT_STICKY;

  }
}
