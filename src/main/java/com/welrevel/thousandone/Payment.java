/*
 * Sits between the game list and GamePlayer and switches on the "screen" extra. In "preroll" mode
 * it hides subscribe and share and shows a Chartboost interstitial, leaving only play. Otherwise
 * it hides play and sets up billing, so billingHelper exists only in that mode. Subscribe, share
 * and play all end in play(), which forwards this screen's own intent to GamePlayer and closes
 * this screen. A successful purchase also marks the user "paid", and a share records a time that
 * isRecentlyShared reads.
 */
package com.welrevel.thousandone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.chartboost.sdk.Chartboost;
import com.welrevel.thousandone.custom.CustomActivity;
import com.welrevel.thousandone.items.Subscription;
import com.welrevel.thousandone.ui.SplashView;
import com.squareup.picasso.Picasso;

import java.util.Date;

/**
 * Shown before a game for "free" users: the "payment" screen offers the subscription or a share,
 * the "preroll" screen shows an interstitial before play
 */
public class Payment extends CustomActivity implements
        IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

    private static final String TAG = "WelreVel";
    /**
     * Request code that tags the purchase flow, so onActivityResult can hand the result back to
     * billingHelper.
     */
    private static final int PURCHASE_REQUEST = 10001;

    private Application app;
    private IabHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (Application) getApplication();
        setContentView(R.layout.payment);

        Intent intent = getIntent();
        getActionBar().setTitle(intent.getStringExtra("game"));
        ((TextView) findViewById(R.id.name)).setText(intent.getStringExtra("game"));
        ((TextView) findViewById(R.id.description)).setText(intent.getStringExtra("description"));
        Picasso.with(this).load(intent.getStringExtra("thumbnail")).into((SplashView) findViewById(R.id.splash));

        // Any value other than "preroll", including a missing extra, selects the payment mode.
        if ("preroll".equals(intent.getStringExtra("screen"))) {
            findViewById(R.id.subscribe).setVisibility(View.GONE);
            findViewById(R.id.share).setVisibility(View.GONE);
            Chartboost.showInterstitial("Preroll");
        } else {
            findViewById(R.id.play).setVisibility(View.GONE);
            billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            billingHelper.startSetup(this);
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // The setup outcome is only logged.
        Log.d(TAG, "Billing setup: " + result.getMessage());
    }

    public void subscribe(View view) {
        // This activity is both the launcher and the listener, so the outcome arrives in
        // onIabPurchaseFinished after the billing result comes back through onActivityResult.
        billingHelper.launchSubscriptionPurchaseFlow(this, Subscription.SKU, PURCHASE_REQUEST, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billingHelper is null in preroll mode; in that mode, and for results the helper does not
        // recognise, the default handling runs.
        if (billingHelper == null || billingHelper.handleActivityResult(requestCode, resultCode, data) == false) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (result.isSuccess()) {
            // Besides storing "paid", it records the payment time under "lastPayment", then opens
            // the game as play does.
            app.setSubscriptionStatus("paid");
            app.getUserPreferences().edit().putLong("lastPayment", new Date().getTime()).apply();
            play(null);
        } else {
            Log.d(TAG, "Purchase failed: " + result.getMessage());
            // On failure the screen stays open, so the user can retry or share.
            Toast.makeText(this, R.string.error_purchase, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the game's name, which unlocks the game for a week, and opens it
     */
    public void share(View view) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("game"));
        // The chooser starts before the share time is saved, and the time is saved whether or not
        // the user completes the share.
        startActivity(Intent.createChooser(send, getString(R.string.share)));

        app.getUserPreferences().edit()
                .putLong("shared_" + getIntent().getStringExtra("gameId"), new Date().getTime()).apply();
        play(view);
    }

    /**
     * Opens the game in GamePlayer with the extras this screen was given
     */
    public void play(View view) {
        // Copying the intent carries every extra this screen received, including url, orientation
        // and game, on to GamePlayer.
        Intent game = new Intent(getIntent());
        game.setClass(this, GamePlayer.class);
        startActivity(game);
        // Finishing removes this screen, so leaving the player goes back past it.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only payment mode created a helper to dispose.
        if (billingHelper != null) {
            billingHelper.dispose();
        }
    }
}
