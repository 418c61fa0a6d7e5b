/*
 * Keeps the list of profile names as one '|'-joined string in the default shared preferences, next
 * to the selected profile name, and gives each profile its own preferences file. getProfiles reads
 * and splits that string, and saveProfiles writes it back together with the selection.
 * getProfilePrefs and getSelectedProfilePrefs open the per-profile file whose name
 * getProfilePrefsName derives.
 */
package com.ralralor.copyevents.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralralor.copyevents.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileManager {

    private Context mContext;
    private SharedPreferences mPrefs;

    public ProfileManager( Context context ) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences( context );

    }

    /**
     * Falls back to the default_profile resource string when nothing was saved. The result is a
     * new list sorted by case-sensitive String order, so "Zeta" sorts before "alpha".
     */
    public List<CharSequence> getProfiles() {
        String profiles = mPrefs.getString( "profiles", mContext.getString( R.string.default_profile ) );

        List<CharSequence> result = new ArrayList<CharSequence>();
        Collections.addAll( result, profiles.split( "\\|" ) );

        Collections.sort( result, new Comparator<Object>() {
            @Override
            public int compare( Object lhs, Object rhs ) {
                return compareNames( (CharSequence) lhs, (CharSequence) rhs );
            }
            private int compareNames( CharSequence lhs, CharSequence rhs ) {
                return lhs.toString().compareTo( rhs.toString() );
            }
        } );
        return result;
    }

    public boolean hasProfile( String name ) {
        List<CharSequence> profiles = getProfiles();
        return profiles.contains( name );
    }

    /**
     * Names must not contain '|', since getProfiles splits on it; for example ["Home","Work"] is
     * stored as "Home|Work". selectedProfile must be non-null. apply() updates the in-memory
     * preferences at once and writes them to disk later.
     */
    public void saveProfiles( List<CharSequence> profiles, CharSequence selectedProfile ) {
        StringBuilder profilesSb = new StringBuilder();
        for( CharSequence profile : profiles ) {
            if( profilesSb.length() > 0 ) {
                profilesSb.append( "|" );
            }
            profilesSb.append( profile );
        }

        mPrefs.edit()
                .putString( "profiles", profilesSb.toString() )
                .putString( "selected_profile", selectedProfile.toString() )
                .apply();

    }

    public void setSelectedProfile( String selectedProfile ) {
        mPrefs.edit()
                .putString( "selected_profile", selectedProfile )
                .apply();
    }

    /**
     * Returns null when no profile name has been stored yet or the stored name is empty.
     */
    public SharedPreferences getSelectedProfilePrefs() {
        String selectedProfile = getSelectedProfile();
        if( TextUtils.isEmpty( selectedProfile ) ) {
            return null;
        }

        return getProfilePrefs( selectedProfile );
    }

    public String getSelectedProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
        return prefs.getString( "selected_profile", null );
    }

    public SharedPreferences getProfilePrefs( CharSequence profile ) {
        return mContext.getSharedPreferences( getProfilePrefsName( profile ), 0 );
    }

    /**
     * Slashes become underscores, so "Work/Home" maps to the file "profile_Work_Home". Names that
     * differ only by '/' versus '_' therefore share one file.
     */
    public static String getProfilePrefsName( CharSequence profile ) {
        return "profile_" + profile.toString().replace( '/', '_' );
    }
}
