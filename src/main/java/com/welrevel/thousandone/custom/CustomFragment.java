/*
 * Empty Fragment subclass that the app's fragments, such as Games, extend; it adds no behaviour of
 * its own.
 */
package com.welrevel.thousandone.custom;

import android.support.v4.app.Fragment;

/**
 * Common base class for the app's fragments.
 */
public class CustomFragment extends Fragment {

	public CustomFragment() {
		super();
	}

}
