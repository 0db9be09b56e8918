/*
 * Builds the theme page from pref_theme and keeps two groups of checkboxes exclusive: light and
 * dark for the theme, and blank, wallpaper and picture for the background. Checking one box clears
 * its whole group and then re-checks it, and a theme choice asks ThemeUtils to recreate the
 * activity. At attach, the host activity is stored when it implements the picker interfaces. A
 * picked file is saved to ThemePrefs and sets the picture entry's summary.
 */
package com.talvovo.devotion.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.ui.preference.RadioButtonPreference;
import com.talvovo.devotion.ui.views.FilePickerHost;
import com.talvovo.devotion.ui.views.FileResultListener;
import com.talvovo.devotion.ui.views.ReadinessCheck;
import com.talvovo.devotion.util.ThemeUtils;

import java.io.File;

/**
 * Theme and background settings. The checkboxes behave as two exclusive groups, and the host
 * activity supplies file picking and the image picker.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SetThemePreferenceFragment extends PreferenceFragment implements FileResultListener {
	/**
	 * Handler created on the thread that builds the fragment and passed to ThemeUtils for the
	 * recreate step.
	 */
	Handler handler = new Handler();

	/**
	 * After binding, the listener runs once with the preference's stored state, so each group
	 * starts consistent; an unchecked value changes nothing.
	 */
	private static void bindChangeListener(Preference preference, Preference.OnPreferenceChangeListener valueChangeListener) {
		preference.setOnPreferenceChangeListener(valueChangeListener);

		valueChangeListener.onPreferenceChange(preference,
				AppPrefs.isEnabled(preference));
	}

	private Preference.OnPreferenceChangeListener themeChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// The value is cast to boolean, so this listener suits only checkbox-style
			// preferences.
			boolean checked = (boolean) value;
			if (checked) {
				setCheckBoxState("opt_theme_light", false);
				setCheckBoxState("opt_theme_dark", false);
				// Clearing both boxes and then setting the chosen key leaves exactly one theme
				// checked.
				setCheckBoxState(preference.getKey(), true);
				ThemeUtils.recreateIfThemeChanged(( Activity )preference.getContext(), handler, false);
			}
			// Returning true lets the new value be stored.
			return true;
		}
	};

	private Preference.OnPreferenceChangeListener backgroundChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			boolean checked = (boolean) value;
			if (checked) {
				setCheckBoxState("opt_theme_background_blank", false);
				setCheckBoxState("opt_theme_background_wallpaper", false);
				setCheckBoxState("opt_theme_background_picture", false);
				setCheckBoxState(preference.getKey(), true);
			}
			return true;
		}
	};

	/**
	 * The background-picture entry; its summary shows whether a picture file is set.
	 */
	RadioButtonPreference picturePreference;

	Preference.OnPreferenceClickListener pictureClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The result is true only when the picture option is already checked and the host
			// opens the image picker. Without a ReadinessCheck host it is always false.
			boolean checked = ((RadioButtonPreference) preference).isChecked();
			return checked && readinessCheck != null && readinessCheck.pickImage();
		}
	};

	private void updateBackgroundSummary(Preference preference, File pictureFile) {
		// A null file shows the blank summary, and any file shows the picture summary.
		preference.setSummary(pictureFile == null ? R.string.pref_theme_background_blank :
				R.string.pref_theme_background_picture);
	}

	private void setCheckBoxState(String key, boolean value) {
		// The key must exist and be a CheckBoxPreference, or this throws.
		CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
		preference.setChecked(value);
	}

	@Override
	public void onFilePicked(File pictureFile) {
		// The path is saved first, then the summary is updated to match it.
		AppPrefs.ThemePrefs.setBackgroundPicturePath(pictureFile);
		updateBackgroundSummary(picturePreference, pictureFile);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FilePickerHost) {
			backgroundCallback = (FilePickerHost) activity;
			backgroundCallback.attachListener(this);
		}
		if (activity instanceof ReadinessCheck) {
			readinessCheck = (ReadinessCheck) activity;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FilePickerHost) {
			backgroundCallback = (FilePickerHost) context;
			backgroundCallback.attachListener(this);
		}
		if (context instanceof ReadinessCheck) {
			readinessCheck = (ReadinessCheck) context;
		}
	}

	/**
	 * Host interfaces; each is null when the host activity does not implement it.
	 */
	private FilePickerHost backgroundCallback;
	private ReadinessCheck readinessCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_theme);
		setHasOptionsMenu(false);

		bindChangeListener(findPreference("opt_theme_light"), themeChangeListener);
		bindChangeListener(findPreference("opt_theme_dark"), themeChangeListener);

		bindChangeListener(findPreference("opt_theme_background_blank"), backgroundChangeListener);
		bindChangeListener(findPreference("opt_theme_background_wallpaper"), backgroundChangeListener);
		picturePreference = (RadioButtonPreference) findPreference("opt_theme_background_picture");
		picturePreference.setOnPreferenceClickListener(pictureClickListener);
		bindChangeListener(picturePreference, backgroundChangeListener);
		// The summary starts from the stored picture file, null meaning none.
		File pictureFile = AppPrefs.ThemePrefs.getBackgroundPictureFile();
		updateBackgroundSummary(picturePreference, pictureFile);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
