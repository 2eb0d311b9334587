/*
 * Saves the chosen UI language, then always leaves by starting a fresh MainActivity, which is
 * where the stored "language" preference takes effect.
 */
package com.welrevel.thousandone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welrevel.thousandone.custom.CustomActivity;

/**
 * Language choice, saved as the "language" preference; leaving returns to MainActivity,
 * which applies it
 */
public class Settings extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
    }

    /**
     * The clicked view decides: the arabic button stores "ar", and any other view stores "en".
     */
    public void chooseLanguage(View view) {
        ((Application) getApplication()).getUserPreferences().edit()
                .putString("language", view.getId() == R.id.arabic ? "ar" : "en").apply();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back is replaced by starting MainActivity and finishing, so a newly created MainActivity
        // picks up the language change.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
