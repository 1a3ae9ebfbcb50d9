/*
 * Base for queued requests: holds the request code and an empty run hook.
 */
package app.permission;

class PermissionTask {
    protected int requestCode;

    protected void run() {
    }
}
