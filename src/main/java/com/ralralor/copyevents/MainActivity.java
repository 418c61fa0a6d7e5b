/*
 * Hosts the main screen: a drawer that lists calendar-copy profiles, a preference fragment for the
 * selected profile, and the flow that fetches events, asks for confirmation and then runs a copy,
 * mirror or move. Settings for each profile live in their own SharedPreferences, obtained through
 * ProfileManager. The default preferences hold app-wide flags and are watched for profile
 * switches. A run goes from startPreview, which validates the settings and fetches events into the
 * static eventsByCalendar, to showCopyConfirmation, and then to startCopy, which passes a chain of
 * warning dialogs before CalendarSync.sync. findPrefByKey needs the settings fragment that
 * onCreate installs before any summary or listener code runs, and profiles can be backed up to,
 * and restored from, a zip of their preference XML files.
 */
package com.ralralor.copyevents;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.ralralor.copyevents.filter.FiltersActivity;
import com.ralralor.copyevents.profiles.ProfileManager;
import com.ralralor.copyevents.schedule.BootScheduler;
import com.ralralor.copyevents.b.CalendarSync;
import com.ralralor.copyevents.b.SyncConfig;
import com.ralralor.copyevents.util.AppUpgrader;
import com.ralralor.copyevents.util.BackgroundTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import util.ActivityInitializer;
import util.ActivityRestarter;
import util.AppUtil;
import util.ErrorReporter;
import util.KeyboardUtils;
import util.LayoutUtils;
import util.OrientationLock;
import util.PreferenceFragmentBase;
import util.SharedPreferencesUtils;
import util.ViewUtils;
import util.appcompat.RememberChoiceDialogBuilder;
import util.appcompat.TextInputDialogBuilder;
import util.filedialog.FileDialog;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		PreferenceFragmentBase.ScreenCallback {
	private static final String logTag = MainActivity.class.getSimpleName();

	/**
	 * Set when the user opens PreviewActivity from the confirmation dialog. onResume reads it once
	 * and reopens the confirmation, so coming back from the preview lands on the same prompt.
	 */
	static boolean openPreviewOnResume;
    /**
     * IDs of fetched events that the user left out. The confirmation message subtracts them from
     * the total, the series-exception check skips them, and they are passed to CalendarSync.sync.
     * The set is cleared only when the selected profile changes.
     */
    static final Set<String> excludedEventIds = new HashSet<>();
	/**
	 * Result of the latest fetch, replaced as a whole by startPreview and updatePreviewFragment.
	 * totalEventCount counts it, and startCopy iterates it, so a fetch must have happened before a
	 * copy starts.
	 */
	static Map<String, ArrayList<ContentValues>> eventsByCalendar;
	/**
	 * Queue for preview refresh tasks. Its pop returns one task and then clears whatever else is
	 * queued, so a burst of setting changes yields at most one task per pop rather than one fetch
	 * per change.
	 */
	private static BackgroundTaskQueue pendingActions = new BackgroundTaskQueue() {
		@Override
		public synchronized Runnable pop() {
			Runnable task = (Runnable) super.pop();
			clear();
			return task;
		}
	};

	/**
	 * The last dialog opened by showMessage, kept so that a permission result can dismiss it; only
	 * the most recent message is tracked.
	 */
	private AlertDialog messageDialog;
	private NavigationView navigationView;
	private DrawerLayout drawerLayout;
	private ProfileManager profiles;
	private CalendarHelper calendars;
	/**
	 * Each flag lets its warning appear at most once per activity instance. The zero-calendar and
	 * one-calendar messages share the first flag.
	 */
	private boolean noCalendarsWarningShown;
	private boolean noWritableCalendarsWarningShown;
	private SharedPreferences defaultPrefs;
	/**
	 * Replaced each time the profile changes; every findPrefByKey call goes through it.
	 */
	private SettingsFragment preferencesFragment;
	/**
	 * Views of the schedule dialog that is currently open. They are reassigned each time the
	 * dialog is shown and are read by saveScheduleTime and updateScheduleSwitch.
	 */
	private TimePicker scheduleTimePicker;
	private CompoundButton scheduleSwitch;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; used for the
	 * delayed preference and summary updates.
	 */
	private Handler uiHandler = new Handler();

	@Override @SuppressLint("SwitchIntDef")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		ActivityInitializer.init(this);

		profiles = new ProfileManager(this);

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and unregistered in onDestroy; the listener acts only on the
		// selected_profile key.
		defaultPrefs.registerOnSharedPreferenceChangeListener(this);

		setContentView(R.layout.activity_main);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// A transparent scrim keeps the content under an open drawer from being dimmed.
		drawerLayout.setScrimColor(Color.TRANSPARENT);

		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		// The drawer header, navigation listener and toolbar are set up inside one try. A failure
		// there is only logged, and the rest of onCreate still builds the menu and preferences.
		try {
			View headerView = navigationView.getHeaderView(0);
			ImageView bannerView = (ImageView) headerView.findViewById(R.id.banner);
			// The switch compares against the Calendar month constants, so every month hits
			// exactly one case; for example March, April and May pick the spring banner.
			int month = Calendar.getInstance().get(Calendar.MONTH);
			switch (month) {
			case Calendar.DECEMBER:
			case Calendar.JANUARY:
			case Calendar.FEBRUARY:
				bannerView.setImageResource(R.drawable.banner_winter);
				break;

			case Calendar.MARCH:
			case Calendar.APRIL:
			case Calendar.MAY:
				bannerView.setImageResource(R.drawable.banner_spring);
				break;

			case Calendar.JUNE:
			case Calendar.JULY:
			case Calendar.AUGUST:
				bannerView.setImageResource(R.drawable.banner_summer);
				break;

			case Calendar.SEPTEMBER:
			case Calendar.OCTOBER:
			case Calendar.NOVEMBER:
				bannerView.setImageResource(R.drawable.banner_autumn);
				break;
			}

			navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(@NonNull MenuItem item) {
					switch (item.getItemId()) {
					case R.id.privacy_policy:
						openPrivacyPolicy();
						drawerLayout.closeDrawers();
						return true;

					case R.id.rate_app:
						rateApp();
						drawerLayout.closeDrawers();
						return true;

					case R.id.send_feedback:
						sendFeedback();
						drawerLayout.closeDrawers();
						return true;

					// On API 19 and later the system document picker is used and its result comes
					// back in onActivityResult; older devices get the in-app file dialog.
					case R.id.backup_profiles:
						if (Build.VERSION.SDK_INT >= 19) {
							startBackupFileChooser();
						} else {
							backupProfiles();
						}
						drawerLayout.closeDrawers();
						return true;

					// Restore requires the pro unlock. When it is locked, the drawer stays open
					// behind the pro dialog.
					case R.id.restore_profiles:
						if (!ProUpgradeHelperProxy.isProUnlocked(MainActivity.this)) {
							ProUpgradeHelperProxy.showProDialog(MainActivity.this);
						} else {
							if (Build.VERSION.SDK_INT >= 19) {
								startRestoreFileChooser();
							} else {
								restoreProfiles();
							}
							drawerLayout.closeDrawers();
						}
						return true;

					// rebuildDrawerMenu adds profile entries through menu.add(title), which gives
					// them item ID 0. So ID 0 marks a profile, and the item's title is the profile
					// name.
					default:
						if (item.getItemId() == 0) {
							profiles.setSelectedProfile(item.getTitle().toString());
							rebuildDrawerMenu();
							drawerLayout.closeDrawers();
							return true;
						}
						return false;
					}
				}
			});

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			drawerLayout.addDrawerListener(toggle);
			toggle.syncState();
		} catch (Exception e) {
			Log.w(logTag, e);
		}

		// Runs outside the try above, so it needs navigationView to be found even when the header
		// setup failed.
		rebuildDrawerMenu();

		initPreferences();

		// Unlocked users go straight to the preview hint and the calendar permission check. Other
		// users see those only after dismissing the no-pro dialog, so the dialogs never stack.
		try {
			if (ProUpgradeHelperProxy.isProUnlocked(this)) {
				showFabPreviewInfo();
				ProUpgradeHelperProxy.hasAnyCalendarPermission(this);
			} else {
				AlertDialog dialog = showNoProDialog();
				if (dialog != null) {
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							showFabPreviewInfo();
							ProUpgradeHelperProxy.hasAnyCalendarPermission(MainActivity.this);
						}
					});
				}
			}
		} catch (Exception e) {
			Log.w(logTag, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt on every resume so that calendars added or removed elsewhere, or newly granted
		// permissions, are picked up before the summaries below are recomputed.
		refreshCalendars();

		// Cleared before use so the confirmation reopens only once per trip to the preview.
		if (openPreviewOnResume) {
			openPreviewOnResume = false;
			showCopyConfirmation(this, calendars, getSelectedProfile(), getProfilePrefs());
		}

		refreshSummaries();
		// Must follow refreshCalendars, because the writability check reads the fresh
		// CalendarHelper.
		resetMoveModeIfInvalid();
		updateScheduleSummary();

		AppUpgrader.logAppOpen();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any message still open when a permission request returns is dismissed.
		if (messageDialog != null) {
			messageDialog.dismiss();
			messageDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity directly instead of using the default back handling.
		finish();
	}

	public void openPrivacyPolicy() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/app/privacy/")));
		} catch (Exception e) {
			Log.w(logTag, e);
			ErrorReporter.showErrorToast("Failed to open browser.", e);
		}
	}

	public void sendFeedback() {
		AppUtil.sendSupportEmail(this);
	}
	
	public void rateApp() {
		AppUtil.openPlayStore(this);
	}

	private void showFabPreviewInfo() {
		try {
			// The hint appears on every launch until the user taps its action; only that tap
			// stores fab_preview_info.
			boolean shown = defaultPrefs.getBoolean("fab_preview_info", false);
			if (!shown) {
				Snackbar.make(findViewById(R.id.root), R.string.fab_preview_info, Snackbar.LENGTH_LONG)
						.setAction(R.string.got_it, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								defaultPrefs.edit().putBoolean("fab_preview_info", true).apply();
							}
						})
						.show();
			}
		} catch (Exception e) {
			Log.w(logTag, e);
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// intentionally does not call super
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Package-visible because CopyTaskCallback calls it after a sync to pick up calendar changes.
	 * The rebuilt helper replaces the one that every picker, summary and fetch uses.
	 */
	final void refreshCalendars() {
		calendars = new CalendarHelper(this);
		
		int calendarsCount = calendars.getCalendars().size();
		int writableCalendarsCount = calendars.getWritableCalendars().size();
		
		// The checks exclude each other. The no-writable warning is considered only with at least
		// two calendars, and the no-calendars warning is skipped when calendar permission is
		// missing, because the list is then empty anyway.
		if (calendarsCount == 0) {
            if (ProUpgradeHelperProxy.hasCalendarPermissions(this)) {
                if (!noCalendarsWarningShown) {
                    noCalendarsWarningShown = true;
					showMessage(this, getString(R.string.no_calendars_found));
				}
            }
		} else if (calendarsCount == 1) {
			if (!noCalendarsWarningShown) {
				noCalendarsWarningShown = true;
				showMessage(this, getString(R.string.one_calendar_found));
            }
		} else if (writableCalendarsCount == 0) {
			if (!noWritableCalendarsWarningShown) {
				noWritableCalendarsWarningShown = true;
				showMessage(this, getString(R.string.no_writable_calendars_found));
            }
		}
		
		// findPrefByKey returns null before the fragment has created these preferences, and the
		// call then throws; onStartScreen's retry depends on that exception.
		findPrefByKey("source_calendar").setOnPreferenceClickListener(sourceCalendarClickListener());
		findPrefByKey("target_calendar").setOnPreferenceClickListener(targetCalendarClickListener());

		updatePreviewFragment();
	}

	private Preference.OnPreferenceClickListener sourceCalendarClickListener() {
		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Re-runs the permission check on every click; the picker opens only if the
				// current CalendarHelper lists at least one calendar.
				ProUpgradeHelperProxy.hasAnyCalendarPermission(MainActivity.this);
				if (calendars.getCalendars().isEmpty()) {
					showMessage(MainActivity.this, getString(R.string.no_calendars_found));
				} else {
					showSourceCalendarPicker();
				}
				return true;
			}
		};
	}

	private Preference.OnPreferenceClickListener targetCalendarClickListener() {
		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ProUpgradeHelperProxy.hasAnyCalendarPermission(MainActivity.this);
				if (calendars.getWritableCalendars().isEmpty()) {
					showMessage(MainActivity.this, getString(R.string.no_writable_calendars_found));
				} else {
					showTargetCalendarPicker();
				}
				return true;
			}
		};
	}

	private void showSourceCalendarPicker() {
		final SharedPreferences prefs = getProfilePrefs();
		String sourceCalendarCsv = prefs.getString("source_calendar", "");
		// The stored value is a CSV of calendar IDs. fromCsv resolves it against the current
		// calendars before the dialog preselects them.
		CalendarIdSet selectedIds = CalendarIdSet.fromCsv(calendars, sourceCalendarCsv);
		new ChoiceDialogBuilder(this, selectedIds, new ChoiceDialogBuilder.MultiSelectListener() {
			@Override
			public void onMultiSelected(Set<String> calendarIds) {
				// Each selection is saved at once, and then the summaries, the move-mode check and
				// the preview are refreshed in that order.
				prefs.edit().putString("source_calendar", CalendarIdSet.toCsv(calendarIds)).apply();
				refreshSummaries();
				resetMoveModeIfInvalid();
				updatePreviewFragment();
			}
		})
				.setTitle(R.string.source_calendar)
				.show();
	}

	private void showTargetCalendarPicker() {
		final SharedPreferences prefs = getProfilePrefs();
		new ChoiceDialogBuilder(this, prefs.getString("target_calendar", ""), new ChoiceDialogBuilder.SingleSelectListener() {
			@Override
			public void onSingleSelected(String calendarId) {
				// colorKey is removed in the same edit, so a value stored for the previous target
				// never carries over to the new one.
				prefs.edit().putString("target_calendar", calendarId).remove("colorKey").apply();
				refreshSummaries();
				resetMoveModeIfInvalid();
				updatePreviewFragment();
			}
		})
				.useAlternateSource()
				.setTitle(R.string.target_calendar)
				.show();
	}

	/**
	 * Static, so it receives the activity and state as parameters. The mode picks the plural
	 * message and the button. The plural quantity is the total count, and the format arguments are
	 * the selected count, the total and the target name. Example: 10 fetched and 3 excluded gives
	 * 7 selected, so the message is built from (7, 10, name).
	 */
	private static void showCopyConfirmation(final MainActivity activity, final CalendarHelper calendars, final CharSequence profile, final SharedPreferences prefs) {
		String targetCalendarId = prefs.getString("target_calendar", "");
		String mode = SyncConfig.getMode(activity, prefs);
		final int messageId;
		final int buttonId;
		if ("copy".equals(mode)) {
			messageId = R.plurals.copyConfirmation;
			buttonId = R.string.copy;
		} else if ("mirror".equals(mode)) {
			messageId = R.plurals.mirrorConfirmation;
			buttonId = R.string.mirror;
		} else if ("move".equals(mode)) {
			messageId = R.plurals.moveConfirmation;
			buttonId = R.string.move;
		} else {
			messageId = buttonId = 0;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle(buttonId)
					.setCancelable(true);

		int totalEvents = totalEventCount();
		int selectedEvents = totalEvents - excludedEventIds.size();
		// Clamped at zero because the exclusion set lives across fetches and can hold IDs that are
		// not in the current result.
		if (selectedEvents < 0) {
			selectedEvents = 0;
		}

		String message = activity.getResources().getQuantityString(messageId, totalEvents, selectedEvents, totalEvents, calendars.getDisplayName(targetCalendarId));
		builder.setMessage(message);

		builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				startCopy(activity, calendars, profile, prefs);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The preview button appears only when no embedded preview fragment is on screen. The flag
		// it sets makes onResume reopen this dialog on return.
		if (activity.getPreviewFragment() == null) {
			builder.setNeutralButton(activity.getString(R.string.preview), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity, PreviewActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(intent);
					openPreviewOnResume = true;
				}
			});
		}

		builder.create().show();
	}

	/**
	 * Counts every fetched event, excluded ones included. The confirmation, the finished fetch and
	 * CopyTaskCallback all read it.
	 */
	static int totalEventCount() {
		return CalendarSync.countEvents(eventsByCalendar);
	}

	public void onStart(View view) {
		startPreview();
	}

	private void startPreview() {
		final CharSequence profile = getSelectedProfile();
		final SharedPreferences prefs = getProfilePrefs();
		final SyncConfig config = new SyncConfig(this, prefs);
		Log.i("CopyCalendarEvents", config.toString());
		// validate returns a string resource ID for the first problem found, or 0 when the
		// configuration can run.
		int errorMessage = config.validate(this, calendars);
		if (errorMessage != 0) {
			showMessage(this, getString(errorMessage));
			return;
		}

		// Created before the task starts and restored in onFinished, so the lock covers the whole
		// fetch.
		final OrientationLock progressHelper = new OrientationLock(this);

		new BackgroundTask(this, new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 250 ms before fetching; an interrupt only shortens the wait.
					Thread.sleep(250);
				} catch (InterruptedException e) {
					// ignore
				}
				// onFinished reads this back and shows the confirmation only when at least one
				// event was fetched.
				eventsByCalendar = CalendarSync.fetchEvents(MainActivity.this, calendars, profile, prefs);
			}
		}) {
			@Override
			protected void onFinished() {
				progressHelper.restoreOrientation();
				if (totalEventCount() > 0) {
					showCopyConfirmation(MainActivity.this, calendars, profile, prefs);
				} else {
					showMessage(MainActivity.this, getString(R.string.source_calendar_no_events));
				}
			}
		}
				.setTitleRes(R.string.preparing_preview)
				.setMessageRes(R.string.please_wait)
				.start();
	}

	/**
	 * Runs the pre-sync checks as a chain: the series-exception warning, then the Google calendar
	 * warning, then the empty-target confirmation, and finally the sync. Each dialog moves to the
	 * next step only on its positive button, and cancelling ends the chain with nothing changed.
	 */
	private static void startCopy(final MainActivity activity, final CalendarHelper calendars, final CharSequence profile, final SharedPreferences prefs) {
		final SyncConfig config = new SyncConfig(activity, prefs);
		// One callback per run; it supplies the progress dialog and shows the result.
		final CopyTaskCallback progressCallback = new CopyTaskCallback(activity, config);

		final Runnable syncRunnable = new Runnable() {
			@Override
			public void run() {
				CalendarSync.sync(activity, calendars, profile, prefs, excludedEventIds, progressCallback);
			}
		};

		final String targetCalendarId = prefs.getString("target_calendar", "");
		final Runnable emptyTargetRunnable = new Runnable() {
			@Override
			public void run() {
				if (config.emptyTargetCalendar) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setCancelable(true);
					builder.setMessage(activity.getString(R.string.empty_target_calendar_warning, calendars.getDisplayName(targetCalendarId)));
					builder.setPositiveButton(activity.getString(R.string.cont), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							syncRunnable.run();
						}
					});
					builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					syncRunnable.run();
				}
			}
		};

		final Runnable googleWarningRunnable = new Runnable() {
			@Override
			public void run() {
				// Warns only when attendees or organizers are copied, noInvites is false and the
				// target is a Google calendar.
				if ((config.copyAttendees || config.copyOrganizers) && !config.noInvites && CalendarHelper.isGoogleCalendar(activity, targetCalendarId)) {
					new RememberChoiceDialogBuilder(activity, "google_calendar_warning", R.string.label_dont_show_again)
							.setTitle(R.string.label_warning)
							.setMessage(R.string.google_calendar_warning)
							.setPositiveButton(activity.getString(R.string.cont), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									emptyTargetRunnable.run();
								}
							})
							.setNegativeButton(activity.getString(R.string.cancel), null)
							.show();
				} else {
					emptyTargetRunnable.run();
				}
			}
		};

		// An event counts as a series exception when it is not excluded and carries original_id,
		// the calendar column that links an exception instance to its recurring event. The break
		// leaves only the inner loop, which does not change the outcome.
		boolean seriesException = false;
		try {
			for (List<ContentValues> contentValues : eventsByCalendar.values()) {
				for (ContentValues values : contentValues) {
					if (!excludedEventIds.contains(values.getAsString("_id"))
							&& values.containsKey("original_id")) {
						seriesException = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			// If the scan fails, the error is logged and the warning is skipped, so the flow still
			// continues to the next check.
			ErrorLogger.logError(e);
		}
		if (seriesException) {
			new RememberChoiceDialogBuilder(activity, "series_exception_warning", R.string.label_dont_show_again)
					.setTitle(R.string.label_warning)
					.setMessage(R.string.series_exception_warning)
					.setPositiveButton(activity.getString(R.string.cont), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							googleWarningRunnable.run();
						}
					})
					.setNegativeButton(activity.getString(R.string.cancel), null)
					.show();
		} else {
			googleWarningRunnable.run();
		}
	}

	/**
	 * Every message goes through here so that messageDialog always points at the latest one.
	 */
	private void showMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		messageDialog = builder.create();
		messageDialog.show();
	}
	
	/**
	 * Rebuilds the whole menu: one checkable item per profile, followed by the static drawer items
	 * inflated after them. It needs at least one profile, because an empty selection falls back to
	 * the first name.
	 */
	private void rebuildDrawerMenu() {
		Menu menu = navigationView.getMenu();
		menu.clear();

		final List<CharSequence> profileNames = profiles.getProfiles();
		String profileName = profiles.getSelectedProfile();
		if (TextUtils.isEmpty(profileName)) {
			profileName = profileNames.get(0).toString();
			profiles.setSelectedProfile(profileName);
		}
		for (int i = 0; i < profileNames.size(); i++) {
			final String title = profileNames.get(i).toString();
			// menu.add(title) gives the item ID 0, which is how the navigation listener recognises
			// profile entries.
			MenuItem item = menu.add(title);
			item.setCheckable(true);
			boolean checked = title.equals(profileName);
			item.setChecked(checked);
			item.setIcon(checked ? R.drawable.ic_radio_button_checked_black_24dp : R.drawable.ic_radio_button_unchecked_black_24dp);
			// Each row gets its own overflow button, and its popup acts on the title captured for
			// that row.
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.ic_more_vert_black_24dp);
			ViewUtils.setPaddingDp(imageView, 8.0F);
			KeyboardUtils.setSelectableBackground(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final PopupMenu menu = new PopupMenu(v.getContext(), v);
					Menu popupMenu = menu.getMenu();
					MenuItem popupDuplicate = popupMenu.add(R.string.duplicate_profile);
					MenuItem popupRename = popupMenu.add(R.string.rename_profile);
					MenuItem popupDelete = popupMenu.add(R.string.label_delete);
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Compares the MenuItem objects created just above by identity.
							if (item == popupDuplicate) {
								confirmDuplicateProfile(title);
							} else if (item == popupRename) {
								renameProfile(title);
							} else if (item == popupDelete) {
								confirmRemoveProfile(title);
							} else {
								return false;
							}
							return true;
						}
					});
					menu.show();
				}
			});
			item.setActionView(imageView);
		}

		getMenuInflater().inflate(R.menu.drawer_menu, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	private CharSequence getSelectedProfile() {
		return profiles.getSelectedProfile();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a non-null selected_profile in the default preferences swaps the fragment.
		// Exclusions are cleared because they refer to events fetched for the previous profile.
		if (key.equals("selected_profile") && sharedPreferences.getString(key, null) != null) {
			showPreferencesFragment(sharedPreferences.getString(key, null));
            excludedEventIds.clear();
		}
	}

	private void initPreferences() {
		showPreferencesFragment(getSelectedProfile());
	}

	/**
	 * commitAllowingStateLoss lets the swap go ahead even when it arrives after the activity's
	 * state would normally have been saved.
	 */
	private void showPreferencesFragment(CharSequence selectedProfile) {
		if (selectedProfile != null) {
			Log.i("CopyCalendarEvents", "Selected profile: " + selectedProfile);
			try {
				preferencesFragment = new SettingsFragment(selectedProfile);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.main_fragment_placeholder, preferencesFragment);
				transaction.commitAllowingStateLoss();
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		} else {
			Log.w("CopyCalendarEvents", "No selected profile; cannot add preferences...");
		}
	}

	@Override @SuppressLint("InflateParams")
	public void onStartScreen(PreferenceScreen screen, int dialogId) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					addPreferenceListeners();
				} catch (Exception e) {
					Log.w(logTag, e);
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								addPreferenceListeners();
							} catch (Exception e) {
								Log.w(logTag, e);
							}
						}
					}, 250);
				}
			}
		}, 50);
	}

	/**
	 * Attaches click handlers to the preferences of the current fragment, so it must run again
	 * after every fragment replacement. Calling refreshCalendars first makes the calendars field
	 * current before the summaries are computed.
	 */
	private void addPreferenceListeners() {
		refreshCalendars();

		findPrefByKey("mode").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final SharedPreferences prefs = getProfilePrefs();
				final String mode = SyncConfig.getMode(MainActivity.this, prefs);
				View view = getLayoutInflater().inflate(R.layout.mode_dialog, null);
				final RadioButton copyButton = (RadioButton) view.findViewById(R.id.mode_copy);
				// The three radio buttons are separate views, so the click handlers below keep
				// exactly one of them checked by hand.
				if ("copy".equals(mode)) {
					copyButton.setChecked(true);
				}
				final RadioButton mirrorButton = (RadioButton) view.findViewById(R.id.mode_mirror);
				if ("mirror".equals(mode)) {
					mirrorButton.setChecked(true);
				}
				final CheckBox mirrorNewBox = (CheckBox) view.findViewById(R.id.mode_mirror_new);
				mirrorNewBox.setChecked(prefs.getBoolean("mirror_new", false));
				// mirror_new applies only to mirror mode. Its box is disabled for the other modes
				// but keeps its stored value.
				if (!"mirror".equals(mode)) {
					mirrorNewBox.setEnabled(false);
				}
				final RadioButton moveButton = (RadioButton) view.findViewById(R.id.mode_move);
				if ("move".equals(mode)) {
					moveButton.setChecked(true);
				}
				copyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						copyButton.setChecked(true);
						mirrorButton.setChecked(false);
						mirrorNewBox.setEnabled(false);
						moveButton.setChecked(false);
					}
				});
				mirrorButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						copyButton.setChecked(false);
						mirrorButton.setChecked(true);
						mirrorNewBox.setEnabled(true);
						moveButton.setChecked(false);
					}
				});
				moveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						copyButton.setChecked(false);
						mirrorButton.setChecked(false);
						mirrorNewBox.setEnabled(false);
						moveButton.setChecked(true);
					}
				});
				AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
						.setTitle(R.string.mode)
						.setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// When neither mirror nor move is checked, the choice falls back
								// to copy.
								final String mode;
								if (mirrorButton.isChecked()) {
									mode = "mirror";
								} else if (moveButton.isChecked()) {
									mode = "move";
								} else {
									mode = "copy";
								}
								final boolean mirrorNew = mirrorNewBox.isChecked();
								Log.i("CopyCalendarEvents", "onClick; mode: " + mode + ", mirrorNew: " + mirrorNew);
								// Copy is always allowed. Mirror and move need the pro unlock, and
								// move also needs every source calendar to be writable;
								// checkSourceCalendarsWritable shows its own message when it
								// fails.
								if (ProUpgradeHelperProxy.isProUnlocked(MainActivity.this) || "copy".equals(mode)) {
									if (!"move".equals(mode) || checkSourceCalendarsWritable()) {
										Runnable saveRunnable = new Runnable() {
											@Override
											public void run() {
												prefs.edit()
														.putString("mode", mode)
														.putBoolean("mirror_new", mirrorNew)
														.apply();
												updateModeSummary();
											}
										};
										// With a schedule active, the change is saved only after
										// the user confirms the schedule warning.
										if (prefs.getBoolean("schedule_enabled", false)) {
											confirmScheduleWarning(MainActivity.this, new Runnable() {
												@Override
												public void run() {
													saveRunnable.run();
												}
											});
										} else {
											saveRunnable.run();
										}
									}
								} else {
									ProUpgradeHelperProxy.showProDialog(MainActivity.this);
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				ProUpgradeHelperProxy.disableDialogContent(dialog);
				return true;
			}
		});

		findPrefByKey("schedule").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showScheduleDialog();
				return true;
			}
		});
		updateScheduleSummary();

		// The filters, copy options and advanced screens all receive the profile name in the
		// profile extra and are started with request code 1.
		findPrefByKey("filters").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(MainActivity.this, FiltersActivity.class);
				intent.putExtra("profile", getSelectedProfile().toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 1);
				return true;
			}
		});

		findPrefByKey("copy_options").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainActivity.this, CopyOptionsActivity.class);
				intent.putExtra("profile", getSelectedProfile().toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 1);
				return true;
			}
		});

		((PreferenceScreen) findPrefByKey("advanced_options")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(MainActivity.this, AdvancedOptionsActivity.class);
				intent.putExtra("profile", getSelectedProfile().toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 1);
				return true;
			}
		});

		updateCalendarSummaries(getProfilePrefs());
	}

	/**
	 * Public and static. onConfirm runs only on OK; cancel does nothing.
	 */
	public static void confirmScheduleWarning(Context context, final Runnable onConfirm) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.schedule_warning_title)
				.setMessage(R.string.schedule_warning_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onConfirm.run();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Falls back to copy when move is stored but a source calendar is read-only. In that case
	 * checkSourceCalendarsWritable also shows the read-only message.
	 */
	private void resetMoveModeIfInvalid() {
		SharedPreferences prefs = getProfilePrefs();
		String mode = SyncConfig.getMode(this, prefs);
		if ("move".equals(mode) && !checkSourceCalendarsWritable()) {
			prefs.edit().putString("mode", "copy").apply();
		}
	}

	/**
	 * Parses each source ID as a long and stops at the first read-only calendar. An empty CSV
	 * counts as writable.
	 */
	private boolean checkSourceCalendarsWritable() {
		String sourceCalendarCsv = getProfilePrefs().getString("source_calendar", "");
		if (!TextUtils.isEmpty(sourceCalendarCsv)) {
			for (String sourceCalendarId : CalendarIdSet.fromCsv(calendars, sourceCalendarCsv)) {
				long id = Long.parseLong(sourceCalendarId);
				if (!CalendarHelper.isWritable(getContentResolver(), id)) {
					showMessage(this, getString(R.string.source_calendar_read_only));
					return false;
				}
			}
		}
		return true;
	}

	private void refreshSummaries() {
		updateCalendarSummaries(getProfilePrefs());
	}

	/**
	 * Builds both calendar summaries from the given profile preferences. Sources are joined with
	 * ", ", an unresolved title shows as "?", and an empty selection shows none_selected. Example:
	 * two sources whose formatted titles are T1 and T2 give "T1, T2".
	 */
	private void updateCalendarSummaries(SharedPreferences prefs) {
		StringBuilder sb = new StringBuilder();

		String sourceCalendarCsv = prefs.getString("source_calendar", "");
		for (String sourceCalendarId : CalendarIdSet.fromCsv(calendars, sourceCalendarCsv)) {
			String formattedTitle = CalendarHelper.formatTitle(
					this, calendars.getDisplayName(sourceCalendarId),
					calendars.getOwnerAccount(sourceCalendarId), true);
			if (formattedTitle == null) {
				formattedTitle = "?";
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(formattedTitle);
		}
		if (sb.length() == 0) {
			sb.append(getString(R.string.none_selected));
		}

		findPrefByKey("source_calendar").setSummary(sb.toString());

		String targetCalendarId = prefs.getString("target_calendar", "");
		String formattedTitle = CalendarHelper.formatTitle(
				this, calendars.getDisplayName(targetCalendarId),
				calendars.getOwnerAccount(targetCalendarId), true);
		String summary;
		if (!TextUtils.isEmpty(formattedTitle)) {
			summary = formattedTitle;
		} else {
			summary = getString(R.string.none_selected);
		}
		findPrefByKey("target_calendar").setSummary(summary);

		updateModeSummary();
	}

	/**
	 * Posted 100 ms later and wrapped in a try, so it tolerates being called before the fragment
	 * is ready; a missing mode preference is simply skipped.
	 */
	private void updateModeSummary() {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					String mode = SyncConfig.getMode(MainActivity.this, getProfilePrefs());
					Preference modePref = findPrefByKey("mode");
					if (modePref != null) {
						if (getPreviewFragment() == null) {
							if ("copy".equals(mode)) {
								modePref.setSummary(R.string.copy);
							} else if ("mirror".equals(mode)) {
								modePref.setSummary(R.string.mirror);
							} else if ("move".equals(mode)) {
								modePref.setSummary(R.string.move);
							}
						} else {
							if ("copy".equals(mode)) {
								modePref.setSummary(R.string.copy);
							} else if ("mirror".equals(mode)) {
								modePref.setSummary(R.string.mirror);
							} else if ("move".equals(mode)) {
								modePref.setSummary(R.string.move);
							}
						}
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			}
		}, 100);
	}

	/**
	 * Every read and write of profile settings goes through this, so it always follows the
	 * currently selected profile.
	 */
	private SharedPreferences getProfilePrefs() {
		return profiles.getProfilePrefs(getSelectedProfile());
	}

	/**
	 * Adding a profile requires the pro unlock; NewProfileNameValidator checks the name first.
	 */
	public void onAddProfile(View view) {
		if (!ProUpgradeHelperProxy.isProUnlocked(this)) {
			ProUpgradeHelperProxy.showProDialog(this);
		} else {
			new TextInputDialogBuilder(this, new NewProfileNameValidator())
					.setTitle(R.string.add_profile)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KeyboardUtils.hideKeyboard(MainActivity.this);
							addProfile(dialog.toString());
						}
					})
					.show();
		}
	}

	/**
	 * Trims the name and ignores it if empty. A name containing '|', or one already in the list,
	 * shows an error instead. saveProfiles also makes the new profile the selected one.
	 */
	private void addProfile(String name) {
		name = name.trim();
		if (name.length() > 0) {
			List<CharSequence> newProfiles = profiles.getProfiles();
			if (name.indexOf('|') != -1 || newProfiles.contains(name)) {
				new AlertDialog.Builder(this)
						.setCancelable(true)
						.setTitle(R.string.add_profile)
						.setMessage(R.string.invalid_profile_name)
						.setPositiveButton(R.string.ok, null)
						.show();
				return;
			}

			newProfiles.add(name);
			profiles.saveProfiles(newProfiles, name);

			rebuildDrawerMenu();
		}
	}

	/**
	 * The last remaining profile can never be removed, which keeps rebuildDrawerMenu's fallback to
	 * the first name valid.
	 */
	private void confirmRemoveProfile(final String name) {
		List<CharSequence> profiles = this.profiles.getProfiles();
		if (profiles.size() <= 1) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.remove_profile)
					.setMessage(R.string.remove_profile_error_message_last_profile)
					.setPositiveButton(R.string.ok, null)
					.show();
		} else if (!ProUpgradeHelperProxy.isProUnlocked(this)) {
			ProUpgradeHelperProxy.showProDialog(this);
		} else {
			if (name != null) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.remove_profile)
						.setMessage(getString(R.string.remove_profile_message, name))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeProfile(name);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		}
	}

	/**
	 * Clears the profile's preferences, cancels its alarm, and selects the profile that moves into
	 * its slot, or the new last one. Example: removing B from [A, B, C] selects C; removing C
	 * selects B.
	 */
	private void removeProfile(CharSequence name) {
		profiles.getProfilePrefs(name).edit().clear().apply();
		List<CharSequence> newProfiles = profiles.getProfiles();
		int index = newProfiles.indexOf(name);
		newProfiles.remove(name);
		CharSequence newName;
		try {
			// For an unknown name indexOf returns -1, which also throws here and falls back to the
			// last profile.
			newName = newProfiles.get(index);
		} catch (IndexOutOfBoundsException e) {
			newName = newProfiles.get(newProfiles.size() - 1);
		}
		// The alarm is cancelled under the old name before the new list is saved.
		BootScheduler.cancelAlarm(this, name.toString(), true);
		profiles.saveProfiles(newProfiles, newName);

		rebuildDrawerMenu();
	}

	private void confirmDuplicateProfile(final String name) {
		if (!ProUpgradeHelperProxy.isProUnlocked(this)) {
			ProUpgradeHelperProxy.showProDialog(this);
		} else {
			new TextInputDialogBuilder(this, new NewProfileNameValidator())
					.setTitle(R.string.duplicate_profile)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KeyboardUtils.hideKeyboard(MainActivity.this);
							duplicateProfile(name, dialog.toString());
						}
					})
					.show();
		}
	}

	/**
	 * Registers and selects the new name before copying every entry of the source preferences into
	 * the new profile's preferences. An empty name shows an error instead.
	 */
	private void duplicateProfile(String sourceProfile, String name) {
		name = name.trim();
		if (name.length() > 0) {
			List<CharSequence> newProfiles = profiles.getProfiles();
			if (name.indexOf('|') != -1 || newProfiles.contains(name)) {
				new AlertDialog.Builder(this)
						.setCancelable(true)
						.setTitle(R.string.duplicate_profile)
						.setMessage(R.string.invalid_profile_name)
						.setPositiveButton(R.string.ok, null)
						.show();
				return;
			}

			newProfiles.add(name);
			SharedPreferences sourcePrefs = profiles.getProfilePrefs(sourceProfile);
			profiles.saveProfiles(newProfiles, name);
			SharedPreferencesUtils.copy(sourcePrefs, profiles.getProfilePrefs(name));

			rebuildDrawerMenu();
		} else {
			new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle(R.string.duplicate_profile)
					.setMessage(R.string.no_profile_name)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}

	private void renameProfile(final String name) {
		if (!ProUpgradeHelperProxy.isProUnlocked(this)) {
			ProUpgradeHelperProxy.showProDialog(this);
		} else {
			// Prefills the field with the current name; RenameNameValidator accepts that name
			// unchanged.
			new TextInputDialogBuilder(this, new RenameNameValidator(name)) {
				@Override
				protected EditText createEditText() {
					EditText editText = super.createEditText();
					editText.setText(name);
					return editText;
				}
			}
					.setTitle(R.string.rename_profile)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KeyboardUtils.hideKeyboard(MainActivity.this);
							String newName = dialog.toString();
							// A rename copies the profile under the new name and removes the old
							// one. The new name is selected again afterwards because removeProfile
							// selects a neighbour.
							if (!newName.equals(name)) {
								duplicateProfile(name, newName);
								removeProfile(name);
								profiles.setSelectedProfile(newName);
								rebuildDrawerMenu();
							}
						}
					})
					.show();
		}
	}

	/**
	 * In-app file dialog used below API 19. Picking an existing file overwrites it, and a new file
	 * name gets .prf appended.
	 */
	private void backupProfiles() {
		try {
			FileDialog fileDialog = createFileDialog();
			fileDialog.setListener(new FileDialog.Listener() {
				@Override
				public void onFileSelected(Dialog dialog, File file) {
					dialog.hide();
					writeBackupFile(file);
				}

				@Override
				public void onNewFile(Dialog dialog, File folder, String name) {
					dialog.hide();
					if (!name.endsWith(".prf")) {
						name += ".prf";
					}
					File file = new File(folder, name);
					writeBackupFile(file);
				}
			});
			fileDialog.setCreateEnabled(true);
			fileDialog.show();
		} catch (Exception e) {
			ErrorLogger.logError(e);
			ErrorReporter.showToast(R.string.backup_profiles_failure_toast);
		}
	}

	private void writeBackupFile(File file) {
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			writeBackup(outputStream);
			outputStream.close();
		} catch (Exception e) {
			ErrorLogger.logError(e);
			ErrorReporter.showToast(R.string.backup_profiles_failure_toast);
		}
	}

	/**
	 * Writes a zip with one entry per profile, named after the profile and holding its
	 * shared-preferences XML. Each entry's extra field carries JSON with this device's ANDROID_ID,
	 * which readBackup compares on restore. The zip is built in memory and written in one go, so a
	 * failure while building it writes nothing to the stream.
	 */
	@SuppressLint("HardwareIds")
	private void writeBackup(OutputStream outputStream) {
		try {
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			Map<String, String> extra = new HashMap<>();
			extra.put("deviceId", androidId);
			byte[] extraBytes = new Gson().toJson(extra).getBytes("UTF-8");

			ByteArrayOutputStream zipStream = new ByteArrayOutputStream();
			ZipOutputStream zipOutputStream = new ZipOutputStream(zipStream);
			for (CharSequence profileName : profiles.getProfiles()) {
				SharedPreferences prefs = profiles.getProfilePrefs(profileName);
				// An empty edit is committed, which waits for pending writes, before the profile's XML
				// file is read straight from the app's shared_prefs directory, bypassing the
				// SharedPreferences API.
				prefs.edit().commit();
				ZipEntry zipEntry = new ZipEntry(profileName.toString());
				zipEntry.setExtra(extraBytes);
				zipOutputStream.putNextEntry(zipEntry);
				FileInputStream inputStream = new FileInputStream(new File(getApplicationInfo().dataDir, "shared_prefs/" +
						ProfileManager.getProfilePrefsName(profileName) + ".xml"));
				IOUtils.copy(inputStream, zipOutputStream);
				inputStream.close();
			}
			zipOutputStream.close();

			IOUtils.write(zipStream.toByteArray(), outputStream);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			ErrorReporter.showToast(R.string.backup_profiles_failure_toast);
		}
	}

	/**
	 * Only onFileSelected acts; a new-file request is ignored, because restoring needs an existing
	 * file.
	 */
	private void restoreProfiles() {
		FileDialog fileDialog = createFileDialog();
		fileDialog.setListener(new FileDialog.Listener() {
			@Override
			public void onFileSelected(Dialog dialog, File file) {
				dialog.hide();
				readBackupFile(file);
			}

			@Override
			public void onNewFile(Dialog dialog, File folder, String name) {
			}
		});
		fileDialog.show();
	}

	private void readBackupFile(File file) {
		try {
			FileInputStream inputStream = new FileInputStream(file);
			readBackup(inputStream);

			inputStream.close();
		} catch (Exception e) {
			ErrorLogger.logError(e);
			ErrorReporter.showToast(R.string.restore_profiles_failure_toast);
		}
	}

	/**
	 * Merges backed-up profiles into the current list. Each entry overwrites the XML file of the
	 * profile with the same name and adds the name if it is missing, while the current selection
	 * is kept. A failing entry is logged and skipped without stopping the others.
	 */
	@SuppressLint("HardwareIds")
	private void readBackup(InputStream inputStream) {
		try {
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			List<CharSequence> newProfileNames = profiles.getProfiles();
			ZipInputStream zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				try {
					StringWriter stringWriter = new StringWriter();
					// Read into a string with the platform default charset so the calendar entries
					// can be stripped with regular expressions.
					IOUtils.copy(zipInputStream, stringWriter);
					String prefsContent = stringWriter.toString();

					Map<String, String> extra = parseBackupExtra(zipEntry.getExtra());
					// A missing or unparseable extra yields an empty map, so its deviceId is null
					// and the selections are stripped just as for another device.
					if (!TextUtils.equals(androidId, extra.get("deviceId"))) {
						// backup made on another device: drop its calendar selections
						prefsContent = prefsContent.replaceAll("<string name=\"source_calendar\">.*?</string>", "")
									.replaceAll("<string name=\"target_calendar\">.*?</string>", "")
									.replaceAll("<string name=\"target_ids\">.*?</string>", "");
					}

					String profileName = zipEntry.getName();
					File prefsDir = new File(getApplicationInfo().dataDir, "shared_prefs");
					File f = new File(prefsDir, ProfileManager.getProfilePrefsName(profileName) + ".xml");
					// Entries whose name makes the file resolve outside shared_prefs, for example
					// a name containing ../, are skipped.
					if (!f.getCanonicalPath().startsWith(prefsDir.getCanonicalPath() + File.separator)) {
						Log.w("CopyCalendarEvents", "onRestore; skipping entry outside shared_prefs: " + profileName);
						continue;
					}
					Log.i("CopyCalendarEvents", "onRestore; f: " + f + ", xml: " + prefsContent);
					FileUtils.write(f, prefsContent);
					if (!newProfileNames.contains(profileName)) {
						newProfileNames.add(profileName);
					}
				} catch (Exception e) {
					Log.w("CopyCalendarEvents", e);
				}
			}
			zipInputStream.close();
			// Saved before the restart so that the restarted activity lists the restored names.
			profiles.saveProfiles(newProfileNames, profiles.getSelectedProfile());

			ErrorReporter.showToast(R.string.restore_profiles_success_toast);

			// Restarts after 500 ms so the toast can show and the screen is rebuilt from the
			// rewritten files.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ActivityRestarter.restart(MainActivity.this, MainActivity.class);
				}
			}, 500);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			ErrorReporter.showToast(R.string.restore_profiles_failure_toast);
		}
	}

	/**
	 * Request code 1 makes onActivityResult write a backup to the chosen document.
	 */
	@TargetApi(19)
	private void startBackupFileChooser() {
		try {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			ErrorReporter.showToast(R.string.backup_profiles_failure_toast);
		}
	}

	/**
	 * Request code 2 makes onActivityResult read a backup from the chosen document.
	 */
	@TargetApi(19)
	private void startRestoreFileChooser() {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			ErrorReporter.showToast(R.string.restore_profiles_failure_toast);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Only successful results are acted on. The stream and the descriptor are closed in
		// finally whether the backup or restore succeeds or not.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				ParcelFileDescriptor parcelFileDescriptor = null;
				OutputStream outputStream = null;
				try {
					parcelFileDescriptor = getContentResolver().openFileDescriptor(resultData.getData(), "w");
					outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
					writeBackup(outputStream);
				} catch (Exception e) {
					ErrorLogger.logError(e);
					ErrorReporter.showToast(R.string.backup_profiles_failure_toast);
				} finally {
					IOUtils.closeQuietly(outputStream);
					try {
						if (parcelFileDescriptor != null) {
							parcelFileDescriptor.close();
						}
					} catch (Exception e) {
						// ignore
					}
				}
			} else if (requestCode == 2) {
				ParcelFileDescriptor parcelFileDescriptor = null;
				InputStream inputStream = null;
				try {
					parcelFileDescriptor = getContentResolver().openFileDescriptor(resultData.getData(), "r");
					inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
					readBackup(inputStream);
				} catch (Exception e) {
					ErrorLogger.logError(e);
					ErrorReporter.showToast(R.string.restore_profiles_failure_toast);
				} finally {
					IOUtils.closeQuietly(inputStream);
					try {
						if (parcelFileDescriptor != null) {
							parcelFileDescriptor.close();
						}
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * A null extra makes the String constructor throw, which also ends in the empty-map fallback.
	 */
	private static Map<String, String> parseBackupExtra(byte[] extra) {
		try {
			String s = new String(extra, "UTF-8");
			return new Gson().<Map<String, String>>fromJson(s, new TypeToken<Map<String, String>>() {
			}.getType());
		} catch (Exception e) {
			Log.w("CopyCalendarEvents", e);
			return Collections.emptyMap();
		}
	}

	private FileDialog createFileDialog() {
		FileDialog fileDialog = new FileDialog(new ContextThemeWrapper(this, R.style.Theme_AppCompat));
		// The filter is a regular expression, so any name ending in prf matches, with or without
		// the dot.
		fileDialog.setFileFilter(".*prf");
		fileDialog.setFilterEnabled(true);
		return fileDialog;
	}

	/**
	 * Stores the picker's hour and minute. It is called before every reschedule so the alarm uses
	 * the time currently shown.
	 */
	private void saveScheduleTime() {
		SharedPreferences.Editor editor = getProfilePrefs().edit();
		editor.putInt("schedule_hour_of_day", scheduleTimePicker.getCurrentHour());
		editor.putInt("schedule_minute", scheduleTimePicker.getCurrentMinute());
		editor.apply();
	}

	/**
	 * With no weekday ticked, the switch is unchecked and disabled. Unchecking it fires its
	 * listener, which stores schedule_enabled as false.
	 */
	private void updateScheduleSwitch(SharedPreferences prefs) {
		try {
			boolean b = BootScheduler.hasAnyWeekday(prefs);
			Log.i("CopyCalendarEvents", "updateSwitch; b: " + b);
			if (!b) {
				scheduleSwitch.setChecked(false);
			}
			scheduleSwitch.setEnabled(b);
		} catch (Exception e) {
			Log.w("CopyCalendarEvents", e);
		}
	}

	/**
	 * Builds the schedule dialog for the current profile: the time picker and weekday boxes go in
	 * the body, and the type spinner and enable switch go in the custom title. Every control
	 * writes its preference at once and reschedules. Dismissing the dialog saves the time,
	 * reschedules once more and refreshes the summary.
	 */
	@SuppressLint("InflateParams")
    private void showScheduleDialog() {
        LayoutInflater inflater = getLayoutInflater();

		View content = inflater.inflate(R.layout.schedule_fragment_content, null);
		scheduleTimePicker = (TimePicker) content.findViewById(R.id.time_of_day);
		scheduleTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		final SharedPreferences prefs = getProfilePrefs();
		scheduleTimePicker.setCurrentHour(prefs.getInt("schedule_hour_of_day", 0));
		scheduleTimePicker.setCurrentMinute(prefs.getInt("schedule_minute", 0));

		LayoutUtils.setSize(scheduleTimePicker, ViewUtils.dpToPx(this, 124.0F), 0, 0);

		final boolean enabled = prefs.getBoolean("schedule_enabled", false);
		// A disabled schedule with no days starts with all seven days ticked, so enabling it has
		// days to run on.
		if (!enabled && !BootScheduler.hasAnyWeekday(prefs)) {
			prefs.edit().putBoolean("schedule_monday", true)
					.putBoolean("schedule_tuesday", true)
					.putBoolean("schedule_wednesday", true)
					.putBoolean("schedule_thursday", true)
					.putBoolean("schedule_friday", true)
					.putBoolean("schedule_saturday", true)
					.putBoolean("schedule_sunday", true)
					.apply();
		}

		bindScheduleDay(content, R.id.monday, "schedule_monday");
		bindScheduleDay(content, R.id.tuesday, "schedule_tuesday");
		bindScheduleDay(content, R.id.wednesday, "schedule_wednesday");
		bindScheduleDay(content, R.id.thursday, "schedule_thursday");
		bindScheduleDay(content, R.id.friday, "schedule_friday");
		bindScheduleDay(content, R.id.saturday, "schedule_saturday");
		bindScheduleDay(content, R.id.sunday, "schedule_sunday");

		View titleView = inflater.inflate(R.layout.schedule_fragment_title, null);

		Spinner typeSpinner = (Spinner) titleView.findViewById(R.id.type);
		typeSpinner.setAdapter(new ArraySpinnerAdapter(this, new String[] {
				getString(R.string.schedule_type_daily),
				getString(R.string.schedule_type_hourly),
		}));
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The current picker time is stored first so the reschedule below uses it.
				saveScheduleTime();
				SharedPreferences.Editor editor = prefs.edit();
				// Position 0 is daily and 1 is hourly, matching the adapter order; the time picker
				// is hidden for hourly.
				editor.putString("schedule_type", position == 0 ? "daily" : "hourly");
				editor.apply();
				BootScheduler.scheduleOrCancel(MainActivity.this, getSelectedProfile().toString(), prefs, true);

				scheduleTimePicker.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		typeSpinner.setSelection(BootScheduler.isDaily(prefs) ? 0 : 1);

		scheduleSwitch = (CompoundButton) titleView.findViewById(R.id.enabled);
		scheduleSwitch.setChecked(enabled);
		scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Set only by the confirmation dialog so that the next check skips the warning; it is
			// reset after every change.
			private boolean confirmed = false;

			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				saveScheduleTime();

				final Runnable applyRunnable = new Runnable() {
					@Override
					public void run() {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("schedule_enabled", isChecked);
						editor.apply();
						BootScheduler.schedule(MainActivity.this, getSelectedProfile().toString(), prefs);
					}
				};

				SyncConfig config = new SyncConfig(MainActivity.this, prefs);
				// Enabling a move schedule that empties the target asks first. Trace: the user
				// checks the switch, so it is unchecked again (a nested call stores disabled), the
				// dialog opens, and confirmed is reset. On enable, confirmed becomes true and
				// setChecked(true) re-enters here, skips the warning, applies the change and
				// resets confirmed.
				if (isChecked && !confirmed && "move".equals(config.mode) && config.emptyTargetCalendar) {
					scheduleSwitch.setChecked(false);
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.schedule_warning_title)
							.setMessage(R.string.schedule_warning_empty_target_calendar)
							.setPositiveButton(R.string.schedule_warning_enable, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									confirmed = true;
									scheduleSwitch.setChecked(true);
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.show();
				} else {
					applyRunnable.run();
				}

				confirmed = false;
			}
		});
		// Runs after the listener is attached, so an unchecking here is stored as well.
		updateScheduleSwitch(prefs);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(titleView)
				.setPositiveButton(R.string.done, null)
				.setView(content)
				.create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				saveScheduleTime();
				// Dismissing reschedules with the saved time even when only the picker changed,
				// since the picker has no listener of its own.
				BootScheduler.scheduleOrCancel(MainActivity.this, getSelectedProfile().toString(), prefs, true);

            	updateScheduleSummary();
			}
		});

		dialog.show();

		ProUpgradeHelperProxy.disableDialogContent(dialog);
	}

	/**
	 * Each day's box writes its own key, reschedules, and then updates the switch, so clearing the
	 * last day disables the schedule.
	 */
	private void bindScheduleDay(View view, int id, final String key) {
		final SharedPreferences prefs = getProfilePrefs();
		final CheckBox checkBox = (CheckBox) view.findViewById(id);
		boolean checked = prefs.getBoolean(key, false);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(key, isChecked);
				editor.apply();
				BootScheduler.scheduleOrCancel(MainActivity.this, getSelectedProfile().toString(), prefs, true);
				updateScheduleSwitch(prefs);
			}
		});
	}

	/**
	 * Shows schedule_disabled when the schedule is off or has no days. Otherwise it lists the
	 * ticked days from Monday to Sunday, joined with ", ", followed by the time in parentheses;
	 * for example, Monday and Friday at 7:30 daily give both names and the formatted time. Hourly
	 * schedules show the hourly label in place of a time.
	 */
	private void updateScheduleSummary() {
		Preference schedulePref = findPrefByKey("schedule");
		if (schedulePref != null) {
			SharedPreferences prefs = getProfilePrefs();
			boolean enabled = prefs.getBoolean("schedule_enabled", false);
			if (!enabled || !BootScheduler.hasAnyWeekday(prefs)) {
				schedulePref.setSummary(R.string.schedule_disabled);
			} else {
				String scheduleTimeStr = "";
				if (BootScheduler.isDaily(prefs)) {
					Calendar calendar = Calendar.getInstance();
					// Only hour and minute are set on today's date, and only they are formatted.
					calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("schedule_hour_of_day", 0));
					calendar.set(Calendar.MINUTE, prefs.getInt("schedule_minute", 0));
					scheduleTimeStr = DateFormat.getTimeFormat(this).format(calendar.getTime());
				} else if (BootScheduler.isHourly(prefs)) {
					scheduleTimeStr = getString(R.string.schedule_type_hourly);
				}
				StringBuilder sb = new StringBuilder();
				if (prefs.getBoolean("schedule_monday", false)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getWeekdayName(Calendar.MONDAY));
				}
				if (prefs.getBoolean("schedule_tuesday", false)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getWeekdayName(Calendar.TUESDAY));
				}
				if (prefs.getBoolean("schedule_wednesday", false)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getWeekdayName(Calendar.WEDNESDAY));
				}
				if (prefs.getBoolean("schedule_thursday", false)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getWeekdayName(Calendar.THURSDAY));
				}
				if (prefs.getBoolean("schedule_friday", false)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getWeekdayName(Calendar.FRIDAY));
				}
				if (prefs.getBoolean("schedule_saturday", false)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getWeekdayName(Calendar.SATURDAY));
				}
				if (prefs.getBoolean("schedule_sunday", false)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getWeekdayName(Calendar.SUNDAY));
				}
				sb.append(" (").append(scheduleTimeStr).append(")");
				schedulePref.setSummary(sb.toString());
			}
		}
	}

	/**
	 * Indexes the weekdays array by the Calendar constant; for example, Calendar.MONDAY is 2, so
	 * element 2 is used. Returns "?" when the resource is missing.
	 */
	private String getWeekdayName(int day) {
		String name = "?";
		try {
			name = getResources().getStringArray(R.array.weekdays)[day];
		} catch (Resources.NotFoundException e) {
			// ignore
		}
		return name;
	}

	/**
	 * Returns null when the key is absent. It requires preferencesFragment, which onCreate sets.
	 */
	private Preference findPrefByKey(CharSequence key) {
		return preferencesFragment.findPreference(key);
	}

	/**
	 * Acts only when the layout contains an embedded preview fragment. The progress indicator
	 * turns on at once, and the fetch is queued on pendingActions, whose pop keeps a single task.
	 */
	private void updatePreviewFragment() {
		final PreviewFragment previewFragment = getPreviewFragment();
		if (previewFragment != null) {
			previewFragment.showProgress(true);

			pendingActions.pushAndNotify(new Runnable() {
				@Override
				public void run() {
					Log.i("CopyCalendarEvents", "Updating preview fragment...");

					CharSequence profile = getSelectedProfile();
					SharedPreferences prefs = getProfilePrefs();
					SyncConfig config = new SyncConfig(MainActivity.this, prefs);
					Log.i("CopyCalendarEvents", config.toString());

					// Reset first so that an unspecified source leaves the preview empty rather
					// than showing the previous fetch; other validation errors still fetch.
					eventsByCalendar = Collections.emptyMap();
					if (!(config.validate(MainActivity.this, calendars) == R.string.source_calendar_not_specified)) {
						eventsByCalendar = CalendarSync.fetchEvents(MainActivity.this, calendars, profile, prefs);
					} else {
						try {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									previewFragment.showProgress(false);
								}
							}, 100);
						} catch (Exception e) {
							Log.w("CopyCalendarEvents", e);
						}
					}

					previewFragment.refreshList();

					Log.i("CopyCalendarEvents", "Done updating preview fragment...");
				}
			});
		}
	}

	private PreviewFragment getPreviewFragment() {
		return (PreviewFragment) getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
	}

	@SuppressLint("InflateParams")
	private AlertDialog showNoProDialog() {
		View content = LayoutInflater.from(MainActivity.this).inflate(R.layout.no_pro_dialog, null);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setView(content)
				.setPositiveButton(R.string.cont, null)
				.setNeutralButton(R.string.visit_play_store, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProUpgradeHelperProxy.openProStorePage(MainActivity.this);
					}
				})
				.show();
	}

	/**
	 * Lets the unchanged current name through, since it is already in the profile list and would
	 * otherwise be rejected as a duplicate.
	 */
	private class RenameNameValidator extends NewProfileNameValidator {
		private String name;

		RenameNameValidator(String name) {
			this.name = name;
		}

		@Override
		public void onInput(AlertDialog dialog, String input) throws Exception {
			if (!input.equals(name)) {
				super.onInput(dialog, input);
			}
		}
	}

	/**
	 * Rejects empty names, names containing '|' and names already in use by throwing an exception
	 * that carries the matching message.
	 */
	private class NewProfileNameValidator implements TextInputDialogBuilder.InputCallback {
		@Override
		public void onInput(AlertDialog dialog, String input) throws Exception {
			if (TextUtils.isEmpty(input)) {
				throw new Exception(getString(R.string.no_profile_name));
			}
			if (input.contains("|")
					|| profiles.getProfiles().contains(input)) {
				throw new Exception(getString(R.string.invalid_profile_name));
			}
		}
	}
}
