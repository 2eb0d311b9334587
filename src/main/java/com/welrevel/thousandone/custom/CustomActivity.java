package com.welrevel.thousandone.custom;

import android.support.v4.app.FragmentActivity;

/**
 * Common base class for the app's activities.
 */
public class CustomActivity extends FragmentActivity {

}
