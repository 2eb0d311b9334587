/*
 * LinearLayout that can be given to Picasso as a load target, and paints the downloaded bitmap as
 * its own background. onBitmapLoaded passes the bitmap to setBackgroundAllVersions. That method
 * uses setBackground on Jelly Bean (API 16) and later, and the deprecated setBackgroundDrawable
 * before that. A failed load leaves a solid black background, and nothing is shown while loading.
 */
package com.welrevel.thousandone.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welrevel.thousandone.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SplashView extends LinearLayout implements Target {

    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Public, so callers can also set a bitmap directly without going through Picasso.
     */
    public void setBackgroundAllVersions(Bitmap bitmap) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackgroundCurrent(bitmap);
        else
            setBackgroundDeprecated(bitmap);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setBackgroundAllVersions(bitmap);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundCurrent(Bitmap bitmap)
    {
        // Passing the resources lets the drawable scale for the screen density.
        setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundDeprecated(Bitmap bitmap)
    {
        // The one-argument BitmapDrawable constructor does not take the display density into
        // account.
        setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // On failure the background becomes the app's black colour resource instead of the image.
        setBackgroundResource(R.color.black);
    }

}
