/*
 * Static helpers for activities: an init hook that passes control to activities implementing
 * Callback, and a quit dialog that can carry a native ad.
 */
package com.lordavia.core.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.NativeAd;
import com.lordavia.calculator.R;

public class ActivityHelper {

    /**
     * Hands on to the activity's onInitialized when it is a Callback.
     */
    public static void init(Activity activity) {
        // Activities that don't implement Callback get no call.
        if (activity instanceof Callback) {
            ((Callback) activity).onInitialized();
        }
    }

    /**
     * Asks whether to quit: confirm finishes the activity, cancel keeps it. A non-empty adId puts
     * that native ad in the dialog.
     */
    public static void showExitMenu(final Activity activity, String adId) {
        // The cancel button has a null listener, so the dialog just dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.exit_cancel, null);
        // A null or empty adId gives a dialog with only the message and the two buttons.
        if (!TextUtils.isEmpty(adId)) {
            FrameLayout adContainer = new FrameLayout(activity);
            NativeAd nativeAd = AdManager.getInstance().createNative(activity, adId);
            // If placing the ad fails, the error is printed and the dialog is still shown, without
            // the ad view.
            try {
                nativeAd.setContainer(adContainer);
                builder.setView(adContainer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        builder.show();
    }

    /**
     * Implemented by activities that need a call once ActivityHelper.init runs for them.
     */
    public interface Callback {
        void onInitialized();
    }
}
