/*
 * Shows a grid of games for the category picked in a left navigation drawer and routes a tapped
 * game to either a payment screen or the player. On each resume it reapplies the stored UI
 * language, registers for push messages, and opens a backend session that loads games into
 * gameList for the grid. The billing helper's setup callback and every session success refresh the
 * stored subscription status, which then drives the routing and tile dimming. The initializing,
 * loaded and currentlyLoaded fields carry state between the session callback and the loaders. The
 * start, stop, back and destroy lifecycle events also drive interstitial ads and cleanup.
 */
package com.welrevel.thousandone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.chartboost.sdk.Chartboost;
import com.welrevel.thousandone.custom.CustomActivity;
import com.welrevel.thousandone.model.Category;
import com.welrevel.thousandone.model.Game;
import com.welrevel.thousandone.model.RestClient;
import com.welrevel.thousandone.ui.LeftNavAdapter;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the billing setup result through onIabSetupFinished, because startSetup in onCreate is
 * given this activity as its listener.
 */
public class MainActivity extends CustomActivity implements
        IabHelper.OnIabSetupFinishedListener{

	private static final String TAG = "WelreVel";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private LeftNavAdapter adapter;
    private Application app;
    private ArrayList<Category> categories = new ArrayList<Category>();
    /**
     * Used only in setupLeftNavDrawer, where currentPosition - 1 indexes categories; the starting
     * value 1 picks index 0, the "home" entry.
     */
    private int currentPosition = 1;
    private IabHelper billingHelper;
    private boolean paidRecently = false;
    /**
     * Set by initializeGames and cleared by every session callback, so a resume while the session
     * request is still pending does not rebind the grid or start a second session.
     */
    private boolean initializing = false;
    /**
     * Last category id passed to getPathById; loadGames() with no argument reloads it, starting
     * from "home".
     */
    private String currentlyLoaded = "home";
    private boolean adShown = false;
    /**
     * Set once an apiId exists when loadSessionAndGames runs and never cleared, so from then on
     * the session callback leaves loading to that early branch.
     */
    private boolean loaded = false;
    /**
     * Stays false until billing setup succeeds, which keeps updateSubscriptionStatus from querying
     * an unready helper.
     */
    private boolean iabSetup = false;
    // Push
    private GoogleCloudMessaging gcm;
    /**
     * Passed to gcm.register in registerInBackground.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private String regid;
    /**
     * Stored beside the push ID so that getRegistrationId can discard an ID saved by another
     * version code.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "pushRegId";
    private Context context;

    private GridView list;
    private ProgressDialog progress;

    private GameGridAdapter gridAdapter;
    /**
     * Each load replaces this list rather than mutating it; the grid adapter and the grid click
     * handler both index into it by position.
     */
    private ArrayList<Game> gameList = new ArrayList<Game>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started first, so crashes later in onCreate are also reported.
        Crashlytics.start(this);
        
        // Initialize object
        app = (Application) getApplication();

        // Apply the chosen UI language
        SharedPreferences prefs = app.getUserPreferences();
        // An empty value means no language was chosen, and the device locale is kept.
        final String language = prefs.getString("language", "");
        if (language.isEmpty() == false) {
            app.changeUILanguage(language);
        }

        // The language is applied before the layout is inflated, so the views built here come
        // after that change.
        setContentView(R.layout.activity_main);
        context = getApplicationContext();

        app.onCreateChartboost(this);

        // Initialize IAB
        billingHelper = new IabHelper(this, 
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup is asynchronous; onIabSetupFinished gets the result later and only then are
        // purchases queried.
        billingHelper.startSetup(this);

        // Created before the first onResume, where initializeGames attaches it to the grid.
        gridAdapter = new GameGridAdapter();
        
        setupContainer();
        setupDrawer();
    }

    @Override
	public void onResume() {
        super.onResume();

        // Reapplied on every resume so a language changed on another screen takes effect when this
        // one returns.
        SharedPreferences prefs = app.getUserPreferences();
		final String language = prefs.getString("language", "");
		if (language.isEmpty() == false) {
		    app.changeUILanguage(language);
		}

		// Push registration
		try {
     	   if (checkPlayServices()) {
     	        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
     	        // An empty ID means nothing is stored or it was saved under another app version
     	        // code, and either case leads to a fresh registration.
     	        regid = getRegistrationId(context);

     	        if (regid.isEmpty()) {
     	            Log.d(TAG, "Registering Google Play registration token for Google Cloud messaging");
     	            registerInBackground();
     	        } else {
     	           // A stored ID is posted to the backend again on every resume, which also covers
     	           // a user ID that only became available after registration.
     	           sendRegistrationIdToBackend();
     	        }
     	    } else {
     	        app.trackAnalytics("Google Play Services not installed");
     	    }
		} catch (Exception e) {
			app.trackExceptionAnalytics(this, e);
		}

        // Runs at most once per session request because of the initializing guard.
        initializeGames();
    }
    
    /**
     * Queries owned purchases synchronously on the caller's thread and maps the monthly
     * subscription to "paid", or its absence to "free". Any error during the query also yields
     * "free", so a failed lookup never grants paid access.
     */
    public void updateSubscriptionStatus() {
        if (iabSetup) {
            try {
                if (billingHelper != null) {
                    Inventory inv = billingHelper.queryInventory(true, null);
                    Purchase purchase = inv.getPurchase("com.welrevel.thousandone.subscription.monthly");
                    if (purchase != null) {
                        Log.i(TAG, "Purchase exists!");
                        app.setSubscriptionStatus("paid");
                    } else {
                        Log.i(TAG, "No purchase found!");
                        app.setSubscriptionStatus("free");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Purchase cannot be retrieved", e);
                app.trackExceptionAnalytics(this, e);
                app.setSubscriptionStatus("free");
            }
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // A failed setup leaves iabSetup false, and the status stays at whatever the application
        // already holds.
        if (result.isSuccess()) {
            iabSetup = true;
            updateSubscriptionStatus();
        }
    }

    /**
     * Open session request
     */
    private void loadSessionAndGames() {
        // A null category makes the loader fall back to currentlyLoaded.
        loadSessionAndGames(null);
    }

    /**
     * Open session request
     */
    private void loadSessionAndGames(final String category) {

        // Loads games at once when a user ID is already stored, then opens the session anyway;
        // without a stored ID, the load waits for the session success callback.
        SharedPreferences prefs = app.getUserPreferences();
        String userId = prefs.getString("apiId", "");

        if (userId.isEmpty() == false) {
            loaded = true;
            if (category != null)
                loadGames(category);
            else
                loadGames();
        }

        // On success the subscription status is refreshed before the fallback load, so tiles drawn
        // from that load use the updated status.
        app.openWelreVelSession(new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
            	initializing = false;
            	updateSubscriptionStatus();
                if (loaded == false) {
                    if (category != null)
                        loadGames(category);
                    else
                        loadGames();
                }
            }

            @Override
            public void onFailure(Throwable e) {
            	initializing = false;
                // The dialog may be up from the early load, so failures dismiss it as well.
                hideProgress();
                Log.e(TAG, "Failure opening session 1", e);
                Toast.makeText(MainActivity.this, R.string.error_loading_game_list, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable e, JSONArray r) {
            	initializing = false;
                hideProgress();
                Log.e(TAG, "Failure opening session 2: " + r.toString(), e);
                Toast.makeText(MainActivity.this, R.string.error_loading_game_list, Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public void onPause() {
        // The dialog is dismissed here so it does not remain attached to a window that is going to
        // the background.
        super.onPause();
        hideProgress();
    }

    private void loadGames() {
        loadGames(currentlyLoaded);
    }
    
	protected void showProgress() {
        if (isFinishing() == false) {
            // A new dialog is built on each call, and the field keeps only the latest; a finishing
            // activity shows none because its window is closing.
            progress = new ProgressDialog(this);
            progress.setTitle(R.string.progress_games);
            progress.setMessage(getString(R.string.progress_games_text));
            progress.show();
        }
    }
    
	protected void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // The reference is cleared even when the dialog was not showing, so later calls start from
        // null.
        progress = null;
    }
	
	/**
	 * Does nothing until an apiId is stored, so no request is sent without a user.
	 */
	public void loadGames(String id) {

        SharedPreferences prefs = app.getUserPreferences();
        String userId = prefs.getString("apiId", "");

        if (userId.isEmpty() == false) {
            showProgress();
            app.trackAnalytics(id + " games");
            // getPathById also records id in currentlyLoaded as a side effect.
            RestClient.get(MainActivity.this, getPathById(id), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONArray games) {
                    hideProgress();
                    ArrayList<Game> newList = new ArrayList<Game>();

                    // An entry that lacks an object or an "i18n" object throws and is skipped, so
                    // the grid can have fewer tiles than the response has entries.
                    for (int i = 0; i < games.length(); i++) {
                        try {
                            JSONObject game = games.getJSONObject(i);
                            JSONObject i18n = game.getJSONObject("i18n");

                            // Missing fields take defaults: an entry without "review" shows
                            // "6/10", while a review of "8" becomes "8/10", and a missing "free"
                            // gives "false".
                            newList.add(new Game(game.optString("id", ""), i18n.optString("name", ""), i18n
                                    .optString("description", ""), game.optString("free", "false"), game.optString("review", "6") + "/10", i18n
                                    .optString("thumbnail", "")));

                        } catch (JSONException e) {
                            // Skip malformed entries
                        }
                    }
                    gameList = newList;

                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // A failed request empties the list that the grid click handler indexes into,
                    // and the grid is told so.
                    gameList = new ArrayList<Game>();
                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }
                    hideProgress();
                    Toast.makeText(MainActivity.this, R.string.error_loading_game_list, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    // Runs after success or failure; hideProgress tolerates the dialog being gone
                    // already.
                    hideProgress();
                }

            });
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Every item this menu adds, other than the drawer toggle, reloads games in
		// onOptionsItemSelected.
		menuInflater.inflate(R.menu.refresh, menu);
		super.onCreateOptionsMenu(menu);
        return true;
	}

    /**
     * Get base path
     */
    private String getBasePath() {
        // Finds the language segment of backend paths; a stored "language" preference wins over
        // the device locale.
        Locale locale = getResources().getConfiguration().locale;

        String chosenLanguage = locale.getLanguage();
        // Any device language other than English falls back to Arabic, e.g. "fr" becomes "ar".
        if (chosenLanguage == null || !chosenLanguage.equals("en"))
            chosenLanguage = "ar";
        
        SharedPreferences prefs = app.getUserPreferences();
        String language = prefs.getString("language", chosenLanguage);

        // With language "en" the result is "/en/3".
        return "/" + language + "/3";
    }
    
    /**
     * Get path by ID
     */
    private String getPathById(String id) {
        // Recorded before the path is built, so a later loadGames() repeats this category even if
        // the request fails.
        currentlyLoaded = id;
        String path = getBasePath();
        if (id.equals("home")) {
            path = path + "/buckets/plays";
        } else if (id.equals("new")) {
            path = path + "/buckets/new";
        } else {
            // Three drawer ids differ from the backend's category names and are renamed, e.g.
            // "sports" under "/en/3" gives "/en/3/categories/sports_racing/buckets/plays".
            if (id.equals("sports")) {
                id = "sports_racing";
            } else if (id.equals("puzzle")) {
                id = "puzzle_quiz";
            } else if (id.equals("shooting")) {
                id = "shooters";
            }
            path = path + "/categories/" + id + "/buckets/plays";
        }
        return path;
    }

    /**
     * Initialize games
     */
    private void initializeGames() {

        if (initializing == false) {
            initializing = true;

            loadSessionAndGames();

            // The grid, its adapter and the click handler are bound again on each guarded call.
            list = (GridView) findViewById(R.id.list);
            list.setAdapter(gridAdapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes the current gameList, the same list the adapter reports its
                    // count from.
                    final Game game = gameList.get(position);

                    // E.g. base "/ar/3" and id "42" give "/ar/3/games/42/url".
                    final String url = getBasePath() + "/games/" + game.getId() + "/url";

                    Log.d(TAG, "Loading game URL from " + url);

                    RestClient.get(MainActivity.this, url, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(JSONObject data) {
                            Intent gameIntent;

                            // Users whose status is "free" get the payment screen for premium
                            // games and a preroll screen for free games; any other status goes
                            // straight to the player.
                            if (game.isFree() == false && app.getSubscriptionStatus().equals("free")) {
                                gameIntent = new Intent(MainActivity.this, Payment.class);
                                gameIntent.putExtra("screen", "payment");
                            } else if (game.isFree() == true && app.getSubscriptionStatus().equals("free")) {
                                gameIntent = new Intent(MainActivity.this, Payment.class);
                                gameIntent.putExtra("screen", "preroll");
                            } else {
                                gameIntent = new Intent(MainActivity.this, GamePlayer.class);
                            }

                            try {
                                // getString throws when "url" is absent, so such a response shows
                                // an error toast instead of starting a screen.
                                Log.d(TAG, "Got game URL " + data.getString("url"));
                                // The optString defaults only apply to keys other than "url",
                                // which the preceding line already requires.
                                gameIntent.putExtra("url", data.optString("url", "about:blank"));
                                gameIntent.putExtra("orientation", data.optString("orientation", "landscape"));
                                gameIntent.putExtra("game", game.getName());
                                gameIntent.putExtra("gameId", game.getId());
                                gameIntent.putExtra("cinema", data.optString("cinema", "false"));
                                gameIntent.putExtra("thumbnail", game.getThumbnail());
                                gameIntent.putExtra("description", game.getDescription());

                                startActivity(gameIntent);
                            } catch (JSONException e) {
                                Toast.makeText(MainActivity.this, R.string.error_encoding_data, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int status, Throwable e, JSONObject data) {
                            Toast.makeText(MainActivity.this, R.string.error_loading_game, Toast.LENGTH_SHORT).show();
                        }

                    });
                }
            });
        }
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The shadow is drawn on the start edge, where the navigation list opens.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                // Do nothing.
            }
            public void onDrawerOpened(View drawerView) {
                // Do nothing.
            }
        };
        // The toggle is also registered as the drawer listener so the action bar icon follows the
        // drawer's open state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.closeDrawers();

        setupLeftNavDrawer();
    }

    private void setupLeftNavDrawer() {
        ListView leftList = (ListView) findViewById(R.id.left_drawer);
        
        // getMenuItems appends to categories, so this must run once per activity to keep drawer
        // positions matching list indexes.
        adapter = new LeftNavAdapter(this, getMenuItems());
        leftList.setAdapter(adapter);
        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                currentPosition = pos;
                drawerLayout.closeDrawers();

                // Drawer positions index categories directly, so it must list them in the same order
                // the adapter shows them.
                Category gameCategory = categories.get(pos);
                // The session is reopened for each pick, so the subscription status is refreshed
                // along with the new category's games.
                loadSessionAndGames(gameCategory.getId());
                getActionBar().setTitle(gameCategory.getName());
                getActionBar().setIcon(gameCategory.getMenuIconHover());
                if (adapter != null) {
                    adapter.setSelection(pos);
                }
            }
        });
        LinearLayout settings = (LinearLayout) findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawers();
                startActivity(new Intent(MainActivity.this, Settings.class));
                // The current activity finishes after starting Settings, so it is not left on the
                // back stack.
                finish();
            }
        });
        
        // Titles the action bar with the entry at currentPosition - 1 before the user has picked
        // anything.
        Category gameCategory = categories.get(currentPosition - 1);
        getActionBar().setTitle(gameCategory.getName());
        getActionBar().setIcon(gameCategory.getMenuIconHover());
    }

    /**
     * Order here fixes drawer positions, and the ids are those getPathById knows how to map.
     */
    private ArrayList<Category> getMenuItems() {
        categories.add(new Category("home", getString(R.string.home), R.drawable.ic_nav1, R.drawable.ic_nav1_sel));
        categories.add(new Category("new", getString(R.string.new_games), R.drawable.ic_nav12, R.drawable.ic_nav12_sel));
        categories.add(new Category("action", getString(R.string.action), R.drawable.ic_nav3, R.drawable.ic_nav3_sel));
        categories.add(new Category("arcade", getString(R.string.arcade), R.drawable.ic_nav4, R.drawable.ic_nav4_sel));
        categories.add(new Category("kids", getString(R.string.kids), R.drawable.ic_nav5, R.drawable.ic_nav5_sel));
        categories.add(new Category("puzzle", getString(R.string.puzzle), R.drawable.ic_nav6, R.drawable.ic_nav6_sel));
        categories.add(new Category("shooting", getString(R.string.shooting), R.drawable.ic_nav11, R.drawable.ic_nav11_sel));
        categories.add(new Category("strategy", getString(R.string.strategy), R.drawable.ic_nav10, R.drawable.ic_nav10_sel));

        return categories;
    }
    
    private void setupContainer() {
        // The listener does nothing, so adding it changes no behaviour.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // Nothing
                    }
                });
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after restoration so the toggle icon matches whether the drawer is open.
        drawerToggle.syncState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps on the drawer icon are consumed by the toggle; any other item falls through to a
        // reload.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        
        loadSessionAndGames();
        
        return super.onOptionsItemSelected(item);
    }
    
    /* ************************************
     * GCM Registration
     */

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Returns "" when nothing is stored or when the stored version code differs from the
        // installed one.
        SharedPreferences prefs = app.getUserPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // E.g. an ID stored with version code 3 is ignored once the app reports 4, and a missing
        // version reads as Integer.MIN_VALUE, which never matches.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        
        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saves the ID with the current version code, which getRegistrationId later compares
        // against.
        final SharedPreferences prefs = app.getUserPreferences();
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply writes asynchronously; the in-memory preferences update at once.
        editor.apply();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer compared against the stored app version.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends the registration ID together with country, languages and phone
     * number to the backend, and stores it locally once accepted.
     */
    private void sendRegistrationIdToBackend() {
    	// Skips the post entirely until a user ID is stored; a later resume sends it.
    	SharedPreferences prefs = app.getUserPreferences();
    	String userId = prefs.getString("apiId", "");
    	if (userId.isEmpty() == true) {
    	    // Do not send to server if no user ID is yet available
    	} else {
    	    JSONObject params = new JSONObject();
    	    StringEntity entity;
    		try {
                TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                // getLine1Number may return null, which is replaced by an empty string.
                String phoneNumber = tMgr.getLine1Number();
                if (phoneNumber == null) {
        	        phoneNumber = "";
        	    }

                // "sa" is used whenever the SIM and network give no two-letter code or the lookup
                // throws.
                String country = "sa";
                try {
                	country = getUserCountry(context);
        	        if (country == null || country.isEmpty() == true)
        	        	country = "sa";
                } catch (Exception e) {

                }
                
                // "ar" is used when the default locale has no language.
                String deviceLanguage = "ar";
                try {
                    deviceLanguage = Locale.getDefault().getLanguage();
        	        if (deviceLanguage == null || deviceLanguage.isEmpty() == true)
        	        	deviceLanguage = "ar";
                } catch (Exception e) {

                }

    			// Sends the regid field, set either by getRegistrationId in onResume or by
    			// registerInBackground.
    			params.put("gcmId", regid);
    			params.put("country", country);
    			params.put("deviceLanguage", deviceLanguage);
                params.put("language", prefs.getString("language", "ar"));
    			params.put("phone", phoneNumber);

    			// Building the entity can throw for encoding reasons; any failure in this block is
    			// reported and nothing is posted.
    			entity = new StringEntity(params.toString());
    		}
    		catch (Exception e) {
                app.trackExceptionAnalytics(this, e);
    			return;
    		}

            // The ID is saved locally only after the backend accepts it.
            RestClient.post(this, "/me", entity, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject data) {
                    // Because storing waits for success, a failed post leaves nothing saved and
                    // the next resume registers again.
                    storeRegistrationId(context, regid);
                }

                @Override
                public void onFailure(Throwable e) {
                    // Do nothing
                }

            });
    	}
    }

    /**
     * Registers the application with GCM servers asynchronously and then
     * sends the registration ID to the backend.
     */
    private void registerInBackground() {
        // doInBackground runs off the main thread because gcm.register blocks on the network,
        // while onPostExecute runs on the main thread, where the backend post starts.
        new AsyncTask() {
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // On IOException regid keeps its previous value and the error text is returned
                    // to onPostExecute.
                    regid = gcm.register(SENDER_ID);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            protected void onPostExecute(final Object msg) {
                // Posts only when registration produced a non-empty ID.
                if (regid.isEmpty() == false) {
                    try {
                        sendRegistrationIdToBackend();
                    } catch (Exception e) {
                        if (app != null && context != null) {
                            app.trackExceptionAnalytics(context, e);
                        }
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS; a recoverable problem shows the system
        // dialog and returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                app.trackAnalytics("Google Play device not supported");
                // On a device that cannot run these services the activity closes.
                finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * Returns a lowercase two-letter code from the SIM, else from the network on non-CDMA phones,
     * else null.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // E.g. a SIM reporting "SA" yields "sa"; a value of any other length is ignored.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available 
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is only used on non-CDMA phones
                final String networkCountry = tm.getNetworkCountryIso(); 
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) { }
        // Also reached when any telephony call throws.
        return null;
    }

    /* ****************************************
     * Life Cycle 
     */
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Releases the images held by the grid and the games layout before the references are
        // dropped.
        app.unbindGridViewDrawables(list);
        app.unbindDrawables(findViewById(R.id.gamesLayout));
        drawerLayout = null;
        drawerToggle = null;
        adapter = null;
        
        hideProgress();
        

        // Paired with Chartboost.onStart in onStart.
        Chartboost.onDestroy(this);
        
        try {
            if (billingHelper != null) {
                // Disposing the billing helper may throw; the error is ignored so destruction
                // completes.
                billingHelper.dispose();
            }
            billingHelper = null;
        } catch (Exception e) {
        }
    }

    /* ****************************************
     * ChartBoost 
     */
    
    @Override
    public void onStart() {
        super.onStart();
        // Counts opens; openCount below gates the interstitial.
        app.openedApp();

        try {
            // Notify Chartboost of the session start
            Chartboost.onStart(this);

            // Show and cache interstitial for free users after several opens
            if (app.getSubscriptionStatus().equals("free") == true && app.openCount() > 5 && adShown == false) {
                adShown = true;
                Log.d(TAG, "Showing ad");
                Chartboost.showInterstitial("Default");
                // Another interstitial is cached after showing, so the next one can be ready.
                Chartboost.cacheInterstitial("Default");
            }
        } catch (Throwable e) {
            app.trackExceptionAnalytics(this, e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The reference is dropped without dismissing; onPause has already dismissed any dialog.
        progress = null;

        try {
            Chartboost.onStop(this);
        } catch (Throwable e) {
            app.trackExceptionAnalytics(this, e);
        }
    }

    /**
     * Back pressed
     */
    @Override
    public void onBackPressed() {
        try {
            // Chartboost gets the key first, e.g. to close an ad that is showing, and only an
            // unhandled press leaves the activity.
            if (!Chartboost.onBackPressed())
                super.onBackPressed();
        } catch (Throwable e) {
            app.trackExceptionAnalytics(this, e);
        }
    }

    /* ************************************
     * Adapter Class
     */
    private class GameGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the outer gameList, so replacing the list and calling notifyDataSetChanged is
            // enough to redraw.
            return gameList.size();
        }

        @Override
        public Game getItem(int position) {
            return gameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, which change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when there is no recycled view to reuse.
                convertView = getLayoutInflater().inflate(R.layout.game_item, null);
            }

            final Game game;
            try {
                game = getItem(position);
                // A missing or out-of-range game leaves the row unfilled rather than failing the
                // draw.
                if (game == null) {
                    return convertView;
                }
            } catch (Exception e) {
                return convertView;
            }

            TextView lbl = (TextView) convertView.findViewById(R.id.lbl1);

            lbl.setText(game.getName());
            
            Locale current = getResources().getConfiguration().locale;
            if (current.getLanguage().equals("ar") == true) {
                // The Arabic font is applied only under an Arabic locale and is loaded from assets
                // on each call.
                Typeface type = Typeface.createFromAsset(getAssets(), "fonts/52al-arabeh.ttf");
                lbl.setTypeface(type);
            }
            
            ImageView premium = (ImageView) convertView.findViewById(R.id.premium);
            ImageView img = (ImageView) convertView.findViewById(R.id.img);
            // RGB_565 halves memory per pixel compared with ARGB_8888, and fit() scales the image
            // to the view's measured size.
            Picasso.with(MainActivity.this)
                .load(game.getThumbnail())
                .config(Bitmap.Config.RGB_565)
                .fit()
                .into(img);

            // Free games hide the premium badge; premium games are dimmed to 0.65 for users with
            // "free" status unless the game was recently shared.
            if (game.isFree() == true) {
                premium.setVisibility(View.GONE);
                img.setAlpha(1.0f);
                lbl.setAlpha(1.0f);
            } else {
                premium.setVisibility(View.VISIBLE);
                if (app.getSubscriptionStatus().equals("free") == true && app.isRecentlyShared(game.getId()) == false) {
                    img.setAlpha(0.65f);
                    lbl.setAlpha(0.65f);
                } else {
                    // Recycled rows may carry a dimmed alpha, so full opacity is set explicitly.
                    img.setAlpha(1.0f);
                    lbl.setAlpha(1.0f);
                }
            }

            return convertView;
        }
    }
}
