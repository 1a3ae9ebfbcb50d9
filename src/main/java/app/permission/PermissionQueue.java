/*
 * Keeps one shared queue, created on the first getInstance call; every task must call finish()
 * when it is done, or later tasks never start.
 */
package app.permission;

import java.util.ArrayList;
import java.util.List;

// Runs queued permission tasks one at a time; finish() starts the next one.
final class PermissionQueue {
    private static PermissionQueue instance;
    private boolean busy;
    private List<PermissionTask> queue = new ArrayList();

    static PermissionQueue getInstance() {
        if (instance == null) {
            instance = new PermissionQueue();
        }
        return instance;
    }

    private PermissionQueue() {
        busy = false;
    }

    public void enqueue(PermissionTask task) {
        if (!queue.contains(task)) {
            queue.add(task);
        }
        processNext();
    }

    void processNext() {
        if (!busy && queue.size() > 0) {
            busy = true;
            // The task is removed before run, so a run that calls finish() at once starts the next
            // task recursively.
            queue.remove(0).run();
        }
    }

    void finish() {
        busy = false;
        processNext();
    }
}
