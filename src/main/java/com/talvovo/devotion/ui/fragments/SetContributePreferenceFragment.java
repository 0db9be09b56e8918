/*
 * Contribute settings page: two entries open an email draft to the contribute address, and the
 * third opens the store link for this package. All three preferences share one click listener that
 * switches on the preference key.
 */
package com.talvovo.devotion.ui.fragments;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.talvovo.devotion.R;
import com.talvovo.devotion.util.ClipboardUtils;
import com.talvovo.devotion.util.DialogUtils;
import com.talvovo.devotion.util.ShareUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SetContributePreferenceFragment extends PreferenceFragment {

	Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			switch (preference.getKey()) {
				case "opt_contribute_translate":
				case "opt_contribute_feed": {
					String to = getString(R.string.action_contribute_mail);
					// The subject is "Contribute: " plus the preference title and the body is its
					// summary. If sendEmail reports failure, the address is copied to the
					// clipboard and a message is shown.
					if (!ShareUtils.sendEmail(preference.getContext(), to, String.format("Contribute: %s", preference.getTitle()), preference.getSummary().toString())) {
						ClipboardUtils.copyToClipboard(to, to);
						DialogUtils.showMessageRes(getActivity(), R.string.action_contribute_mail_fail);
					}
					// Returning true marks the click as handled.
					return true;
				}

				case "opt_contribute_rate": {
					Uri uri = Uri.parse(getString(R.string.action_share_link_format, "com.talvovo.devotion"));
					ShareUtils.openUri(preference.getContext(), uri);
					return true;
				}
			}
			// Any other key falls through as not handled.
			return false;
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_contribute);
		setHasOptionsMenu(false);

		findPreference("opt_contribute_translate").setOnPreferenceClickListener(clickListener);
		findPreference("opt_contribute_feed").setOnPreferenceClickListener(clickListener);
		findPreference("opt_contribute_rate").setOnPreferenceClickListener(clickListener);
	}
}
