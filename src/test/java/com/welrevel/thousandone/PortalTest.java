/*
 * Base class for the Robolectric tests. One portal server, built from stubs/games.json, is shared
 * by every test in the run. Before each test, the "thousandone.api" system property is pointed
 * back at that server, undoing any test that changed it. Tests wait for asynchronous network
 * answers through idleUntil, and settle keeps a half-finished load from spilling into the next
 * test.
 */
package com.welrevel.thousandone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/**
 * Runs each test against the portal stand-in on 127.0.0.1, with fresh preferences
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    /**
     * Static, so it is created once and reused across test classes.
     */
    static PortalServer server;

    @Before
    public void pointAtPortal() throws Exception {
        if (server == null) {
            server = new PortalServer(0, "stubs/games.json");
        }
        // Reset every time, because some tests point the property at a failing address.
        System.setProperty("thousandone.api", server.getUrl());
    }

    /** Lets a list load still under way end here, not in the next test. */
    @After
    public void settle() throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().isShowing() == false);
    }

    static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper deliver network answers until the condition holds, for 10 s at most. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 10000 rounds, each idling the main looper and then sleeping 1 ms, so a condition
        // that never holds costs at least 10 s.
        for (int i = 0; i < 10000 && condition.getAsBoolean() == false; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        // The condition is evaluated once more and returned, leaving the assertion to the caller.
        return condition.getAsBoolean();
    }

    /** Starts MainActivity and waits until its grid holds games. */
    static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView list = activity.findViewById(R.id.list);
        // The wait result is ignored; a grid that never fills shows up in the caller's own
        // assertions.
        idleUntil(() -> list.getAdapter().getCount() > 0);
        return activity;
    }
}
