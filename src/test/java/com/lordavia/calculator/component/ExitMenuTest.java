/*
 * Checks the quit dialog that Back raises on MainActivity, and how UserStatus maps a channel name
 * to at most one ad platform. pressBack sends a Back key-down, runs the main looper so the dialog
 * appears, and returns the latest dialog, which the first test answers with each button in turn.
 */
package com.lordavia.calculator.component;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.lordavia.ad.AdManager;
import com.lordavia.calculator.AppTestBase;
import com.lordavia.calculator.CurrencyApp;
import com.lordavia.core.config.UserStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExitMenuTest extends AppTestBase {

    /**
     * Calls onKeyDown directly; idle runs the posted work so ShadowDialog.getLatestDialog sees the
     * dialog, and the helper fails the test if that dialog is not showing.
     */
    private AlertDialog pressBack(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void backAtTheRootAsksBeforeQuitting() {
        // Before the activity starts, the app must be a CurrencyApp whose AdManager defaults to
        // admob.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CurrencyApp);
        assertEquals("admob", AdManager.getInstance().getDefaultPlatform());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = pressBack(activity);
        // The negative button closes the dialog and keeps the activity; a second Back answered
        // with the positive button finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        pressBack(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelDecidesTheAdPlatform() {
        // Row i of expected holds the five checks for channels[i] in the order of actual: admob,
        // facebook, gdt, oppo, xiaomi; huawei matches none, so its row is all false.
        String[] channels = {"google_play_pro", "facebook_cn", "gdt", "oppo_store", "xiaomi", "huawei"};
        boolean[][] expected = {
                {true, false, false, false, false},
                {false, true, false, false, false},
                {false, false, true, false, false},
                {false, false, false, true, false},
                {false, false, false, false, true},
                {false, false, false, false, false}};
        for (int i = 0; i < channels.length; i++) {
            // init runs again for each channel and getInstance is read after it; the last
            // assertion shows that the second argument of the latest init comes back as the ad
            // config key.
            UserStatus.init(channels[i], "key");
            UserStatus status = UserStatus.getInstance();
            boolean[] actual = {status.isAdmobChannel(), status.isFacebookChannel(), status.isGdtChannel(),
                    status.isOppoChannel(), status.isXiaomiChannel()};
            for (int j = 0; j < actual.length; j++) {
                // The message names the channel and the check index, e.g. "gdt check 2" for
                // isGdtChannel.
                assertEquals(channels[i] + " check " + j, expected[i][j], actual[j]);
            }
        }
        assertEquals("key", UserStatus.getInstance().getAdConfigKey());
    }
}
