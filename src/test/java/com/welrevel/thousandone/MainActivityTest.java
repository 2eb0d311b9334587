/*
 * Exercises MainActivity end to end against the test portal. It covers the drawer's categories and
 * icons, first-start registration and the home grid, and routing a tapped game by its free flag.
 * It also covers shares, payments and subscription, the push registration details sent to the
 * server, and the open-count interstitial. Each test starts from fresh preferences and waits on
 * the main looper through idleUntil, because network answers arrive asynchronously. The static
 * helpers name, icon and interstitials are shared with GamesTest and ScreensTest.
 */
package com.welrevel.thousandone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.welrevel.thousandone.items.Subscription;
import com.welrevel.thousandone.model.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PortalTest {

    /**
     * Builds a fresh row for the position rather than reading an on-screen child, so it works
     * whatever the grid has laid out.
     */
    static String name(GridView list, int position) {
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.lbl1)).getText().toString();
    }

    static int icon(ListView drawer, int position) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        // Returns the resource id the row's icon drawable was created from, which tells the
        // selected and plain icons apart.
        return shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsCategoriesAndHome() throws Exception {
        MainActivity activity = startMain();

        ListView drawer = activity.findViewById(R.id.left_drawer);
        String names = "";
        // Each name is followed by a space, hence the trailing space in the expected string.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            names += ((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.lbl1)).getText() + " ";
        }
        assertEquals("Home New Action Arcade Kids Puzzle Shooting Strategy ", names);
        // Row 0 is selected at start and shows its _sel icon; row 1 shows its plain one.
        assertEquals(R.drawable.ic_nav1_sel, icon(drawer, 0));
        assertEquals(R.drawable.ic_nav12, icon(drawer, 1));
        assertEquals("Home", activity.getActionBar().getTitle());
    }

    @Test
    public void firstStartRegistersAndFillsHomeGrid() throws Exception {
        MainActivity activity = startMain();

        // There is no stored id at start, so the session registered a user and saved one.
        assertFalse(app().getUserPreferences().getString("apiId", "").isEmpty());
        GridView list = activity.findViewById(R.id.list);
        assertEquals(12, list.getAdapter().getCount());
        View paid = list.getAdapter().getView(0, null, list);
        assertEquals("Falcon Strike", name(list, 0));
        // Position 0 is a paid game: the premium badge shows and the image is dimmed to 0.65.
        assertEquals(View.VISIBLE, paid.findViewById(R.id.premium).getVisibility());
        assertEquals(0.65f, paid.findViewById(R.id.img).getAlpha(), 0.001);
        View free = list.getAdapter().getView(1, null, list);
        // Position 1 is free: no badge and full opacity.
        assertEquals(View.GONE, free.findViewById(R.id.premium).getVisibility());
        assertEquals(1f, free.findViewById(R.id.lbl1).getAlpha(), 0.001);
    }

    @Test
    public void failedSessionShowsError() throws Exception {
        // Credentials the portal does not accept make GET /me fail, and MainActivity reports this
        // with the game-list error toast.
        app().getUserPreferences().edit().putString("apiId", "nobody").putString("apiPassword", "wrong").apply();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app().getString(R.string.error_loading_game_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedWithinAWeekUndimsAPaidGame() throws Exception {
        long day = 86400000;
        // One share is a day old, within WEEK; the other is eight days old, 691200000 ms, which is
        // past it.
        app().getUserPreferences().edit()
                .putLong("shared_102", new Date().getTime() - day)
                .putLong("shared_108", new Date().getTime() - 8 * day).apply();
        GridView list = startMain().findViewById(R.id.list);

        assertEquals("Falcon Strike", name(list, 0));
        // The recent share lifts the dimming of paid game 0 to full opacity.
        assertEquals(1f, list.getAdapter().getView(0, null, list).findViewById(R.id.img).getAlpha(), 0.001);
        assertEquals("Mosaic Master", name(list, 8));
        // The older share leaves the game at position 8 dimmed.
        assertEquals(0.65f, list.getAdapter().getView(8, null, list).findViewById(R.id.img).getAlpha(), 0.001);
    }

    @Test
    public void drawerCategoryLoadsItsListAndRefreshReloadsIt() throws Exception {
        MainActivity activity = startMain();
        GridView list = activity.findViewById(R.id.list);
        ListView drawer = activity.findViewById(R.id.left_drawer);

        // In the drawer order Home, New, Action, Arcade, Kids, Puzzle, position 5 is Puzzle.
        drawer.performItemClick(null, 5, 5);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2));
        assertEquals("Word Oasis", name(list, 0));
        assertEquals("Mosaic Master", name(list, 1));
        assertEquals("Puzzle", activity.getActionBar().getTitle());
        // The selection has moved: row 5 now shows its _sel icon and row 0 its plain one.
        assertEquals(R.drawable.ic_nav6_sel, icon(drawer, 5));
        assertEquals(R.drawable.ic_nav1, icon(drawer, 0));

        Object before = list.getAdapter().getItem(0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh reloads the same category, so the first item is a new object with the same name.
        assertTrue(idleUntil(() -> list.getAdapter().getItem(0) != before));
        assertEquals("Word Oasis", name(list, 0));

        drawer.performItemClick(null, 1, 1);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 12));
        assertEquals("Fort Builder", name(list, 0));

        // With the API pointed at a missing path, loading another category fails and empties the
        // grid.
        System.setProperty("thousandone.api", server.getUrl() + "/gone");
        drawer.performItemClick(null, 2, 2);
        assertTrue(idleUntil(() -> list.getCount() == 0));
    }

    @Test
    public void tapRoutesByGameAndSubscription() throws Exception {
        MainActivity activity = startMain();
        GridView list = activity.findViewById(R.id.list);

        // With a "free" subscription, a paid game routes to Payment in "payment" mode, carrying
        // all the extras GamePlayer will later need.
        list.performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent paid = shadowOf(activity).getNextStartedActivity();
        assertEquals(Payment.class.getName(), paid.getComponent().getClassName());
        assertEquals("payment", paid.getStringExtra("screen"));
        assertEquals("102", paid.getStringExtra("gameId"));
        assertEquals("Falcon Strike", paid.getStringExtra("game"));
        assertEquals(server.getUrl() + "/play/102", paid.getStringExtra("url"));
        assertEquals("landscape", paid.getStringExtra("orientation"));

        // A free game still passes through Payment, in "preroll" mode.
        list.performItemClick(null, 1, 1);
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals("preroll", shadowOf(activity).getNextStartedActivity().getStringExtra("screen"));

        // A paid subscription skips Payment and opens the player directly.
        app().setSubscriptionStatus("paid");
        list.performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(GamePlayer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An API address on port 1 of the loopback address makes the request sent on tap fail,
        // which shows the game error toast.
        System.setProperty("thousandone.api", "http://127.0.0.1:1");
        list.performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app().getString(R.string.error_loading_game), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionComesFromBilling() throws Exception {
        // A stored "paid" does not survive start-up: with an empty billing inventory, the status
        // reads "free" afterwards.
        app().setSubscriptionStatus("paid");
        startMain();
        assertEquals("free", app().getSubscriptionStatus());

        // Once the subscription SKU is owned, the next start sets "paid".
        IabHelper.owned.addPurchase(new Purchase(Subscription.SKU));
        try {
            startMain();
            assertEquals("paid", app().getSubscriptionStatus());
        } finally {
            // IabHelper.owned is static, so it is reset even on failure, keeping the purchase out
            // of other tests.
            IabHelper.owned = new Inventory();
        }
    }

    @Test
    public void pushRegistrationReachesTheServer() throws Exception {
        // The line number and SIM country set here are what the server should later report as
        // phone and country.
        shadowOf(app().getSystemService(TelephonyManager.class)).setLine1Number("+971500000001");
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("AE");
        startMain();
        // The first start has no apiId until its session answers; the next start sends the id.
        startMain();
        // Registration saves the push id and stores appVersion 1.
        assertTrue(idleUntil(() -> app().getUserPreferences().getString("pushRegId", "").isEmpty() == false));
        assertEquals(1, app().getUserPreferences().getInt("appVersion", 0));

        JSONObject[] me = new JSONObject[1];
        RestClient.get(app(), "/me", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                me[0] = data;
            }
        });
        assertTrue(idleUntil(() -> me[0] != null));
        // The server's record of the user holds the same push id, the country lowercased from
        // "AE", the phone, "ar" as language and the device's "en" as deviceLanguage.
        assertEquals(app().getUserPreferences().getString("pushRegId", ""), me[0].getString("gcmId"));
        assertEquals("ae", me[0].getString("country"));
        assertEquals("+971500000001", me[0].getString("phone"));
        assertEquals("ar", me[0].getString("language"));
        assertEquals("en", me[0].getString("deviceLanguage"));
    }

    @Test
    public void interstitialShowsOnceAfterFiveOpensForFreeUsers() throws Exception {
        startMain();
        // A first start is below the open-count threshold, so no interstitial is logged.
        assertEquals(0, interstitials());

        // Preset to 5, so the next start counts as past five opens.
        app().getUserPreferences().edit().putInt("openCount", 5).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A second resume must not show another: exactly one interstitial is logged across both
        // resumes.
        controller.pause().stop().start().resume();
        assertEquals(1, interstitials());
    }

    static long interstitials() {
        // Counts Chartboost log lines that begin with "would show", one per interstitial
        // requested.
        return ShadowLog.getLogsForTag("Chartboost").stream().filter(l -> l.msg.startsWith("would show")).count();
    }
}
