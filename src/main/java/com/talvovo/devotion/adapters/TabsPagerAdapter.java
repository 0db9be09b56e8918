/*
 * Pages a list of tab fragments added through addTab and records the FragmentManager tag of each
 * page it instantiates. saveFragmentTags copies those tags into a Bundle. Handing that Bundle back
 * through setSavedState makes getItem return the fragment the manager restored under the saved tag
 * instead of the one added for that position. Tabs must be added before the pager asks for pages,
 * and setSavedState has to come before getItem runs for the saved tags to take effect.
 */
package com.talvovo.devotion.adapters;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Maps page position to the tag the manager gave its fragment; a page instantiated again
     * overwrites its entry.
     */
    private final Map<Integer, String> fragmentTags = new HashMap<>();
    private final List<CharSequence> titles = new ArrayList<>();
    /**
     * Empty by default so getItem works when no state was ever set.
     */
    private Bundle savedState = new Bundle();

    /**
     * For example, position 2 gives "com.talvovo.devotion.adapters.TabsPagerAdapter:2" as the bundle
     * key.
     */
    private static String tagFor(int i) {
        return TabsPagerAdapter.class.getName() + ":" + i;
    }

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        fragmentTags.put(position, ((Fragment) fragment).getTag());
        return fragment;
    }

    // Prefers a fragment restored under the tag saved for this position.
    @Override
    public Fragment getItem(int position) {
        String tag = savedState.getString(tagFor(position));
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            // A tag was saved but the manager no longer holds that fragment, so the fragment added
            // for this position is used.
            return (fragment != null) ? fragment : fragments.get(position);
        } else {
            return fragments.get(position);
        }
    }

    /**
     * Title and fragment share the same index; the page count comes from the fragment list.
     */
    public void addTab(CharSequence title, Fragment content) {
        titles.add(title);
        fragments.add(content);
    }

    public void setSavedState(Bundle bundle) {
        savedState = (bundle != null) ? bundle : new Bundle();
    }

    public void saveFragmentTags(Bundle outState) {
        // Only positions instantiated so far have a tag to save.
        for (Map.Entry<Integer, String> entry : fragmentTags.entrySet()) {
            outState.putString(tagFor(entry.getKey()), entry.getValue());
        }
    }

}
