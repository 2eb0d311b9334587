/*
 * Holds the app-wide state that the activities share, all kept in the "user" SharedPreferences
 * file: API credentials, subscription status, open count and per-game share times. onCreate copies
 * stored credentials into RestClient, so requests made before any session call are already
 * authenticated. openWelreVelSession either reuses those credentials or registers a user first and
 * then calls itself again. Payment, Settings and the tests read and write the same preference keys
 * directly, so key names must stay in step across them.
 */
package com.welrevel.thousandone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.chartboost.sdk.Chartboost;
import com.crashlytics.android.Crashlytics;
import com.welrevel.thousandone.model.RestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The app's state: user preferences, session, subscription, language and analytics
 */
public class Application extends android.app.Application {

    private static final String TAG = "WelreVel";
    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604800000, compared against share ages in
     * isRecentlyShared.
     */
    private static final long WEEK = 604800000;

    @Override
    public void onCreate() {
        super.onCreate();

        // An empty "apiId" means no user has registered yet, and only then are credentials left
        // unset.
        SharedPreferences prefs = getUserPreferences();
        String userId = prefs.getString("apiId", "");
        if (userId.isEmpty() == false) {
            RestClient.setCredentials(userId, prefs.getString("apiPassword", ""));
        }
    }

    /**
     * Every preference in the app lives in this single file named "user"; mode 0 is
     * Context.MODE_PRIVATE.
     */
    public SharedPreferences getUserPreferences() {
        return getSharedPreferences("user", 0);
    }

    /**
     * Sets the locale of the app's resources and configuration
     */
    public void changeUILanguage(String language) {
        // Setting both the JVM default and the resources configuration makes later string lookups
        // and Locale-dependent formatting follow the chosen language; views already inflated keep
        // their old text.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Opens the user's session: registers on first use, then GETs /me with the given handler
     */
    public void openWelreVelSession(final AsyncHttpResponseHandler handler) {
        final SharedPreferences prefs = getUserPreferences();
        String userId = prefs.getString("apiId", "");

        // With stored credentials it goes straight to GET /me, and the handler receives that
        // response whether it succeeds or fails.
        if (userId.isEmpty() == false) {
            RestClient.setCredentials(userId, prefs.getString("apiPassword", ""));
            RestClient.get(this, "/me", handler);
            return;
        }

        // With no user yet it sends POST /users with no body, and the server's reply supplies the
        // id and password.
        RestClient.post(this, "/users", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject user) {
                prefs.edit()
                        .putString("apiId", user.optString("id", ""))
                        .putString("apiPassword", user.optString("password", ""))
                        .apply();
                // The call repeats now that "apiId" is saved, so it takes the stored-credentials
                // branch and the caller's handler gets the /me answer, not the registration one.
                openWelreVelSession(handler);
            }

            @Override
            public void onFailure(Throwable e) {
                // A failed registration goes straight to the caller's handler, and no /me request
                // is made.
                handler.onFailure(e);
            }

        });
    }

    public String getSubscriptionStatus() {
        // A missing status reads as "free", so a fresh install is treated as unpaid.
        return getUserPreferences().getString("subscription", "free");
    }

    public void setSubscriptionStatus(String status) {
        getUserPreferences().edit().putString("subscription", status).apply();
    }

    public void openedApp() {
        // Read-then-write with no locking; each call adds one to the stored count, which starts
        // from 0 when absent.
        getUserPreferences().edit().putInt("openCount", openCount() + 1).apply();
    }

    public int openCount() {
        return getUserPreferences().getInt("openCount", 0);
    }

    /**
     * Whether the game was shared from the Payment screen within the last week
     */
    public boolean isRecentlyShared(String gameId) {
        // A game never shared has a stored time of 0, so the difference is the whole epoch time,
        // far beyond WEEK. Shared a day ago, 86400000 < 604800000 gives true; eight days ago,
        // 691200000 is not below WEEK and gives false.
        return new Date().getTime() - getUserPreferences().getLong("shared_" + gameId, 0) < WEEK;
    }

    public void trackAnalytics(String event) {
        Log.i(TAG, "Analytics: " + event);
    }

    public void trackExceptionAnalytics(Context context, Throwable e) {
        Crashlytics.logException(e);
        // The context is used only for its class name in the log message.
        Log.e(TAG, "Exception in " + context.getClass().getSimpleName(), e);
    }

    public void onCreateChartboost(Activity activity) {
        Chartboost.start(activity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.onCreate(activity);
    }

    /**
     * Releases the drawables of a view and its children
     */
    public void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // Dropping the callback stops the drawable from holding a reference back to the view.
            view.getBackground().setCallback(null);
        }
        // AdapterView subclasses are skipped because their removeAllViews throws
        // UnsupportedOperationException; their item views are reached through
        // unbindGridViewDrawables instead.
        if (view instanceof ViewGroup && (view instanceof AdapterView) == false) {
            // Children are visited before removeAllViews, since the loop reads them by index.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Releases the drawables of a grid's items
     */
    public void unbindGridViewDrawables(GridView gridView) {
        if (gridView != null) {
            // A GridView is an AdapterView, so unbindDrawables alone would not descend into it.
            // This walks only the item views currently attached, and a null grid is ignored.
            for (int i = 0; i < gridView.getChildCount(); i++) {
                unbindDrawables(gridView.getChildAt(i));
            }
        }
    }
}
