/*
 * Level-filtered wrapper over android.util.Log, with a lazily created process-wide instance at
 * level 3. Each method logs only when level is at or below its Log priority: debug 3, info 4, warn
 * 5, error 6. formatTag trims a tag to 20 characters and prefixes WM-.
 */
package unnamed;

import android.util.Log;

public final class WorkLogger {
    public static final Object lock = new Object();
    public static volatile WorkLogger instance;
    public final int level;

    public WorkLogger(int i) {
        this.level = i;
    }

    public static WorkLogger getInstance() {
        WorkLogger current;
        synchronized (lock) {
            // Creating and reading the instance both happen under the lock, so concurrent first
            // calls get the same instance.
            if (instance == null) {
                instance = new WorkLogger(3);
            }
            current = instance;
        }
        return current;
    }

    public static String formatTag(String tag) {
        if (tag.length() >= 20) {
            tag = tag.substring(0, 20);
        }
        return "WM-" + tag;
    }

    public void debug(String tag, String message) {
        if (this.level <= 3) {
            Log.d(tag, message);
        }
    }

    public void error(String tag, String message) {
        if (this.level <= 6) {
            Log.e(tag, message);
        }
    }

    public void errorWithThrowable(String tag, String message, Throwable th) {
        if (this.level <= 6) {
            Log.e(tag, message, th);
        }
    }

    public void info(String tag, String message) {
        if (this.level <= 4) {
            Log.i(tag, message);
        }
    }

    public void warn(String tag, String message) {
        if (this.level <= 5) {
            Log.w(tag, message);
        }
    }
}
