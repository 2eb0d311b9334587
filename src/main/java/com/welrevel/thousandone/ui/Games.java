/*
 * Fragment that fetches a list of games from the REST API, shows them in a grid and opens the
 * payment screen or the player when a game is tapped. onCreateView creates the adapter and calls
 * loadGames, which records the requested list in currentlyLoaded through getPathById and replaces
 * gameList when the JSON array arrives. The inner adapter reads gameList directly, so calling
 * notifyDataSetChanged after each replacement redraws the grid. onResume asks /me for the
 * subscription level, and the tap handler combines that level with a last-payment time kept in
 * preferences to decide when to route to Payment. The refresh menu reloads whichever list was
 * requested last.
 */
package com.welrevel.thousandone.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevel.thousandone.Application;
import com.welrevel.thousandone.GamePlayer;
import com.welrevel.thousandone.Payment;
import com.welrevel.thousandone.R;
import com.welrevel.thousandone.custom.CustomFragment;
import com.welrevel.thousandone.model.Game;
import com.welrevel.thousandone.model.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Games list fragment that pulls games and displays them in a grid
 */
public class Games extends CustomFragment {
    private static final String TAG = "GamesFragment";
    private ProgressDialog progress;
    private GridView list;
    private GameGridAdapter gridAdapter;
    private ArrayList<Game> gameList = new ArrayList<Game>();
    /**
     * Stays null until a /me call succeeds. While it is null, neither payment check matches, so
     * taps load the game directly.
     */
    private String subscription;
    private Application app;
    /**
     * Makes sure only one /me request is in flight at a time; the response callbacks clear it.
     */
    private boolean busyCheckingSubscription = false;
    /**
     * This class only ever sets it to true, so one recent-payment check keeps it true for the rest
     * of this fragment instance's life.
     */
    private boolean paidRecently = false;
    /**
     * ID of the list requested last, written by getPathById; the no-argument loadGames reloads it.
     * It starts as the home list.
     */
    private String currentlyLoaded = "home";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.games, null);
        setHasOptionsMenu(true);
        // Creates the adapter, starts the first network load and attaches the tap handler before
        // the view is returned.
        setGameList(v);
        app = (Application) getActivity().getApplication();

        return v;
    }

    public SharedPreferences getUserPreferences() {
        // Private preferences file "user" (mode 0 is MODE_PRIVATE). It holds the "language" and
        // "lastPayment" values read in this class.
        return getActivity().getSharedPreferences("user", 0);
    }

    /**
     * Set the adapter to the context and setup click listener
     */
    private void setGameList(View v) {
        gridAdapter = new GameGridAdapter();
        // The adapter already exists at this point, so the load callbacks can notify it even
        // though the GridView is wired afterwards.
        loadGames();

        list = (GridView)v.findViewById(R.id.list);
        list.setAdapter(gridAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes gameList directly, the same list that backs the adapter, so
                // the tapped cell and the game always match.
                final Game game = gameList.get(position);

                // The value is read in milliseconds and compared with Date.getTime. It defaults to
                // 0 when nothing was saved, which puts the gap far beyond a week.
                long localLastPayment = getUserPreferences().getLong("lastPayment", 0);
                long now = new Date().getTime();
                // check if we've paid in the last week... if so, don't bother prompting payment again
                if (now - localLastPayment < 604800000) {
                    // 604800000 ms is 7 × 24 × 3600 × 1000, one week. For example, a payment 3
                    // days ago is 259200000 ms back, so it passes the check.
                    paidRecently = true;
                }

                // if the game isn't free, we don't have subscription, and we haven't paid in a week: go to payment
                if (!paidRecently && !game.isFree() && subscription != null && subscription.equals("free")) {
                    // Goes to Payment only for a paid game when the fetched level is "free" and no
                    // payment is recent. The game name is passed so Payment can show it.
                    Intent i = new Intent(Games.this.getActivity(), Payment.class);
                    i.putExtra("game", game.getName());
                    startActivity(i);
                } else {

                    // else... load the game
                    String url = getBasePath() + "/games/" + game.getId() + "/url";
                    // The URL goes under the language base path; for example, language "en" and
                    // game id "42" give /en/3/games/42/url.
                    Log.d(TAG, "Loading game URL from " + url);
                    RestClient.get(Games.this.getActivity(), url, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            // check subscription level
                            Class nextScreen = GamePlayer.class;
                            // This check runs again once the response arrives and, unlike the
                            // first one, ignores isFree. A free game tapped on the "free" level
                            // without a recent payment therefore also opens Payment, carrying the
                            // fetched URL.
                            if (subscription != null && subscription.equals("free") && !paidRecently) {
                                // free subscription without a recent payment: prompt for payment
                                nextScreen = Payment.class;
                            }

                            Intent i = new Intent(Games.this.getActivity(), nextScreen);

                            try {
                                // getString throws JSONException when "url" is missing. That is
                                // the only way to reach the catch, and in that case no activity
                                // starts.
                                Log.d(TAG, "Got game URL " + data.getString("url"));
                                i.putExtra("url", data.optString("url", "about:blank"));
                                // If the server leaves them out, orientation defaults to
                                // "landscape" and cinema to the string "false"; both are passed on
                                // as strings.
                                i.putExtra("orientation", data.optString("orientation", "landscape"));
                                i.putExtra("game", game.getName());
                                i.putExtra("cinema", data.optString("cinema", "false"));
                                startActivity(i);
                            } catch (JSONException e) {
                                Toast.makeText(Games.this.getActivity(), R.string.error_encoding_data, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                            // A network or HTTP failure only shows a toast, and the user stays on
                            // the grid.
                            Toast.makeText(Games.this.getActivity(), R.string.error_loading_game, Toast.LENGTH_SHORT).show();
                        }

                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a subscription bought on the Payment screen is picked up when
        // the user returns here.
        checkPaymentStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Asynchronous; until the response sets subscription, taps use the previous value, or null on
     * the first run.
     */
    private void checkPaymentStatus() {
        if (!busyCheckingSubscription) {
            busyCheckingSubscription = true;
            // asynchronously check whether we have an active subscription or not
            Log.d(TAG, "Checking subscription status");
            RestClient.get(getActivity(), "/me", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject data) {
                    // A response without a "subscription" field counts as the "free" level.
                    subscription = data.optString("subscription", "free");
                    Log.d(TAG, "Subscription status = " + data.toString());

                    busyCheckingSubscription = false;
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success or failure, so the guard is cleared even for
                    // failure callbacks not overridden here.
                    busyCheckingSubscription = false;
                }

                @Override
                public void onFailure(Throwable e) {
                    busyCheckingSubscription = false;
                }
            });
        }
    }

    private void loadGames() {
        loadGames(currentlyLoaded);
    }

    private String getBasePath() {
        // The language defaults to "ar"; for example, "ar" gives the base path /ar/3.
        String language = getUserPreferences().getString("language", "ar");
        return "/" + language + "/3";
    }

    private String getPathById(String id) {
        // Records the ID before the alias mapping below, so a refresh asks for "sports" again
        // rather than "sports_racing".
        currentlyLoaded = id;
        String path = getBasePath();
        // Example: "puzzle" with language "en" becomes /en/3/categories/puzzle_quiz/buckets/plays.
        // IDs other than the three aliases, "home" and "new" are put into the path as given.
        if (id.equals("home")) {
            path += "/buckets/plays";
        } else if (id.equals("new")) {
            path += "/buckets/new";
        } else {
            // map game id to category id
            if (id.equals("sports")) {
                id = "sports_racing";
            } else if (id.equals("puzzle")) {
                id = "puzzle_quiz";
            } else if (id.equals("shooting")) {
                id = "shooters";
            }
            path += "/categories/" + id + "/buckets/plays";
        }

        return path;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog still showing when the fragment is destroyed, so it does not
        // outlive its activity.
        hideProgress();
    }

    /**
     * Shows progress bar while loading data
     */
    protected void showProgress() {
        // Each call builds a new dialog and replaces the one held in progress; hideProgress
        // dismisses only the one referenced here.
        progress = new ProgressDialog(getActivity());
        progress.setTitle(R.string.progress_games);
        progress.setMessage(getString(R.string.progress_games_text));
        progress.show();
    }

    /**
     * Hides progress bar when loading data is finished
     */
    protected void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Clearing the reference makes repeated calls to hideProgress do nothing.
        progress = null;
    }

    /**
     * Loads the games of the given list using RestClient
     */
    public void loadGames(String id) {

        // The dialog stays up until one of the callbacks below runs hideProgress.
        showProgress();
        ((Application) getActivity().getApplication()).trackAnalytics(id+ " games");

        // getPathById also updates currentlyLoaded, even if the request then fails.
        RestClient.get(getActivity(), getPathById(id), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(JSONArray games) {

                hideProgress();
                // The list is replaced rather than cleared; the adapter reads the field on every
                // call, so it picks up the new list.
                gameList = new ArrayList<Game>();

                for (int i = 0; i < games.length(); i++) {
                    try {
                        JSONObject game = games.getJSONObject(i);

                        // An entry with no i18n object throws and is skipped; every other missing
                        // field falls back to the defaults below.
                        JSONObject i18n = game.getJSONObject("i18n");
                        // "free" is passed on as a string, and the review is shown out of ten, for
                        // example "8/10"; it defaults to "6/10".
                        gameList.add(new Game(
                                game.optString("id",""),
                                i18n.optString("name", ""),
                                i18n.optString("description",""),
                                game.optString("free","false"),
                                game.optString("review","6") + "/10",
                                i18n.optString("thumbnail","")));
                    } catch (JSONException e) {
                        // skip malformed entries
                    }
                }

                // Until this runs, the grid keeps showing the previous list's cells.
                gridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable e) {
                // On failure the grid is emptied rather than left on the previous list.
                gameList = new ArrayList<Game>();
                gridAdapter.notifyDataSetChanged();
                hideProgress();
                // Uses the Application as the toast context, so the toast does not depend on the
                // fragment's activity.
                Toast.makeText(app, R.string.error_loading_game_list, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Reads the outer gameList field each time, so replacing the list followed by
     * notifyDataSetChanged is enough to refresh the grid.
     */
    private class GameGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gameList.size();
        }

        @Override
        public Game getItem(int position) {
            return gameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the ID; the items have no stable IDs of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a new cell only when the GridView has no recycled view to reuse;
                // otherwise every field below is overwritten.
                convertView = getLayoutInflater(null).inflate(R.layout.game_item, null);
            }

            Game game = getItem(position);

            TextView lbl = (TextView)convertView.findViewById(R.id.lbl1);
            lbl.setText(game.getName());
            Locale current = getResources().getConfiguration().locale;

            // Same Arabic-font rule as CustomTextView, applied to the title label each time a cell
            // is bound.
            if (current.getLanguage().equals("ar")) {
                Typeface type = Typeface.createFromAsset(Games.this.getActivity().getAssets(), "fonts/52al-arabeh.ttf");
                lbl.setTypeface(type);
            }

            ImageView premium = (ImageView)convertView.findViewById(R.id.premium);
            // The premium badge is set both ways, because recycled cells may still carry the badge
            // from an earlier game.
            if (game.isFree())
                premium.setVisibility(View.GONE);
            else
                premium.setVisibility(View.VISIBLE);

            ImageView img = (ImageView)convertView.findViewById(R.id.img);
            // Picasso scales the thumbnail to the ImageView bounds and decodes it as RGB_565,
            // which uses 2 bytes per pixel instead of 4 and drops alpha.
            Picasso.with(getActivity()).load(game.getThumbnail()).config(Bitmap.Config.RGB_565).fit().into(img);
            return convertView;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the refresh item to the host activity's options menu, which setHasOptionsMenu
        // enabled.
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reloads the current game list
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any selected item reloads the current list, because the item is not checked.
        this.loadGames();
        return super.onOptionsItemSelected(item);
    }



}
