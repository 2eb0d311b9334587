/*
 * Drives the Games fragment on its own, inside a plain FragmentActivity, against the test portal.
 * It checks that the grid fills and that taps route to Payment or, after a recent payment, to
 * GamePlayer. It also checks that refresh replaces the items and a failed load empties the grid.
 * Finally, destroying the host mid-load dismisses the loading dialog while the error toast still
 * shows.
 */
package com.welrevel.thousandone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.welrevel.thousandone.ui.Games;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class GamesTest extends PortalTest {

    @Test
    public void hostedGamesListsRoutesTapsAndRefreshes() throws Exception {
        // A session is opened and awaited first, so the fragment's requests carry stored
        // credentials.
        app().openWelreVelSession(new JsonHttpResponseHandler());
        assertTrue(idleUntil(() -> app().getUserPreferences().getString("apiId", "").isEmpty() == false));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Games games = new Games();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, games).commit();
        // Runs the commit now, so games.getView() is available on the next line.
        host.get().getSupportFragmentManager().executePendingTransactions();

        GridView list = games.getView().findViewById(R.id.list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 12));
        assertEquals("ضربة الصقر", MainActivityTest.name(list, 0));
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("GamesFragment").stream().anyMatch(l -> l.msg.contains("\"subscription\":\"free\""))));

        list.performItemClick(null, 0, 0);
        Intent payment = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Payment.class.getName(), payment.getComponent().getClassName());
        assertEquals("ضربة الصقر", payment.getStringExtra("game"));

        // A payment dated now sends the same tap straight to the player instead of Payment.
        app().getUserPreferences().edit().putLong("lastPayment", new Date().getTime()).apply();
        list.performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> shadowOf(host.get()).peekNextStartedActivity() != null));
        Intent player = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(GamePlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(server.getUrl() + "/play/102", player.getStringExtra("url"));

        Object before = list.getAdapter().getItem(0);
        games.onOptionsItemSelected(null);
        // Identity comparison: a reload builds new item objects even when their content is
        // unchanged.
        assertTrue(idleUntil(() -> list.getAdapter().getItem(0) != before));

        // Pointing the API at a missing path makes the reload fail, and the grid is emptied.
        System.setProperty("thousandone.api", server.getUrl() + "/gone");
        games.onOptionsItemSelected(null);
        assertTrue(idleUntil(() -> list.getCount() == 0));

        // Cleared so the count below starts at zero for this last refresh.
        ShadowToast.reset();
        games.onOptionsItemSelected(null);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The host is destroyed while the load is still under way, before the looper is idled.
        host.pause().stop().destroy();
        assertFalse(loading.isShowing());
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 1));
    }
}
