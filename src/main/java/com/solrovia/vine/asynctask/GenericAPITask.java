/*
 * Adapts an APIWorkerTask to AsyncTask. pre runs on the UI thread before the work, doInbackground
 * runs on a worker thread with the execute arguments, and backgroundCompleted runs back on the UI
 * thread with that result.
 */
package com.solrovia.vine.asynctask;

import android.os.AsyncTask;

public class GenericAPITask extends AsyncTask<Object, Void, Object> {

    private APIWorkerTask backgroundTask;

    public GenericAPITask(APIWorkerTask backgroundTask) {
        this.backgroundTask = backgroundTask;
    }

    @Override
    protected void onPreExecute() {
        backgroundTask.pre();
    }

    @Override
    protected Object doInBackground(Object ...params) {
        return backgroundTask.doInbackground(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        backgroundTask.backgroundCompleted(result);
    }
}
