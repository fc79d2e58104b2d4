package info.selmeno.app.util;

import android.util.Log;

/**
 * Debug messages of the app, written to android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "Radio";

    public void d(String message) {
        Log.d(TAG, message);
    }
}
