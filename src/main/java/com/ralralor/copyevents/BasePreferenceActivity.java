/*
 * Base of the preference screens (copy options, advanced options, filters): a PreferenceActivity
 * that gets an AppCompat action bar through AppCompatDelegate, so its theme is AppCompat and the
 * support AlertDialogs it shows work. The Up arrow acts as Back.
 */
package com.ralralor.copyevents;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.MenuItem;

public class BasePreferenceActivity extends PreferenceActivity {
    /**
     * The one AppCompatDelegate that supplies the action bar; every lifecycle and view override
     * below forwards to it, so all of them share this instance.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        // Created on first use, which is the first line of onCreate, so no forwarder ever sees a
        // second delegate; no AppCompatCallback is passed.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate run before super.onCreate, so views
        // inflated afterwards get AppCompat styling.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The support action bar exists only after the delegate's onCreate, so this must stay
        // after the calls above.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is placed through the delegate, under its AppCompat action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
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
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Mirrors every title change into the support action bar, which the platform title would
        // otherwise not update.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation goes to the delegate, which owns the support action bar's menu.
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow runs onBackPressed, so it exits the same way as the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
