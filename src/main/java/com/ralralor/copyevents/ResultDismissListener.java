/*
 * Restores the orientation lock of the callback's latest progress dialog when the sync result
 * dialog closes.
 */
package com.ralralor.copyevents;

import android.content.DialogInterface;

class ResultDismissListener implements DialogInterface.OnDismissListener {
	final CopyTaskCallback callback;

	ResultDismissListener(CopyTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		callback.progressHelper.restoreOrientation();
	}
}
