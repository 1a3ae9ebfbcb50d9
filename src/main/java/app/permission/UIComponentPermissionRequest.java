/*
 * Queues a permission request for a UI component, checks which listed permissions are still
 * missing, and then reports at once, asks the callback to show a rationale, or asks the host for
 * the permissions. startRequest hands it to the shared PermissionQueue, which calls run when no
 * other task is active. run or handleResult later calls finish() so the next queued task can
 * start. A FeaturePermissionRequest that holds this request as its delegate suspends it while that
 * request runs, and startRequest refuses to queue while the request is suspended.
 */
package app.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class UIComponentPermissionRequest extends PermissionTask {
    /**
     * Held as Object and cast to the type that hostType names at each use.
     */
    private Object host;
    private RequestHostType hostType;
    /**
     * Ordered and free of duplicates, built by addPermission; the whole list is requested, not
     * only the denied entries.
     */
    private ArrayList<String> permissions = new ArrayList();
    private boolean showRationale;
    /**
     * Changed only through setSuspended by a feature request and read only by startRequest.
     */
    private boolean suspended = false;
    private UIComponentCallback callback = null;
    /**
     * True while a rationale is pending; addPermission throws until the next run resets it.
     */
    private boolean waitingForResult;

    public interface UIComponentCallback {
        void onCanceled(UIComponentPermissionRequest request);
        void onResult(UIComponentPermissionRequest request, ArrayList<String> grantedList, ArrayList<String> deniedList);
        void onRationaleNeeded(UIComponentPermissionRequest request, String[] permissionArray);
    }

    /**
     * Rejects a null activity; a null callback is allowed, and then results are dropped.
     */
    public UIComponentPermissionRequest(Activity host, boolean rationaleEnabled, UIComponentCallback callback) {
        if (host == null) {
            throw new IllegalArgumentException("Activity is null");
        }
        this.callback = callback;
        this.hostType = RequestHostType.ACTIVITY;
        this.host = host;
        this.showRationale = rationaleEnabled;
    }

    /**
     * For an ACTIVITY host, keeps the denied permissions the activity says need a rationale, in
     * denied-list order.
     */
    private ArrayList<String> filterRationale(ArrayList<String> deniedPermissions) {
        ArrayList<String> resultList = new ArrayList();
        for (String perm : deniedPermissions) {
            switch (hostType) {
                case ACTIVITY:
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.host, perm)) {
                        resultList.add(perm);
                        break;
                    } else {
                        break;
                    }
                case V4_FRAGMENT:
                    ((android.support.v4.app.Fragment) this.host).shouldShowRequestPermissionRationale(perm);
                    break;
                case FRAGMENT:
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ((Fragment) this.host).shouldShowRequestPermissionRationale(perm);
                        break;
                    }
                    break;
            }
        }
        return resultList;
    }

    /**
     * Checks each listed permission against the host cast to Context; only the entries not granted
     * are returned, in list order.
     */
    private ArrayList<String> getDeniedPermissions() {
        ArrayList<String> deniedList = new ArrayList();
        for (String permission : permissions) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission((Context) this.host, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }

    /**
     * Asks the host for every listed permission under the given code; below API 23 (M), a FRAGMENT
     * host gets no call.
     */
    public void requestPermissionsNow(int code) {
        switch (hostType) {
            case ACTIVITY:
                ActivityCompat.requestPermissions((Activity) this.host, permissions.toArray(new String[permissions.size()]), code);
                return;
            case V4_FRAGMENT:
                ((android.support.v4.app.Fragment) this.host).requestPermissions(permissions.toArray(new String[permissions.size()]), code);
                return;
            case FRAGMENT:
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    ((Fragment) this.host).requestPermissions(permissions.toArray(new String[permissions.size()]), code);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void run() {
        super.run();
        waitingForResult = false;
        ArrayList<String> deniedPermissions = getDeniedPermissions();
        // When nothing is missing, the queue is finished before the callback, and no dialog is
        // shown.
        if (deniedPermissions.size() == 0) {
            PermissionQueue.getInstance().finish();
            if (callback != null) {
                // The granted list passed here is the request's own permissions field, not a copy,
                // and the denied list is empty.
                callback.onResult(this, permissions, new ArrayList());
                return;
            }
            return;
        }
        // With rationale disabled, or with no permission needing one, control falls through to the
        // direct request below.
        if (showRationale) {
            ArrayList<String> filteredList = filterRationale(deniedPermissions);
            if (filteredList.size() != 0) {
                // The queue is left busy until the callback goes on with requestPermissionsNow,
                // whose result reaches handleResult and its finish() call.
                waitingForResult = true;
                if (callback != null) {
                    callback.onRationaleNeeded(this, filteredList.toArray(new String[filteredList.size()]));
                    return;
                }
                return;
            }
        }
        // Uses the code stored by startRequest; the queue stays busy until handleResult calls
        // finish().
        requestPermissionsNow(requestCode);
    }

    /**
     * Rejects null or empty strings, and any change while a rationale is pending; a permission
     * already in the list is ignored.
     */
    public void addPermission(String permission) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(permission)) {
            throw new IllegalArgumentException("UIComponent permission string is null");
        } else if (waitingForResult) {
            throw new IllegalStateException("You are checking permission, it should not update.");
        } else if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    /**
     * Only sets the flag; a request that is already queued stays in the queue.
     */
    void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * grantResults and permissions are paired by index. An empty array goes to onCanceled. The
     * queue is finished before either callback.
     */
    public void handleResult(String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            PermissionQueue.getInstance().finish();
            if (callback != null) {
                callback.onCanceled(this);
                return;
            }
            return;
        }
        ArrayList<String> grantedPermissions = new ArrayList();
        ArrayList<String> deniedPermissions = new ArrayList();
        // For example, permissions [CAMERA, RECORD_AUDIO] with results [DENIED, GRANTED] give
        // granted [RECORD_AUDIO] and denied [CAMERA].
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            } else {
                deniedPermissions.add(permissions[i]);
            }
        }
        PermissionQueue.getInstance().finish();
        if (callback != null) {
            callback.onResult(this, grantedPermissions, deniedPermissions);
        }
    }

    // Returns false without queueing while a feature request has suspended this one.
    public boolean startRequest(int code) {
        if (suspended) {
            return false;
        }
        // The suspended check comes first, so a suspended request with no permissions returns
        // false instead of throwing.
        if (permissions.size() == 0) {
            throw new IllegalStateException("It should add UIComponent permission before checking!");
        }
        requestCode = code;
        PermissionQueue.getInstance().enqueue(this);
        return true;
    }
}
