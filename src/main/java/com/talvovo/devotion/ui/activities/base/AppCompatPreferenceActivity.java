/*
 * Lets a framework PreferenceActivity show the AppCompat action bar and toolbar. It passes content
 * views, the menu inflater, the title and lifecycle events to one AppCompatDelegate. getDelegate
 * creates the delegate lazily and every override shares it, so whichever override runs first
 * creates it. Subclasses call setSupportActionBar or getSupportActionBar, and the delegate places
 * the content inside its own decor, which holds that bar.
 */
package com.talvovo.devotion.ui.activities.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * PreferenceActivity that routes its content, menus and lifecycle through an AppCompat delegate,
 * so that it can use the support action bar and toolbar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * Get the support library delegate, creating it on first use.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // The null second argument means no AppCompatCallback is given to the delegate.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * @return The {@link ActionBar} instance that can be used to perform certain actions on an
     * "action bar" e.g. set the title, etc.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Invalidation goes to the delegate, which builds the menu shown on the support action
        // bar.
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory must run before super.onCreate so the delegate's inflater factory is
        // in place before any view is inflated, because AppCompat cannot install the factory once
        // one is set.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown calls come after super, the reverse of onCreate, so the framework finishes its
        // own stop or destroy first.
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwarding the title keeps the support action bar in step with setTitle calls on the
        // activity.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes to the delegate instead of the framework window so that it lands under the
        // delegate's action bar decor. The other two setContentView overloads and addContentView
        // do the same.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
