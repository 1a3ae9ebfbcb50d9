/*
 * Started service that, while active, polls every second on a Handler to check whether this app's
 * package owns the topmost task. When the app comes back to the front after a poll saw another
 * package on top, it re-sends a form post of the user id and a timestamp, with a header added by
 * GcmTool. A successful reply is parsed into a message list, stored in MessageManager, and the
 * update listener is told. The static registering flag keeps registerDevice from starting a second
 * post while one is pending. When no running task has a base activity from this package, the
 * service marks itself inactive and stops.
 */
package tw.renrelin.gcmmodule.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

import tw.renrelin.gcmmodule.api.ApiUrls;
import tw.renrelin.gcmmodule.http.FormData;
import tw.renrelin.gcmmodule.http.HttpCallback;
import tw.renrelin.gcmmodule.http.HttpRequest;
import tw.renrelin.gcmmodule.gson.GsonHelper;
import tw.renrelin.gcmmodule.gson.model.MessageListResponse;
import tw.renrelin.gcmmodule.log.Logger;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.gcm.ResultCode;

public class ForegroundService extends Service {

    private final String tag = "ForegroundService";
    /**
     * Shared by all instances; it is set while a post is pending and cleared by either callback, a
     * send exception or onDestroy.
     */
    private static boolean registering = false;
    /**
     * Records that the last poll saw another package on top, so the next poll that finds this app
     * in front registers once.
     */
    private static boolean wasBackground = false;

    /**
     * Once false, replies are dropped and the next poll returns without reposting, ending the
     * loop.
     */
    private boolean active = false;
    /**
     * Both callbacks clear registering before the active check, so later registrations are not
     * blocked after the service stops.
     */
    private HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onFailure(Throwable error) {
            registering = false;
            if (!active) return;
        }

        @Override
        public void onSuccess(byte[] binaryData) {
            registering = false;
            if (!active) return;
            try {
                // The body is decoded as UTF-8 JSON; a null parse result leaves the stored list
                // unchanged and notifies no one.
                String strResult = new String(binaryData, "UTF-8");
                MessageListResponse messageListResponse = (MessageListResponse) GsonHelper.getInstance().fromJson(strResult, MessageListResponse.class);
                if (messageListResponse == null) return;
                MessageManager.getInstance().setMessageList(messageListResponse);
                notifyMessageListener();

            } catch (Exception e) {
            }
        }
    };


    public ForegroundService() {
    }

    private Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            if (!active)return;

            try {
                ActivityManager am = (ActivityManager) ForegroundService.this.getSystemService(Context.ACTIVITY_SERVICE);
                // Only the topmost task is needed to tell whether the app is in front. No task or no
                // top activity counts as another package on top.
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                ComponentName topActivity = tasks.isEmpty() ? null : tasks.get(0).topActivity;

                //foreground
                String topPackage = topActivity == null ? null : topActivity.getPackageName();
                // Prefix match, so any top package whose name begins with this app's package name
                // counts as foreground.
                if (topPackage != null && topPackage.startsWith(GcmTool.getInstance().getPackageName(ForegroundService.this))) {
                    // Only a background-to-foreground change registers: polls seeing other, other,
                    // this app give one registration, on the third poll.
                    if (wasBackground) registerDevice();
                    wasBackground = false;
                } else {
                    Logger.getInstance().debug(tag, "ForegroundService not foreground " + topPackage);
                    wasBackground = true;
                }

                // Separate from the top check: the app may be behind another package yet still own
                // a task, and polling then continues.
                if (!isAppInForeground()) {
                    //stop
                    Logger.getInstance().debug(tag, "app destroy");
                    active = false;
                    stopSelf();
                    return;
                }
                Handler mHandler = new Handler();
                mHandler.removeCallbacks(monitorTask);
                mHandler.postDelayed(monitorTask, 1 * 1000);
            } catch (Exception e) {
            }
        }
    };


    private void registerDevice() {
        // The flag is set before the request is built, so any call made during setup also returns
        // early.
        if (registering) return;
        registering = true;
        try {
            HttpRequest request = new HttpRequest();
            FormData formData = new FormData();
            formData.put("userID", GcmTool.getInstance().getUserId(this));
            formData.put("timestamp", "" + System.currentTimeMillis());
            String body = formData.toString();
            // The encoded form body goes to addAuthHeader, and the request it returns is the one
            // sent.
            request = GcmTool.getInstance().addAuthHeader(this, request, body);
            request.send(this, ApiUrls.getInstance().getContentAvailableService(this), formData, requestCallback);
        } catch (Exception e) {
            // Cleared here so a failed setup does not block the next registration.
            registering = false;
        }
    }

    /**
     * Whether any running task has its base activity in this app's package.
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) ForegroundService.this.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskListInfo = am.getRunningTasks(2147483646);
        for (int i = 0; i < taskListInfo.size(); i++) {
            if (taskListInfo.get(i).baseActivity.getPackageName().startsWith(GcmTool.getInstance().getPackageName(this))) {
                return true;
            }
            // On the last index with no match the loop returns false; an empty list skips the loop
            // and also yields false.
            if (i == taskListInfo.size() - 1)
                return false;
        }
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.getInstance().debug(tag, "app destroy");
        // Resets shared state so pending replies are ignored and a later start can register again.
        GcmTool.getInstance().setStatus(ResultCode.NOT_INITIAL);
        active = false;
        registering = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent throws here and reaches the catch, which stops the service.
            boolean bye = intent.getBooleanExtra("bye", false);
            if (bye) {
                // Stops this instance and sends a new start request without the bye extra, so that
                // call takes the other branch.
                stopSelf();
                Intent foreService = new Intent();
                foreService.setClass(ForegroundService.this, ForegroundService.class);
                ForegroundService.this.startService(foreService);
            } else {
                active = true;
                // Cleared so the first poll does not re-register right after the registration
                // below.
                wasBackground = false;
                registerDevice();

                Handler mHandler = new Handler();
                mHandler.removeCallbacks(monitorTask);
                mHandler.postDelayed(monitorTask, 1 * 1000);
            }
        } catch (Exception e) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void notifyMessageListener() {
        // Without an update listener, the new list is only stored.
        if (MessageManager.getInstance().getUpdateListener() != null) {
            MessageManager.getInstance().getUpdateListener().onUpdated();
        }

    }

}
