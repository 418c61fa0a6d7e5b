/*
 * Configuration screen for the plugin host. It lists the profiles from ProfileManager, checks
 * again a profile saved in an earlier configuration, and on Done returns a result intent whose
 * bundle FireReceiver reads later. The bundle holds the action "execute" and the chosen profile
 * name, and a blurb describing the profile's sync mode goes alongside it. Without the pro unlock,
 * the pro dialog is shown and the list is disabled.
 */
package com.ralralor.copyevents.plugin.locale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ralralor.copyevents.BaseActivity;
import com.ralralor.copyevents.ErrorLogger;
import com.ralralor.copyevents.ProUpgradeHelper;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.b.SyncConfig;
import com.ralralor.copyevents.profiles.ProfileManager;

import java.util.List;

public class PluginSettingsActivity extends BaseActivity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A failure to set the title, such as when there is no support action bar, is only
            // logged, so the screen still opens.
            getSupportActionBar().setTitle(R.string.select_profile);
        } catch (Exception e) {
            Log.w("CopyCalendarEvents", e);
        }

        setContentView(R.layout.plugin_settings_activity);

        ProfileManager profileManager = new ProfileManager(this);
        List<CharSequence> profiles = profileManager.getProfiles();

        listView = (ListView) findViewById(android.R.id.list);
        // The adapter holds plain profile-name strings, which restoreSelection and
        // buildResultIntent rely on when mapping between names and rows.
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, profiles));

        if (!ProUpgradeHelper.isProUnlocked(this)) {
            ProUpgradeHelper.showProDialog(this);
            // With the list disabled the user cannot change the selection, but the Done item is
            // not affected by this call.
            listView.setEnabled(false);
        }

        // The incoming bundle is applied only on first creation; after re-creation, the saved
        // instance state is left to provide the list state.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (bundle != null) {
                restoreSelection(bundle);
            }
        }
    }

    private void restoreSelection(Bundle bundle) {
        String profile = bundle.getString("profile");

        if (!TextUtils.isEmpty(profile)) {
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
            // getPosition returns -1 when the saved profile is no longer in the list, and then no
            // row is checked.
            int pos = adapter.getPosition(profile);
            if (pos != -1) {
                listView.setItemChecked(pos, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.plugin_setings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.done) {
                Intent returnIntent = buildResultIntent();
                // A null intent means no profile is checked, so the activity stays open and shows
                // a toast instead of finishing.
                if (returnIntent != null) {
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    Toast.makeText(this, R.string.plugin_config_not_complete, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        } catch (Exception e) {
            // An exception is logged, and the item then falls through to the superclass handler.
            ErrorLogger.logError(e);
        }

        return super.onOptionsItemSelected(item);
    }

    private Intent buildResultIntent() {
        int position = listView.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION) {
            return null;
        }

        // The row item is the profile name string supplied by the adapter.
        String profile = listView.getItemAtPosition(position).toString();

        Bundle bundle = new Bundle();
        // These keys and the "execute" value are the ones FireReceiver.onReceive checks before it
        // schedules anything.
        bundle.putString("action", "execute");
        bundle.putString("profile", profile);

        ProfileManager profileManager = new ProfileManager(this);
        SharedPreferences preferences = profileManager.getProfilePrefs(profile);
        SyncConfig syncConfig = new SyncConfig(this, preferences);
        // A mode other than copy, mirror or move leaves the blurb empty.
        String blurb = "";
        if ("copy".equals(syncConfig.mode)) {
            blurb = getString(R.string.plugin_description_copy, profile);
        } else if ("mirror".equals(syncConfig.mode)) {
            blurb = getString(R.string.plugin_description_mirror, profile);
        } else if ("move".equals(syncConfig.mode)) {
            blurb = getString(R.string.plugin_description_move, profile);
        }

        Intent intent = new Intent();
        intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

        Log.i("CopyCalendarEvents", "returnIntent: " + intent.getExtras());

        return intent;
    }
}
