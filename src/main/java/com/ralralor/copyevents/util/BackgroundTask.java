/*
 * Shows a progress dialog that the user cannot cancel, runs the runnable on a new thread, and then
 * posts the dialog's dismissal and onFinished to the main looper. Title and message must be set
 * before start, because start reads them once when it builds the dialog. Subclasses override
 * onFinished to work with the result on the UI thread.
 */
package com.ralralor.copyevents.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralralor.copyevents.ErrorLogger;

/**
 * Runs a Runnable on a worker thread behind a spinning progress dialog, then calls onFinished on
 * the main thread. An exception of the Runnable is logged and onFinished still runs.
 */
public class BackgroundTask {
    private final Context context;
    private final Runnable runnable;
    private int titleRes;
    private int messageRes;

    public BackgroundTask(Context context, Runnable runnable) {
        this.context = context;
        this.runnable = runnable;
    }

    public BackgroundTask setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public BackgroundTask setMessageRes(int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    protected void onFinished() {
    }

    public void start() {
        final MaterialProgressDialog dialog = new MaterialProgressDialog(context, true);
        // 0 means unset, since no valid resource id is 0.
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        if (messageRes != 0) {
            dialog.setMessage(context.getString(messageRes));
        }
        dialog.setCancelable(false);
        dialog.show();

        // The handler is bound to the main looper rather than the caller's, so the posted block
        // runs on the UI thread whatever thread called start.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    ErrorLogger.logError(e);
                }
                // The dismissal runs before onFinished, so onFinished finds the progress dialog
                // already gone.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        onFinished();
                    }
                });
            }
        }).start();
    }
}
