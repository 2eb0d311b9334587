package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad service: no ad network is reached on this host and no ad
 * shows; each call logs what it would do.
 */
public class Chartboost {

    private static final String TAG = "Chartboost";

    /**
     * Ignores the signature, whereas the real SDK sends the app id and signature to its ad network
     * to identify the app.
     */
    public static void start(Activity activity, String appId, String appSignature) {
        Log.d(TAG, "start " + appId + " for " + activity.getLocalClassName());
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate " + activity.getLocalClassName());
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity.getLocalClassName());
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getLocalClassName());
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy " + activity.getLocalClassName());
    }

    /** Nothing is on screen, so back is never consumed here. */
    public static boolean onBackPressed() {
        return false;
    }

    public static void showInterstitial(String location) {
        Log.i(TAG, "would show an interstitial at " + location);
    }

    public static void cacheInterstitial(String location) {
        Log.i(TAG, "would cache an interstitial for " + location);
    }
}
