package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report service: nothing is sent from this host; reports
 * go to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.d(TAG, "start " + context.getPackageName());
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "would report", throwable);
    }
}
