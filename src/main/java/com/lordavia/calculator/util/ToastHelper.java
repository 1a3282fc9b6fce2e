/*
 * Shows short messages through one reused Toast and cancels it after a delay. Each new message
 * resets that delay, so rapid messages replace the text instead of queuing further toasts. All
 * state is static and shared by every caller.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHelper {

    private static Toast currentToast, previousToast;
    private static Handler handler;
    private static Runnable dismissRunnable;

    static {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Looper.prepare();
        }

        // The handler binds to the looper of the thread that first loads this class. The dismiss
        // task runs there.
        handler = new Handler();
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                // hide the current toast
                if (currentToast != null) {
                    currentToast.cancel();
                }

                // hide the previous toast
                if (previousToast != null) {
                    previousToast.cancel();
                }
            }
        };
    }

    public static void showToast(Context context, int textId, int duration) {
        if (context == null) {
            throw new NullPointerException("The context is null!");
        }

        // Toast.LENGTH_SHORT is 0, so zero and negative durations become short, while LENGTH_LONG
        // passes through.
        if (duration <= 0) {
            duration = Toast.LENGTH_SHORT;
        }

        String strText = context.getResources().getString(textId);
        displayToast(context, strText, duration);
    }

    /**
     * Does not check the context; a null context makes the call do nothing.
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        displayToast(context, text, duration);
    }

    private static void displayToast(Context context, CharSequence msgText, int duration) {
        if (context != null) {
            // remove the last task in the queue if any (no extra delay will be added to the queue)
            handler.removeCallbacks(dismissRunnable);

            // set dismiss delay
            long dismissDelay;
            // Long messages are cancelled after 3000 ms. Short and any other durations are
            // cancelled after 1000 ms.
            switch (duration) {
                case Toast.LENGTH_LONG:
                    dismissDelay = 3000;
                    break;
                case Toast.LENGTH_SHORT:
                default:
                    dismissDelay = 1000;
                    break;
            }

            // Only the first call creates the toast, so its context and duration stay in use.
            // Later calls change only the text, while their own duration still sets the dismiss
            // delay.
            if (currentToast == null) {
                currentToast = Toast.makeText(context, msgText, duration);
            } else {
                currentToast.setText(msgText);
            }

            // display the toast
            // adding the task to queue
            handler.postDelayed(dismissRunnable, dismissDelay);
            currentToast.show();
        }
    }

}
