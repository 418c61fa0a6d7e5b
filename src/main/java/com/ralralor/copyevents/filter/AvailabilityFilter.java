/*
 * Converts between event availability and the availability filter. The filter is a set of the
 * names free, busy, tentative and away stored in one preference, and each event's ContentValues
 * maps to one of those names. getAvailabilityFromValues checks an "availabilityStatus" column
 * first and then the column named by CalendarHelper.availabilityColumn, and the put methods write
 * those same columns.
 */
package com.ralralor.copyevents.filter;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.ralralor.copyevents.R;
import com.ralralor.copyevents.CalendarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi( Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
public class AvailabilityFilter {

    /**
     * "all" stands for all four names; any other value is comma-separated. Returns a new HashSet
     * that the caller may edit in place.
     */
    public static Set<String> getAvailability( SharedPreferences prefs ) {
        String value = prefs.getString( "availability", "all" );
        if( "all".equals( value ) ) {
            value = "free,busy,tentative,away";
        }
        return new HashSet<String>( Arrays.asList( value.split( "," ) ) );
    }

    /**
     * A set holding all four names is stored as "all"; otherwise the names are joined with commas
     * in the set's iteration order, so {busy, away} becomes "busy,away" or "away,busy". An empty
     * set is stored as "", which reads back as a set holding only the empty string, so no name
     * matches.
     */
    public static void saveAvailability( SharedPreferences prefs, Set<String> availability ) {
        String value;
        if( availability.contains( "free" ) && availability.contains( "busy" ) && availability.contains( "tentative" ) && availability.contains( "away" ) ) {
            value = "all";
        } else {
            value = TextUtils.join( ",", availability );
        }
        prefs.edit()
                .putString( "availability", value )
                .commit();
    }

    /**
     * Labels always appear in the fixed order free, busy, tentative, away, joined with ", ",
     * whatever the set's order.
     */
    public static String describeAvailability( Context context, Set<String> availability ) {
        List<String> list = new ArrayList<>();
        addAvailabilityLabel( context, availability, "free", R.string.free, list );
        addAvailabilityLabel( context, availability, "busy", R.string.busy, list );
        addAvailabilityLabel( context, availability, "tentative", R.string.tentative, list );
        addAvailabilityLabel( context, availability, "away", R.string.away, list );
        return TextUtils.join(", ", list );
    }

    /**
     * The pattern also removes the whitespace before the parentheses and, being greedy, everything
     * up to the last closing parenthesis, so "Busy (default)" becomes "Busy".
     */
    private static void addAvailabilityLabel( Context context, Set<String> availability, String name, int labelResId, List<String> result ) {
        if( availability.contains( name ) ) {
            String label = context.getString( labelResId );
            label = label.replaceAll( "\\s*\\(.*\\)", "" );  // strip a parenthesized suffix from the label
            result.add( label );
        }
    }

    /**
     * A status of 1, 2 or 3 takes precedence. A status of 0, any other number, or no status falls
     * back to the standard availability column. Returns "" when neither column holds a known
     * value, and "" matches no filter name.
     */
    public static String getAvailabilityFromValues( ContentValues values ) {
        Integer availabilityStatus = values.getAsInteger( "availabilityStatus" );
        if( availabilityStatus != null ) {
            if( availabilityStatus == 1 ) {
                return "tentative";
            } else if( availabilityStatus == 2 ) {
                return "busy";
            } else if( availabilityStatus == 3 ) {
                return "away";
            }
        }

        Integer availability = values.getAsInteger( CalendarHelper.availabilityColumn );
        if( availability != null ) {
            if( availability == CalendarContract.Events.AVAILABILITY_BUSY ) {
                return "busy";
            } else if( availability == CalendarContract.Events.AVAILABILITY_FREE ) {
                return "free";
            } else if( availability == CalendarContract.Events.AVAILABILITY_TENTATIVE ) {
                return "tentative";
            }
        }

        return "";
    }

    /**
     * The status numbers written by these methods (1 tentative, 2 busy, 3 away) are the ones that
     * getAvailabilityFromValues reads back.
     */
    public static void putFreeState( ContentValues values, boolean useStatusColumn ) {
        if( useStatusColumn ) {
            values.put( CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE );
            values.put( "availabilityStatus", 0 );
        } else {
            values.put( CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE );
        }
    }

    public static void putBusyState( ContentValues values, boolean useStatusColumn ) {
        if( useStatusColumn ) {
            values.put( CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY );
            values.put( "availabilityStatus", 2 );
        } else {
            values.put( CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY );
        }
    }

    public static void putTentativeState( ContentValues values, boolean useStatusColumn ) {
        if( useStatusColumn ) {
            values.put( CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY );
            values.put( "availabilityStatus", 1 );
        } else {
            values.put( CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_TENTATIVE );
        }
    }

    /**
     * When useStatusColumn is false, nothing is written.
     */
    public static void putAwayState( ContentValues values, boolean useStatusColumn ) {
        if( useStatusColumn ) {
            values.put( CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY );
            values.put( "availabilityStatus", 3 );
        }
    }

}
