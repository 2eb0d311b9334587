/*
 * Shows a game full screen. It reads the "orientation", "game" and "url" extras passed on by
 * Payment or the game list, locks the screen orientation, titles the action bar, and loads the url
 * into a WebView with JavaScript enabled.
 */
package com.welrevel.thousandone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrevel.thousandone.custom.CustomActivity;

/**
 * Plays a game's url in a full screen WebView, in the game's orientation
 */
public class GamePlayer extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only the exact value "portrait" gives portrait; a missing or different value falls
        // through to landscape.
        if ("portrait".equals(intent.getStringExtra("orientation"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getActionBar().setTitle(intent.getStringExtra("game"));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the player rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(intent.getStringExtra("url"));
    }
}
