/*
 * TextView that switches to a bundled Arabic typeface from assets when the device language is
 * Arabic. It keeps the default font for every other language, and also when the font fails to
 * load.
 */
package com.welrevel.thousandone.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.Locale;

public class CustomTextView extends TextView {

	/**
	 * TextView that uses a custom Arabic font when the device locale is Arabic
	 *
	 * @param context
	 * @param attrs
	 */
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Returns early in the layout editor preview, so the preview renders without reading the
		// locale or the assets.
		if (isInEditMode())
			return;

		Locale current = getResources().getConfiguration().locale;

		if (current.getLanguage().equals("ar")) {
			try {
				Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/52al-arabeh.ttf");
				setTypeface(type);
			} catch (RuntimeException e) {
				Log.e("CustomTextView", "Something wrong with custom Arabic font", e);
			}
		}
		
	}
}
