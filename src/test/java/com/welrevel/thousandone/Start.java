/*
 * Prints what MainActivity shows after it starts: the portal server's address, the action bar
 * title, each category in the left drawer, and each game in the grid. A game is marked premium
 * when its premium badge is visible, and dimmed when its image's alpha is below 1.
 */
package com.welrevel.thousandone;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevel.thousandone.model.Category;

import org.junit.Test;

/**
 * The README's start: launches MainActivity under Robolectric against the portal stand-in and
 * prints what the screen shows. Not part of the test suite; run it with -Dtest=Start.
 */
public class Start extends PortalTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();

        System.out.println("Portal stand-in: " + server.getUrl());
        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("Drawer: " + ((Category) drawer.getAdapter().getItem(i)).getName());
        }
        GridView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds each cell with no view to reuse, so the label, badge and alpha
            // are read from new views rather than from cells already on screen.
            View item = list.getAdapter().getView(i, null, list);
            System.out.println("Game: " + ((TextView) item.findViewById(R.id.lbl1)).getText()
                    + (item.findViewById(R.id.premium).getVisibility() == View.VISIBLE ? " [premium]" : "")
                    + (item.findViewById(R.id.img).getAlpha() < 1 ? " (dimmed)" : ""));
        }
    }
}
