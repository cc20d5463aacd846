package app.util;

import android.util.Log;

/**
 * Stand-in for the ErrorReporter of the MSA-style device-id SDK, which no registry here serves:
 * the suppliers hand it what they caught; here it goes to the log.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void report(Throwable e) {
        Log.w(TAG, String.valueOf(e), e);
    }
}
