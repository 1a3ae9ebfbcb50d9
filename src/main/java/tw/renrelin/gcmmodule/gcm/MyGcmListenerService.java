/*
 * Handles incoming GCM messages by reading push fields from the data bundle and deciding by
 * whether the app is in the foreground. In the foreground it marks the message read through
 * MessageManager, then either starts the configured content-available service or hands the fields
 * to GcmTool's NotificationListener. In the background, showNotification either starts that
 * service or posts a notification whose tap opens the configured activity, the URL itself, or the
 * app's launcher. All configuration comes from GcmTool getters, which fall back to the stored
 * preferences.
 */
package tw.renrelin.gcmmodule.gcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

import com.google.android.gms.gcm.GcmListenerService;

import tw.renrelin.gcmmodule.gson.GsonHelper;
import tw.renrelin.gcmmodule.gson.model.MessageListResponse;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.log.Logger;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.msg.MessageReadCallback;

public class MyGcmListenerService extends GcmListenerService {
    /**
     * A non-blank content-available URL takes priority, and no notification is posted in that
     * case. The URL is passed as the "url" extra to the stored service class. If no service is
     * stored or the class cannot be loaded, the message is dropped.
     */
    private void showNotification(String pushTitle, String pushContent, String pushSound,
                                  String targetUrl, String contentAvailableUrl) {
        if (contentAvailableUrl != null && !"".equals(contentAvailableUrl.trim())) {
            if (GcmTool.getInstance().getContentAvailableService(this) == null) {
                return;
            }

            try {
                Intent serviceIntent = new Intent();
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                serviceIntent.setClass(this, Class.forName(GcmTool.getInstance().getContentAvailableService(this)));
                serviceIntent.putExtra("url", contentAvailableUrl);
                startService(serviceIntent);
            } catch (Exception e) {
                return;
            }
            return;
        }

        Intent intent = new Intent();
        try {
            // With a stored activity, the intent targets it explicitly and carries the "url" extra
            // and fromNotification=true. Without one, the URL becomes the intent data, so the
            // system resolves who opens it.
            if (targetUrl != null && !"".equals(targetUrl)) {
                if (GcmTool.getInstance().getTargetUrlActivity(this) != null) {
                    intent.setClass(this, Class.forName(GcmTool.getInstance().getTargetUrlActivity(this)));
                    intent.putExtra("url", targetUrl);
                    intent.putExtra("fromNotification", true);
                } else {
                    intent.setData(Uri.parse(targetUrl));
                }
            } else {
                // With no target URL, tapping opens the app's own launch intent.
                String packageName = getPackageName();
                intent = this.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
        } catch (Exception e) {
            Logger.getInstance().error("MyGcmListenerService",
                    "MyGcmListenerService " + e.getMessage());
        }

        // With FLAG_ONE_SHOT, this PendingIntent can be sent only once. The request code is the
        // time, like the notification id, so each notification keeps its own intent and URL.
        PendingIntent contentIntent = PendingIntent
                .getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = null;
        if (pushSound == null || "".equals(pushSound.trim()) || GcmTool.getInstance()
                .getSoundPath(this) == null || "".equals(
                GcmTool.getInstance().getSoundPath(this).trim())) {
            soundUri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            soundUri = Uri
                    .parse("file://" + GcmTool.getInstance().getSoundPath(this) + pushSound);
        }

        // The large icon is set only when the saved file decodes to a live bitmap; the small icon
        // is always a system drawable.
        Bitmap notificationIcon = GcmTool.getInstance().getNotificationIcon(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(pushTitle).setContentText(pushContent).setAutoCancel(true)
                .setSound(soundUri)
                .setVibrate(new long[]{200, 200, 200, 200, 200});
        builder.setContentIntent(contentIntent);

        if (notificationIcon != null && !notificationIcon.isRecycled()) {
            builder.setLargeIcon(notificationIcon);
        }

        builder.setSmallIcon(android.R.drawable.stat_notify_chat);
        // BigTextStyle lets long push content expand in full instead of being cut to one line.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(pushContent);
        builder.setStyle(bigStyle);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // 透過通知管理員建立一個通知物件
        mNotifyMgr.notify((int) System.currentTimeMillis(),
                builder.build());
    }


    @Override
    public void onMessageReceived(String from, Bundle data) {
        Logger.getInstance().debug("MyGcmListenerService", "From: " + from);
        String pushTitle = data.getString("push_title");
        String pushContent = data.getString("push_content");
        String pushSound = data.getString("push_sound");
        String contentAvailableUrl = data.getString("content_available");
        String targetUrl = data.getString("target_url");
        String messageId = data.getString("message_id");
        data.getString("is_personal");
        data.getString("personal_title");
        data.getString("personal_content");
        Logger.getInstance().debug("MyGcmListenerService",
                "ID: " + messageId + "Title: " + pushTitle + ", Content: " + pushContent);
        // Only the base activity of the top task is checked: if it belongs to the package stored
        // by register, the app counts as foreground. If no package name was ever stored, or the
        // app has no task, this is false and a notification is always shown.
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                .getRunningTasks(1);
        ComponentName componentInfo = tasks.isEmpty() ? null : tasks.get(0).baseActivity;
        if (componentInfo != null && componentInfo.getPackageName().equals(
                GcmTool.getInstance().getPackageName(this))) {
            Logger.getInstance().debug("MyGcmListenerService", "markMsgAsRead " + messageId);
            // The read report is asynchronous. On REQUEST_SUCCESS, the cached message list is
            // scanned for the first entry with the same messageId. That entry's readDateTime is
            // set to a fixed non-null string and the list is stored back, so the app sees it as
            // read.
            MessageManager.getInstance().readMessage(this, messageId, new MessageReadCallback() {
                @Override
                public void onResult(ResultCode code, String messageId, ReturnCodeResponse response) {
                    Logger.getInstance().debug("MyGcmListenerService", "markMsgAsRead " + messageId + " " + GsonHelper.getInstance().toJson(response));
                    if (code == ResultCode.REQUEST_SUCCESS) {
                        Logger.getInstance().debug("MyGcmListenerService", "markMsgAsRead " + messageId + " REQUEST_SUCCESS");
                        // 從內部server list更新 read status
                        MessageListResponse msgListRsp = MessageManager.getInstance().getMessageList();
                        if (msgListRsp != null && msgListRsp.results != null && messageId != null) {
                            for (int i = 0; i < msgListRsp.results.size(); i++) {
                                if (msgListRsp.results.get(i).messageId != null && msgListRsp.results.get(i).messageId.equals(messageId)) {
                                    msgListRsp.results.get(i).readDateTime = "123";
                                    MessageManager.getInstance().setMessageList(msgListRsp);
                                    return;
                                }
                            }
                        }
                    }
                }
            });
            // In the foreground, a content-available URL follows the same service path as
            // showNotification, and the listener is not called.
            if (contentAvailableUrl != null && !"".equals(contentAvailableUrl.trim())) {
                if (GcmTool.getInstance().getContentAvailableService(this) == null) {
                    return;
                }
                try {
                    Intent serviceIntent = new Intent();
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    serviceIntent.setClass(this, Class.forName(GcmTool.getInstance().getContentAvailableService(this)));
                    serviceIntent.putExtra("url", contentAvailableUrl);
                    startService(serviceIntent);
                } catch (Exception e) {
                    return;
                }
                return;
            } else if (GcmTool.getInstance().getMessageListener() != null) {
                GcmTool.getInstance().getMessageListener()
                        .onNotification(pushTitle, pushContent, contentAvailableUrl, targetUrl, messageId);
                return;
            }
        } else {
            // In the background the push is always handed to showNotification.
            showNotification(pushTitle, pushContent, pushSound, targetUrl, contentAvailableUrl);
        }
    }
}
