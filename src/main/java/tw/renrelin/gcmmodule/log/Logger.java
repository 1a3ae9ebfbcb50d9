/*
 * Gates Android Log output behind one flag. debug and error pass the tag and message to Log.d and
 * Log.e only while isEnabled returns true, and write nothing otherwise. A single shared instance
 * comes from getInstance.
 */
package tw.renrelin.gcmmodule.log;

import android.content.Context;
import android.util.Log;

public class Logger {
    private static Logger instance;

    private boolean enabled = false;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    public void init(Context context, String logName) {

    }

    public void debug(final String tag, final String msg) {
        if (isEnabled()) Log.d(tag, msg);
    }

    public void error(final String tag, final String msg) {
        if (isEnabled()) Log.e(tag, msg);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
