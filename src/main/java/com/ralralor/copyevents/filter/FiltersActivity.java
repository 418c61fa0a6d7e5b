/*
 * Edits one profile's event filters on a preference screen. onResume points the preference manager
 * at that profile's own preferences file, re-inflates the filter preferences and wires listeners
 * that open editing dialogs. The past and future time-period filters share bindTimePeriodFilter,
 * keyed by a prefix, and the time-of-day filter uses bindTimeOfDayFilter. Both read their saved
 * values into final locals that the dialog listeners capture, so after a save they call themselves
 * again to refresh the summary and those captured values. Every dialog writes straight to the same
 * SharedPreferences object, sp.
 */
package com.ralralor.copyevents.filter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralralor.copyevents.BasePreferenceActivity;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.ProUpgradeHelper;
import com.ralralor.copyevents.profiles.ProfileManager;

import java.util.Set;

import util.EnableDisableLinearLayout;
import util.ErrorReporter;
import util.ViewUtils;
import util.KeyboardUtils;
import util.appcompat.RememberChoiceDialogBuilder;

public class FiltersActivity extends BasePreferenceActivity {

    @Override
    @SuppressWarnings( "deprecation" )
    protected void onResume() {
        super.onResume();
        // The profile name arrives as an intent extra. Without it there is no preferences file to
        // edit, so the activity reports the problem and closes.
        final String profile = getIntent().getStringExtra( "profile" );
        Log.i( "CopyCalendarEvents", "AdvancedOptionsActivity.onResume; profile: " + profile );

        if( profile == null ) {
            ErrorReporter.report( "Missing profile parameter." );
            finish();
            return;
        }

        // re-create the preferences each time the activity is resumed

        PreferenceManager pm = getPreferenceManager();
        // Must run before addPreferencesFromResource so the inflated preferences load and persist
        // their values in the profile's file rather than the default one; getSharedPreferences
        // then returns that same file as sp.
        pm.setSharedPreferencesName( ProfileManager.getProfilePrefsName( profile ) );

        final SharedPreferences sp = pm.getSharedPreferences();
        // addPreferencesFromResource adds to any existing screen, so the old preferences are
        // removed first to avoid duplicating them on every resume.
        PreferenceScreen root = getPreferenceScreen();
        if( root != null ) {
            root.removeAll();
        }

        addPreferencesFromResource( R.xml.filters );

        setContentView( R.layout.list );

        bindTimePeriodFilter( sp, "past_filter", "newer", R.string.time_period_past_events );
        bindTimePeriodFilter( sp, "future_filter", "older", R.string.time_period_future_events );

        // Opens the text filter list for the same profile by passing its name on as the same
        // extra.
        final Preference textFiltersPref = findPreference( "text_filters" );
        textFiltersPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                Intent intent = new Intent( FiltersActivity.this, TextFiltersActivity.class );
                intent.putExtra( "profile", profile );
                startActivity( intent );
                return true;
            }
        } );
        // The title shows the number of stored text filters, e.g. "Text filters (3)". A failure
        // while loading is only logged and leaves the plain title.
        try {
            FilterStorage filterStore = new FilterStorage( this );
            textFiltersPref.setTitle( getString( R.string.text_filters ) + " (" + filterStore.loadFilters().size() + ")" );
        } catch( Exception e ) {
            Log.w( "CopyCalendarEvents", e );
        }



        // The listener always returns true, so the change is always accepted. Unchecking also
        // shows a warning whose remember-choice key "cancelled_events_warning" lets the user
        // suppress it later.
        Preference cancelledEventsPref = findPreference( "cancelled_events" );
        cancelledEventsPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                boolean checked = (Boolean) newValue;
                if( !checked ) {
                    new RememberChoiceDialogBuilder( FiltersActivity.this, "cancelled_events_warning", R.string.label_dont_show_again )
                            .setTitle( R.string.label_warning )
                            .setMessage( R.string.cancelled_events_warning )
                            .setPositiveButton( android.R.string.ok, null )
                            .show();
                }
                return true;
            }
        } );


        final Preference availabilityPref = findPreference( "availability" );
        availabilityPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                // The set is read fresh on each click and the checkboxes edit it in place. It is
                // saved only on OK, so Cancel leaves the stored value untouched and the next click
                // starts from the stored value again.
                final Set<String> availability = AvailabilityFilter.getAvailability( sp );
                // This order must match both the availability_filter_entries array and the switch
                // below: index 0 free, 1 busy, 2 tentative, 3 away.
                boolean[] checked = new boolean[] {
                        availability.contains( "free" ),
                        availability.contains( "busy" ),
                        availability.contains( "tentative" ),
                        availability.contains( "away" ) };

                AlertDialog dialog = new AlertDialog.Builder( FiltersActivity.this )
                        .setTitle( R.string.availability_filter )
                        .setMultiChoiceItems( getResources().getStringArray( R.array.availability_filter_entries ), checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
                                String key = null;
                                switch( which ) {
                                    case 0:
                                        key = "free";
                                        break;
                                    case 1:
                                        key = "busy";
                                        break;
                                    case 2:
                                        key = "tentative";
                                        break;
                                    case 3:
                                        key = "away";
                                        break;
                                }
                                // An index beyond the four known entries leaves the set unchanged.
                                if( key == null ) {
                                    return;
                                }

                                if( isChecked ) {
                                    availability.add( key );
                                } else {
                                    availability.remove( key );
                                }
                            }
                        } )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // Persists the edited set first, then rebuilds the summary from
                                // that same set.
                                AvailabilityFilter.saveAvailability( sp, availability );
                                availabilityPref.setSummary( AvailabilityFilter.describeAvailability( FiltersActivity.this, availability ) );

                                // on Jelly Bean, warn when not all availability values are selected
                                if( availability.size() != 4 && Build.VERSION.SDK_INT == 16 ) {
                                    Toast.makeText( FiltersActivity.this, R.string.availability_filter_jelly_bean_warning_toast, Toast.LENGTH_LONG ).show();
                                }
                            }
                        } )
                        .setNegativeButton( android.R.string.cancel, null )
                        .show();
                ProUpgradeHelper.disableDialogContent( dialog );
                return true;
            }
        } );
        // The initial summary lists the labels of the saved availability names, e.g. "Free, Busy".
        availabilityPref.setSummary( AvailabilityFilter.describeAvailability( this, AvailabilityFilter.getAvailability( sp ) ) );


        // The summary mirrors the display entry of the selected value, both when the screen is
        // built and on each change.
        final ListPreference privacyPref = (ListPreference) findPreference( "privacy" );
        privacyPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                try {
                    // Maps the new value to its display entry. findIndexOfValue returns -1 for an
                    // unknown value, and the resulting index exception is caught, so the summary
                    // keeps its old text while the change is still accepted.
                    privacyPref.setSummary( privacyPref.getEntries()[ privacyPref.findIndexOfValue( newValue.toString() ) ] );
                } catch( Exception e ) {
                    e.printStackTrace();
                }
                return true;
            }
        } );
        try {
            // getEntry reflects the persisted value. Any error is only printed, and the summary
            // stays as the XML left it.
            privacyPref.setSummary( privacyPref.getEntry() );
        } catch( Exception e ) {
            e.printStackTrace();
        }



        final Preference dayOfWeekPref = findPreference( "day_of_week_filter" );
        // The summary shows the day names for the saved mask.
        dayOfWeekPref.setSummary( DayOfWeekFilter.getDayNames( this, DayOfWeekFilter.loadDayMask( sp ) ) );
        dayOfWeekPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                // The instance initializer loads the saved mask into the dialog before it is
                // shown, so each opening starts from the stored days rather than from the previous
                // dialog's state.
                new DayOfWeekDialog( FiltersActivity.this ) {
                    {
                        setDayMask( DayOfWeekFilter.loadDayMask( sp ) );
                    }

                    @Override
                    protected void onConfirmed() {
                        int dayMask = getDayMask();
                        // The mask is stored as a decimal string, the form that loadDayMask reads
                        // back. commit writes it synchronously before the summary is updated.
                        sp.edit().putString( "day_of_week_filter", Integer.toString( dayMask ) ).commit();
                        dayOfWeekPref.setSummary( DayOfWeekFilter.getDayNames( FiltersActivity.this, dayMask ) );
                    }
                }.show();
                return true;
            }
        } );


        bindTimeOfDayFilter( sp );

    }

    /**
     * Binds the past or future time-period preference. It reads prefix + "_type", "_value" and
     * "_unit", sets the summary, and installs a click listener that edits those keys in a dialog.
     * A value of 0 means no limit and shows the "all" text. For example, type "newer", value 3 and
     * unit "week" give the newer_than text followed by the weeks plural for 3. An unrecognised
     * type drops the prefix text, and an unrecognised unit drops the amount.
     */
    private void bindTimePeriodFilter( final SharedPreferences sp, final String prefix, final String defaultTypeName, final int titleResId ) {
        Preference timePeriodPref = findPreference( prefix );

        // defaultTypeName is used only while no type has been saved; the unit defaults to "day".
        final String typeName = sp.getString( prefix + "_type", defaultTypeName );
        final int value = sp.getInt( prefix + "_value", 0 );
        final String unit = sp.getString( prefix + "_unit", "day" );
        if( value == 0 ) {
            timePeriodPref.setSummary( R.string.all );
        } else {
            String summary = "";
            if( "newer".equals( typeName ) ) {
                summary = getString( R.string.newer_than ) + " ";
            } else if( "older".equals( typeName ) ) {
                summary = getString( R.string.older_than ) + " ";
            }
            if( "hour".equals( unit ) ) {
                summary += getResources().getQuantityString( R.plurals.hours, value, value );
            } else if( "day".equals( unit ) ) {
                summary += getResources().getQuantityString( R.plurals.days, value, value );
            } else if( "week".equals( unit ) ) {
                summary += getResources().getQuantityString( R.plurals.weeks, value, value );
            } else if( "month".equals( unit ) ) {
                summary += getResources().getQuantityString( R.plurals.months, value, value );
            }
            timePeriodPref.setSummary( summary );
        }

        // The listener captures typeName, value and unit as read during this bind, so the dialog
        // always opens with the values from the last bind.
        timePeriodPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                final FiltersActivity activity = FiltersActivity.this;

                // "All", "newer than" and "older than" are mutually exclusive radio buttons placed
                // above a number field and a unit spinner.
                RadioGroup radioGroup = new RadioGroup( activity );
                radioGroup.setOrientation( RadioGroup.VERTICAL );

                final RadioButton noFilterBtn = new AppCompatRadioButton( activity );
                noFilterBtn.setText( R.string.all );
                noFilterBtn.setTextAppearance( activity, android.R.style.TextAppearance );

                final RadioButton newerThanBtn = new AppCompatRadioButton( activity );
                newerThanBtn.setText( R.string.newer_than );
                newerThanBtn.setTextAppearance( activity, android.R.style.TextAppearance );

                final RadioButton olderThanBtn = new AppCompatRadioButton( activity );
                olderThanBtn.setText( R.string.older_than );
                olderThanBtn.setTextAppearance( activity, android.R.style.TextAppearance );

                radioGroup.addView( noFilterBtn );
                radioGroup.addView( newerThanBtn );
                radioGroup.addView( olderThanBtn );

                ViewUtils.setPaddingLeftDp( noFilterBtn, 12.0F );
                ViewUtils.setPaddingLeftDp( newerThanBtn, 12.0F );
                ViewUtils.setPaddingLeftDp( olderThanBtn, 12.0F );

                final EditText editText = new AppCompatEditText( activity );
                editText.setInputType( InputType.TYPE_CLASS_NUMBER );
                editText.setHint( R.string.time_period );
                editText.setWidth( ViewUtils.dpToPx( activity, 120.0F ) );
                editText.setTextAppearance( activity, android.R.style.TextAppearance );
                // Only a real limit is pre-filled and selected so it can be typed over. With 0 the
                // field stays empty and shows the hint.
                if( value != 0 ) {
                    editText.setText( "" + value );
                    editText.setSelectAllOnFocus( true );
                    KeyboardUtils.requestKeyboard( editText );
                }

                final Spinner spinner = new Spinner( activity );
                // The unit order hours, days, weeks, months must match both the setSelection
                // mapping below and the switch in the OK handler.
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>( activity, R.layout.simple_spinner_item, new String[] {
                        getString( R.string.hours_label ),
                        getString( R.string.days_label ),
                        getString( R.string.weeks_label),
                        getString( R.string.months_label ) } );
                spinnerAdapter.setDropDownViewResource( R.layout.support_simple_spinner_dropdown_item );
                spinner.setAdapter( spinnerAdapter );
                // With the default unit "day" the spinner starts at index 1. An unknown unit
                // leaves the spinner's initial selection.
                if( "hour".equals( unit ) ) {
                    spinner.setSelection( 0 );
                } else if( "day".equals( unit ) ) {
                    spinner.setSelection( 1 );
                } else if( "week".equals( unit ) ) {
                    spinner.setSelection( 2 );
                } else if( "month".equals( unit ) ) {
                    spinner.setSelection( 3 );
                }

                // The listeners are installed before the setChecked calls below, so the initial
                // check already enables or disables the number field and spinner.
                noFilterBtn.setOnCheckedChangeListener( new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged( final CompoundButton buttonView, boolean isChecked ) {
                        if( isChecked ) {
                            editText.setEnabled( false );
                            spinner.setEnabled( false );
                            // clear the selection and re-set the text so the cursor is redrawn
                            editText.setSelection( 0, 0 );
                            // The two setText calls also fire the text watcher added in onShow,
                            // which recomputes whether OK is enabled for the new radio choice.
                            buttonView.post( new Runnable() {
                                @Override
                                public void run() {
                                    String text = editText.getText().toString();
                                    editText.setText( text + " " );
                                    editText.setText( text );
                                }
                            } );
                        }
                    }
                } );

                // Newer and older behave the same: they enable the inputs, focus the field, select
                // its text and show the keyboard once the posted runnable runs.
                newerThanBtn.setOnCheckedChangeListener( new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged( final CompoundButton buttonView, boolean isChecked ) {
                        if( isChecked ) {
                            editText.setEnabled( true );
                            spinner.setEnabled( true );
                            editText.requestFocus();
                            editText.selectAll();
                            KeyboardUtils.requestKeyboard( editText );
                            buttonView.post( new Runnable() {
                                @Override
                                public void run() {
                                    String text = editText.getText().toString();
                                    editText.setText( text + " " );
                                    editText.setText( text );
                                    KeyboardUtils.showKeyboard( editText );
                                }
                            } );
                        }
                    }
                } );
                olderThanBtn.setOnCheckedChangeListener( new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged( final CompoundButton buttonView, boolean isChecked ) {
                        if( isChecked ) {
                            editText.setEnabled( true );
                            spinner.setEnabled( true );
                            editText.requestFocus();
                            editText.selectAll();
                            KeyboardUtils.requestKeyboard( editText );
                            buttonView.post( new Runnable() {
                                @Override
                                public void run() {
                                    String text = editText.getText().toString();
                                    editText.setText( text + " " );
                                    editText.setText( text );
                                    KeyboardUtils.showKeyboard( editText );
                                }
                            } );
                        }
                    }
                } );

                // With a nonzero value exactly one of newer or older starts checked, but only if
                // the saved type is "newer" or "older"; any other type leaves none checked.
                noFilterBtn.setChecked( value == 0 );
                newerThanBtn.setChecked( value != 0 && "newer".equals( typeName ) );
                olderThanBtn.setChecked( value != 0 && "older".equals( typeName ) );

                LinearLayout linearLayout = new EnableDisableLinearLayout( activity );
                linearLayout.setOrientation( LinearLayout.VERTICAL );
                ViewUtils.setPaddingDp( linearLayout, 16.0F );
                linearLayout.addView( radioGroup );
                LinearLayout linearLayout2 = new LinearLayout( activity );
                linearLayout2.addView( editText );
                linearLayout2.addView( spinner );
                linearLayout.addView( linearLayout2 );

                final AlertDialog dialog = new AlertDialog.Builder( activity )
                        .setTitle( titleResId )
                        .setView( linearLayout )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                SharedPreferences.Editor edit = sp.edit();
                                // Choosing "all" writes only a zero value. The stored type and
                                // unit stay in place, so the unit is preselected the next time the
                                // dialog opens.
                                if( noFilterBtn.isChecked() ) {
                                    edit.putInt( prefix + "_value", 0 );

                                } else {
                                    if( newerThanBtn.isChecked() ) {
                                        edit.putString( prefix + "_type", "newer" );
                                    } else if( olderThanBtn.isChecked() ) {
                                        edit.putString( prefix + "_type", "older" );
                                    }
                                    // An empty or unparsable number, or one beyond int range such
                                    // as "9999999999", stores 0, which turns the filter off.
                                    try {
                                        edit.putInt( prefix + "_value", Integer.parseInt( editText.getText().toString() ) );
                                    } catch( Exception e ) {
                                        Log.w( "CopyCalendarEvents", e );
                                        edit.putInt( prefix + "_value", 0 );
                                    }
                                    // Position 0 is hours, 1 days and 2 weeks; any other position
                                    // falls through to months.
                                    switch( spinner.getSelectedItemPosition() ) {
                                        case 0:
                                            edit.putString( prefix + "_unit", "hour" );
                                            break;
                                        case 1:
                                            edit.putString( prefix + "_unit", "day" );
                                            break;
                                        case 2:
                                            edit.putString( prefix + "_unit", "week" );
                                            break;
                                        default:
                                            edit.putString( prefix + "_unit", "month" );
                                            break;
                                    }
                                }
                                edit.commit();

                                // Rebinding refreshes the summary and replaces this listener, so
                                // the next opening sees the values just committed.
                                bindTimePeriodFilter( sp, prefix, defaultTypeName, titleResId );
                            }
                        } )
                        .setNegativeButton( android.R.string.cancel, null )
                        .create();

                // A dialog's buttons exist only after it is shown, so the check that enables the
                // OK button is attached here.
                dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow( final DialogInterface ignored ) {
                        TextWatcher textWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged( CharSequence charSequence, int i, int i2, int i3 ) {
                            }

                            @Override
                            public void onTextChanged( CharSequence charSequence, int i, int i2, int i3 ) {
                            }

                            @Override
                            public void afterTextChanged( Editable editable ) {
                                // OK stays disabled while a newer or older limit is chosen but no
                                // number has been entered.
                                dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( noFilterBtn.isChecked() || !TextUtils.isEmpty( editable.toString() ) );
                            }
                        };
                        editText.addTextChangedListener( textWatcher );
                        // Runs once right away so OK starts in the right state before any typing.
                        textWatcher.afterTextChanged( editText.getText() );
                    }
                } );
                dialog.show();
                ProUpgradeHelper.disableDialogContent( dialog );
                return true;
            }
        } );
    }

    /**
     * Reads the time-of-day range, shows it as "from — to" and opens a TimeRangeDialog to edit it.
     * The defaults run from hour 0, minute 0 to hour 24, minute 0, which covers the whole day, so
     * the end hour may be 24. Saving commits all four values together and then rebinds, so both
     * the summary and the values captured for the next dialog are updated.
     */
    private void bindTimeOfDayFilter( final SharedPreferences sp ) {
        final int fromHour = sp.getInt( "time_of_day_filter_from_hour", 0 );
        final int fromMinute = sp.getInt( "time_of_day_filter_from_minute", 0 );
        final int toHour = sp.getInt( "time_of_day_filter_to_hour", 24 );
        final int toMinute = sp.getInt( "time_of_day_filter_to_minute", 0 );

        final Preference timeOfDayPref = findPreference( "time_of_day_filter" );
        String fromTimeLabel = TimeRangeDialog.formatTime( fromHour, fromMinute );
        String toTimeLabel = TimeRangeDialog.formatTime( toHour, toMinute );
        timeOfDayPref.setSummary( fromTimeLabel + " \u2014 " + toTimeLabel );
        timeOfDayPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                new TimeRangeDialog( FiltersActivity.this, fromHour, fromMinute, toHour, toMinute ) {
                    @Override
                    protected void onRangeSelected( int fromHour, int fromMinute, int toHour, int toMinute ) {
                        sp.edit()
                                .putInt( "time_of_day_filter_from_hour", fromHour )
                                .putInt( "time_of_day_filter_from_minute", fromMinute )
                                .putInt( "time_of_day_filter_to_hour", toHour )
                                .putInt( "time_of_day_filter_to_minute", toMinute )
                                .commit();
                        bindTimeOfDayFilter( sp );
                    }
                }.show();
                return true;
            }
        } );
    }

}
