// Stand-in for the support-desk SDK's logger (not served by any registry): writes to the
// Android log.
package logging;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /** The app's own error lines (tag "app"). */
    public static void error(String message) {
        Log.e("app", message);
    }

    public static void debug(String message) {
        Log.d("app", message);
    }
}
