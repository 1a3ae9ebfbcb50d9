/*
 * Queues a permission request made for a feature, checks which listed permissions are still
 * missing, and then reports at once, asks the callback to show a rationale, or asks the host for
 * the permissions. startRequest hands the request to the shared PermissionQueue, which calls run
 * when no other task is active. run or handleResult later calls finish() so the next queued task
 * can start. While this request runs, an attached UIComponentPermissionRequest is marked
 * suspended, and it is released once the result or cancellation is handled. Permissions must be
 * added before startRequest, and handleResult must receive the host's permission result.
 */
package app.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class FeaturePermissionRequest extends PermissionTask {
    /**
     * Held as Object and cast to the type that hostType names at each use.
     */
    private Object host;
    private RequestHostType hostType;
    /**
     * Ordered and free of duplicates, built by addPermission; requestPermissionsNow asks for the
     * whole list, not only the denied entries.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    private boolean showRationale;
    private FeatureCallback callback = null;
    /**
     * Set while a rationale is pending; addPermission throws until the next run clears it.
     */
    private boolean waitingForResult;
    /**
     * UI component request that is suspended while this request runs.
     */
    private UIComponentPermissionRequest delegate;

    public interface FeatureCallback {
        void onCanceled(FeaturePermissionRequest request, int code);
        void onResult(FeaturePermissionRequest request, int code, ArrayList<String> grantedList, ArrayList<String> deniedList);
        void onRationaleNeeded(FeaturePermissionRequest request, int code, String[] permissionArray);
    }

    /**
     * Rejects a null activity; a null callback is allowed, and then results are dropped.
     */
    public FeaturePermissionRequest(Activity host, boolean rationaleEnabled, FeatureCallback callback) {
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
     * the order of the denied list.
     */
    private ArrayList<String> filterRationale(ArrayList<String> deniedPermissions) {
        ArrayList<String> resultList = new ArrayList();
        for (String perm : deniedPermissions) {
            switch (hostType) {
                case ACTIVITY:
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.host, perm)) {
                        resultList.add(perm);
                        continue;
                    } else {
                        continue;
                    }
                case V4_FRAGMENT:
                    ((android.support.v4.app.Fragment) this.host).shouldShowRequestPermissionRationale(perm);
                    continue;
                case FRAGMENT:
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ((Fragment) this.host).shouldShowRequestPermissionRationale(perm);
                        continue;
                    } else {
                        continue;
                    }
            }
        }
        return resultList;
    }

    /**
     * Checks each listed permission against the host cast to Context; with [CAMERA, RECORD_AUDIO]
     * and only CAMERA granted, this yields [RECORD_AUDIO].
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

    // Keeps the UI component request suspended while this request is running.
    @Override
    protected void run() {
        if (delegate != null) {
            delegate.setSuspended(true);
        }
        waitingForResult = false;
        // Only the permissions still missing decide the path; a fully granted set finishes the
        // queue without any dialog.
        ArrayList<String> deniedPermissions = getDeniedPermissions();
        if (deniedPermissions.size() == 0) {
            PermissionQueue.getInstance().finish();
            if (delegate != null) {
                delegate.setSuspended(false);
            }
            if (callback != null) {
                // The granted list passed here is the request's own permissions field, not a copy,
                // and the denied list is empty.
                callback.onResult(this, requestCode, permissions, new ArrayList());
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
                    callback.onRationaleNeeded(this, requestCode, filteredList.toArray(new String[filteredList.size()]));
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
     * Throws if no permission was added; otherwise stores the code and queues the request, which
     * runs at once only when the queue is idle.
     */
    public void startRequest(int code) {
        if (permissions.size() == 0) {
            throw new IllegalStateException("It should add critical permission before checking!");
        }
        requestCode = code;
        PermissionQueue.getInstance().enqueue(this);
    }

    /**
     * permissions and grantResults are paired by index, so permissions needs at least
     * grantResults.length entries; the callback gets the requestCode passed here, not the stored
     * field.
     */
    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is reported through onCanceled, not onResult.
        if (grantResults.length == 0) {
            PermissionQueue.getInstance().finish();
            if (delegate != null) {
                delegate.setSuspended(false);
            }
            if (callback != null) {
                callback.onCanceled(this, requestCode);
                return;
            }
            return;
        }
        ArrayList<String> grantedPermissions = new ArrayList();
        ArrayList<String> deniedPermissions = new ArrayList();
        // For example, permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] give
        // granted [CAMERA] and denied [RECORD_AUDIO].
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            } else {
                deniedPermissions.add(permissions[i]);
            }
        }
        // The queue is finished and the delegate released before the callback, so a request
        // started from the callback can run at once if nothing else is queued.
        PermissionQueue.getInstance().finish();
        if (delegate != null) {
            delegate.setSuspended(false);
        }
        if (callback != null) {
            callback.onResult(this, requestCode, grantedPermissions, deniedPermissions);
        }
    }

    /**
     * Stores the UI component request to suspend during run; null detaches it.
     */
    public void setDelegate(UIComponentPermissionRequest request) {
        delegate = request;
    }

    /**
     * Rejects null or empty strings, and any change while a rationale is pending; a permission
     * already in the list is ignored.
     */
    public void addPermission(String permission) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(permission)) {
            throw new IllegalArgumentException("Feature permission string is null");
        } else if (waitingForResult) {
            throw new IllegalStateException("You are checking permission, it should not update.");
        } else if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }
}
