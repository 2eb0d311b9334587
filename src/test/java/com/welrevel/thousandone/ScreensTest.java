/*
 * Runs each screen on its own from a hand-built intent: GamePlayer, both Payment modes, Settings
 * handing an Arabic choice to MainActivity, and SplashView's loaded and failed states. The shared
 * game() intent carries the extras Payment forwards unchanged to GamePlayer, so assertions on the
 * player intent check that forwarding.
 */
package com.welrevel.thousandone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welrevel.thousandone.ui.SplashView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends PortalTest {

    static Intent game(String screen) {
        // Orientation is "portrait" here, so it differs from the player's landscape default and
        // the forwarding is visible.
        return new Intent(app(), Payment.class).putExtra("screen", screen).putExtra("game", "Falcon Strike")
                .putExtra("gameId", "102").putExtra("url", "http://127.0.0.1/play/102").putExtra("orientation", "portrait")
                .putExtra("description", "Lead the falcon squadron.");
    }

    @Test
    public void gamePlayerPlaysTheUrlInItsOrientation() {
        GamePlayer player = Robolectric.buildActivity(GamePlayer.class, game("payment")).setup().get();

        // GamePlayer sets the WebView itself as the content view, so it is the first child of the
        // content frame.
        WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/play/102", shadowOf(web).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals("Falcon Strike", player.getActionBar().getTitle());
    }

    @Test
    public void subscribeStaysUnpaidAndShareOpensTheGame() {
        Payment payment = Robolectric.buildActivity(Payment.class, game("payment")).setup().get();
        assertEquals("Falcon Strike", ((TextView) payment.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, payment.findViewById(R.id.play).getVisibility());

        // Here the purchase flow fails: the toast shows, the status stays "free", the screen is
        // not finishing, and nothing is recorded as shared.
        payment.findViewById(R.id.subscribe).performClick();
        assertEquals(app().getString(R.string.error_purchase), ShadowToast.getTextOfLatestToast());
        assertEquals("free", app().getSubscriptionStatus());
        assertEquals(false, payment.isFinishing());
        assertEquals(false, app().isRecentlyShared("102"));

        payment.findViewById(R.id.share).performClick();
        // The latest started activity comes back first, so the player launched by play is returned
        // before the share chooser that was started just ahead of it.
        Intent player = shadowOf(payment).getNextStartedActivity();
        assertEquals(GamePlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1/play/102", player.getStringExtra("url"));
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, with the game name as its
        // text.
        Intent send = shadowOf(payment).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Falcon Strike", send.getStringExtra(Intent.EXTRA_TEXT));
        // share stored the time under "shared_102", matching the gameId extra.
        assertTrue(app().isRecentlyShared("102"));
    }

    @Test
    public void prerollShowsAnInterstitialThenPlays() {
        Payment payment = Robolectric.buildActivity(Payment.class, game("preroll")).setup().get();
        // Creating the activity in preroll mode has already logged one interstitial.
        assertEquals(1, MainActivityTest.interstitials());
        assertEquals(View.GONE, payment.findViewById(R.id.subscribe).getVisibility());

        payment.findViewById(R.id.play).performClick();
        Intent player = shadowOf(payment).getNextStartedActivity();
        assertEquals(GamePlayer.class.getName(), player.getComponent().getClassName());
        // The orientation extra from game() reached the player intent.
        assertEquals("portrait", player.getStringExtra("orientation"));
    }

    @Test
    public void arabicFromSettingsReachesMainActivity() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.arabic).performClick();
        // Choosing Arabic starts MainActivity and finishes Settings, just as back navigation does.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        MainActivity activity = startMain();
        // The new MainActivity applied the stored "ar" to its resources.
        assertEquals("ar", activity.getResources().getConfiguration().locale.getLanguage());
        GridView list = activity.findViewById(R.id.list);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.lbl1);
        // The first game title is now the Arabic one.
        assertEquals("ضربة الصقر", title.getText().toString());
        Typeface arabic = Typeface.createFromAsset(activity.getAssets(), "fonts/52al-arabeh.ttf");
        // Grid titles and drawer labels both use the typeface loaded from the fonts asset.
        assertEquals(arabic, title.getTypeface());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(arabic, ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.lbl1)).getTypeface());
    }

    @Test
    public void splashViewShowsTheBitmapOrBlack() {
        SplashView splash = new SplashView(app());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        splash.onBitmapLoaded(bitmap, Picasso.LoadedFrom.NETWORK);
        // A loaded bitmap becomes the view's background.
        assertEquals(bitmap, ((BitmapDrawable) splash.getBackground()).getBitmap());

        splash.onBitmapFailed(null);
        // A failed load, even with no drawable given, leaves a plain black background.
        assertEquals(Color.BLACK, ((ColorDrawable) splash.getBackground()).getColor());
    }
}
