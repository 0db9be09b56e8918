/*
 * General settings page inflated from pref_general, with the fragment's options menu turned off.
 */
package com.talvovo.devotion.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.talvovo.devotion.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SetGeneralPreferenceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
		setHasOptionsMenu(false);
	}
}
