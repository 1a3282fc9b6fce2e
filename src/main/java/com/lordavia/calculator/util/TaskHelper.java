package com.lordavia.calculator.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Starts AsyncTasks on the shared thread pool when the platform allows, so several tasks run in
 * parallel.
 */
public class TaskHelper {

    public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task) {
        // Passes a null parameter array, for tasks that take no input.
        TaskHelper.executeTaskOnPool(task, (P[]) null);
    }

    @SuppressLint("NewApi")
    public static <P, T extends AsyncTask<P, ?, ?>> void executeTaskOnPool(T task, P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            // Older platforms only offer execute, which uses the default executor.
            task.execute(params);
        }
    }

}
