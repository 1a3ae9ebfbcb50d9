/*
 * Fired by MessageManager.readMessage after each parsed read reply, whether or not a cached
 * message changed.
 */
package tw.renrelin.gcmmodule.msg;

public interface UpdateListener {
    void onUpdated();
}
