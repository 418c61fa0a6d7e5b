/*
 * Connects one sync run to the UI. CalendarSync drives it through SyncProgress: it gets a progress
 * dialog, the number of fetched events and, at the end, the counts to report. The progress dialog
 * and the result dialog share the OrientationLock kept in progressHelper, which
 * ResultDismissListener releases when the result dialog closes.
 */
package com.ralralor.copyevents;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ralralor.copyevents.b.ProgressDialog;
import com.ralralor.copyevents.b.SyncConfig;
import com.ralralor.copyevents.b.SyncCounts;
import com.ralralor.copyevents.b.SyncProgress;
import com.ralralor.copyevents.util.MaterialProgressDialog;

import java.text.DecimalFormat;

import util.OrientationLock;

final class CopyTaskCallback implements SyncProgress {
	final MainActivity activity;
	final SyncConfig config;
	/**
	 * Replaced on each createProgressDialog call; only the latest lock is restored.
	 */
	OrientationLock progressHelper;

	CopyTaskCallback(MainActivity activity, SyncConfig config) {
		this.activity = activity;
		this.config = config;
	}

	@Override
	public ProgressDialog getDialog() {
		return createProgressDialog();
	}

	@Override
	public int getProgress() {
		// Reports the full fetched count, excluded events included.
		return MainActivity.totalEventCount();
	}

	public MaterialProgressDialog createProgressDialog() {
		progressHelper = new OrientationLock(activity);

		// Both overrides rebuild the format text from the progress_format plural before
		// delegating.
		final MaterialProgressDialog dialog = new MaterialProgressDialog(activity, false) {
            @Override
			public void setProgress(int value) {
				setFormat(activity.getResources().getQuantityString(R.plurals.progress_format, getMax(), value));
				super.setProgress(value);
			}

            @Override
			public void setMax(int value) {
				setFormat(activity.getResources().getQuantityString(R.plurals.progress_format, value, getMax()));
				super.setMax(value);
			}
		};
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.negativeAction(R.string.cancel);
		dialog.negativeActionClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		try {
			dialog.setNumberFormat(DecimalFormat.getPercentInstance());
		} catch (Exception e) {
			Log.w("CopyCalendarEvents", e);
		}

		// When the target is emptied first, the maximum is the target's current event count and
		// the title switches to the emptying label; targetCalendar must parse as a long.
		if (config.emptyTargetCalendar) {
			long targetCalendarId = Long.parseLong(config.targetCalendar);
			int eventsCount = CalendarHelper.countEvents(activity.getContentResolver(), targetCalendarId);
			dialog.setMax(eventsCount);
			dialog.setTitle(activity.getString(R.string.emptying));
		}

		dialog.show();
		return dialog;
	}

	@Override
	public void setCounts(SyncCounts counts) {
		try {
			Log.i("CopyCalendarEvents", "showResult; counts: " + counts);

			try {
				// Refreshed first so the summaries show the calendars as they are after the run; a
				// failure is only logged.
				activity.refreshCalendars();
			} catch (Exception e) {
				Log.w("CopyCalendarEvents", e.toString());
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true);
			builder.setTitle(activity.getString(R.string.resultTitle));
			builder.setMessage(counts.describe(activity, config));

			builder.setNeutralButton(activity.getString(R.string.openCalendar),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						Uri builderUri = Uri.parse("content://com.android.calendar/time");
						// Opens the system calendar at the current time by appending the
						// millisecond timestamp to the time URI.
						Uri uri = Uri.withAppendedPath(builderUri, Long.toString(System.currentTimeMillis()));
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
						activity.startActivity(intent);
					} catch (Exception e) {
						Log.w("CopyCalendarEvents", e.toString());
					}
				}
			});

			builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new ResultDismissListener(this));
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.w("CopyCalendarEvents", e.toString());
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		}
	}
}
