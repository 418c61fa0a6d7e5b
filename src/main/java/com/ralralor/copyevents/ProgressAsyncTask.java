/*
 * Exposes AsyncTask's protected publishProgress as public methods for one or two integer progress
 * values, so code outside the task can report progress.
 */
package com.ralralor.copyevents;

import android.os.AsyncTask;

abstract public class ProgressAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> {

    public void publishProgressValue(Integer value) {
        super.publishProgress(value);
    }

    public void publishProgressValues(Integer value1, Integer value2) {
        super.publishProgress(value1, value2);
    }
}
