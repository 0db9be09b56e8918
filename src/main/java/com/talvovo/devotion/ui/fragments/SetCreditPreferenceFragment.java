/*
 * Credits page that fills four categories of the pref_credit screen with icons, libraries, enabled
 * Bible texts and enabled fonts. createPreference builds each entry and also records its
 * CreditItem in a map by key, so the shared click listener can look it up. A click opens the
 * item's link when it has one, or else shows a dialog with its licence text when it has a licence
 * name.
 */
package com.talvovo.devotion.ui.fragments;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.ui.preference.CreditDialogFragment;
import com.talvovo.devotion.ui.preference.NonPersistentPreference;
import com.talvovo.devotion.util.AssetUtils;
import com.talvovo.devotion.util.ShareUtils;
import com.talvovo.devotion.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SetCreditPreferenceFragment extends PreferenceFragment {

	/**
	 * Maps key to credit item, filled as preferences are created; a repeated key replaces the
	 * earlier item.
	 */
	private Map<String, CreditItem> items = new HashMap<>();

	Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The link takes priority: an item with both a link and a licence name opens the link,
			// and the licence dialog appears only for items without a link.
			if (items.containsKey(preference.getKey())) {
				CreditItem item = items.get(preference.getKey());
				if (!StringUtils.isEmpty(item.link)) {
					ShareUtils.openUri(preference.getContext(), item.getLinkUri());
				} else if (!org.jsoup.internal.StringUtil.isBlank(item.licenseName)) {
					CreditDialogFragment.showCredit(SetCreditPreferenceFragment.this, item);
				}
			}
			// Returning false leaves the click unhandled, so default preference handling still
			// runs.
			return false;
		}
	};

	private void addBookCredits(PreferenceCategory cate) {
		List<BookMeta> metaList = App.getAnalytics().bookMetaTable().getEnabledBooks();
		// When no book is enabled, the KJV metadata is listed so the category is not empty.
		if (metaList.size() <= 0)
			metaList.add(BookMeta.getKJV());
		for (BookMeta meta :
				metaList) {
			// Books get an empty licence name, so a click on one can only open its link.
			cate.addPreference(createPreference(new CreditItem(meta.key, meta.copyrights, meta.title, meta.link, "")));
		}
	}

	private void addFontCredits(PreferenceCategory cate) {
		for (GraceFont font :
				App.getAnalytics().fontDao().queryEnabled()) {
			cate.addPreference(createPreference(new CreditItem(font.key, font.getTitle(), font.author, font.link, "")));
		}
	}

	private void addLibraryCredits(PreferenceCategory cate) {
		// This item has both a link and a licence name; since the link wins, a click opens the
		// link.
		cate.addPreference(createPreference(new CreditItem("color-picker", "Color Picker", "Jordan Vale",
				"https://code.example/jordan-vale/hsv-alpha-color-picker-android", "jordan-vale.color.license")));

		cate.addPreference(createPreference(new CreditItem("material-dialogs", "Material Dialogs", "Casey Marlow",
				"https://code.example/cmarlow/material-dialogs/blob/master/LICENSE.txt", "")));
	}

	private void addIconCredits(PreferenceCategory cate) {
		cate.addPreference(createPreference(new CreditItem("media-icon", "App Icon", "DesignBolts",
				"http://www.designbolts.com/2013/01/05/free-religious-symbols-icons-with-names", "")));

		cate.addPreference(createPreference(new CreditItem("bible-icon", "Bible Icon", "Sam Reyes",
				"https://commons.wikimedia.org/wiki/File:Noun_124003_ccSamReyes_bible.svg", "")));

		cate.addPreference(createPreference(new CreditItem("flag-icon", "Flag Icon", "simpleicon.com",
				"http://simpleicon.com/map-marker-20.html", "")));

	}

	/**
	 * Key, title and summary come from the item, and every entry gets the same shared listener.
	 */
	private NonPersistentPreference createPreference(CreditItem item) {
		items.put(item.key, item);
		NonPersistentPreference preference = new NonPersistentPreference(getActivity());
		preference.setKey(item.key);
		preference.setTitle(item.title);
		preference.setSummary(item.summary);
		preference.setOnPreferenceClickListener(clickListener);
		return preference;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_credit);
		setHasOptionsMenu(false);

		PreferenceScreen screen = getPreferenceScreen();
		// Each category is found by its key in the inflated XML and cast without a check.
		addIconCredits((PreferenceCategory) screen.findPreference("credit_media"));
		addLibraryCredits((PreferenceCategory) screen.findPreference("credit_controls"));
		addBookCredits((PreferenceCategory) screen.findPreference("credit_bibles"));
		addFontCredits((PreferenceCategory) screen.findPreference("credit_fonts"));
	}

	/**
	 * One credit entry, parcelable so it can be handed to the licence dialog. The Parcel
	 * constructor must read fields in exactly the order writeToParcel writes them.
	 */
	public static class CreditItem implements Parcelable {
		public final String key;
		public final String summary;
		public final String title;
		private final String link;
		private final String licenseName;

		/**
		 * Reads key, summary, title, link and licence name, matching the order in writeToParcel.
		 */
		public CreditItem(Parcel in) {
			key = in.readString();
			summary = in.readString();
			title = in.readString();
			link = in.readString();
			licenseName = in.readString();
		}

		public CreditItem(String key, String summary, String title, String link, String licenseName) {
			this.key = key;
			this.summary = summary;
			this.title = title;
			this.link = link;
			this.licenseName = licenseName;
		}

		/**
		 * A licence name "mit.txt" reads the asset "licenses/mit.txt". Any exception goes to
		 * Timber.e and yields an empty string.
		 */
		public String readLicense() {
			try {
				return AssetUtils.readAssetText(String.format("licenses/%s", licenseName));
			} catch (Exception e) {
				timber.log.Timber.e(e);
				return "";
			}
		}

		/**
		 * Parses the stored link as given; the click listener only calls this after checking the
		 * link is non-empty.
		 */
		public Uri getLinkUri() {
			return Uri.parse(link);
		}

		public static final Parcelable.Creator<CreditItem> CREATOR
				= new Parcelable.Creator<CreditItem>() {
			@Override
			public CreditItem createFromParcel(Parcel in) {
				return new CreditItem(in);
			}

			@Override
			public CreditItem[] newArray(int size) {
				return new CreditItem[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(key);
			dest.writeString(summary);
			dest.writeString(title);
			dest.writeString(link);
			dest.writeString(licenseName);
		}
	}
}
