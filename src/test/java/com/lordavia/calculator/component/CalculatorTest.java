/*
 * Drives the main calculator screen under Robolectric and checks what its currency list shows.
 * startApp builds MainActivity and waits until the list has laid out five rows. Each test then
 * clicks keys or rows, calls layout to run the main looper and force a measure and layout pass,
 * and reads row text through row. The tests cover typed formulas converted across rows, a row
 * without a currency, swipe removal and long-press pinning, picking a rate on the rate screen, the
 * offline notice, and a single rate fetch on user interaction when stored rates are old.
 */
package com.lordavia.calculator.component;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.lordavia.calculator.AppTestBase;
import com.lordavia.calculator.R;
import com.lordavia.calculator.adapter.EditableCurrencyAdapter;
import com.lordavia.calculator.dblib.RateDatabase;
import com.lordavia.calculator.provider.EditableCurrency;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalculatorTest extends AppTestBase {
    private MainActivity activity;
    /**
     * Children of this list are the rows on screen, so every row index used below is a child
     * position and only holds after a layout pass.
     */
    private RecyclerView list;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.list);
        // Rows are attached only after the looper runs and a layout pass happens, so the condition
        // lays out before counting; every test indexes children 0 to 4 and relies on all five
        // being present.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout();
                return list.getChildCount() == 5;
            }
        });
    }

    private void layout() {
        // Runs every main-looper task due within the next 500 ms, so delayed posts finish before
        // the views are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View screen = activity.getWindow().getDecorView();
        // Measuring and placing the decor view at an exact 1080×1920 makes the RecyclerView attach
        // its child rows, which row reads by position.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
    }

    /**
     * Each character of keys is looked up in labels and the key at the same index in ids is
     * clicked, so the string and the array must stay in step; a character not in labels gives
     * indexOf -1 and an ArrayIndexOutOfBoundsException. For example "12+3×2" clicks key_1, key_2,
     * key_plus, key_3, key_times, key_2.
     */
    private void type(String keys) {
        String labels = "0123456789+×C";
        int[] ids = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7,
                R.id.key_8, R.id.key_9, R.id.key_plus, R.id.key_times, R.id.key_clear};
        for (char key : keys.toCharArray()) {
            activity.findViewById(ids[labels.indexOf(key)]).performClick();
        }
        layout();
    }

    /**
     * Reads the text of viewId inside the child at position; position is a child index of the
     * laid-out list, so it only works after layout and for rows on screen.
     */
    private String row(int position, int viewId) {
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    @Test
    public void typingConvertsEveryRow() {
        assertEquals("USD", row(0, R.id.currency_name));
        assertEquals("100", row(0, R.id.result));
        type("12+3×2");
        assertEquals("12+3×2", row(0, R.id.formula));
        // 12+3×2 gives 18, so × binds tighter than +: 12 + 6.
        assertEquals("18", row(0, R.id.result));
        // the stand-in quotes USD/JPY at 151.2 and USD/EUR at 0.92
        assertEquals("2721.6", row(1, R.id.result));
        // 18 × 0.92 = 16.56 for EUR, as 18 × 151.2 = 2721.6 for JPY just above.
        assertEquals("16.56", row(2, R.id.result));
        // A trailing operator keeps the last complete result of 18.
        type("+");
        assertEquals("18", row(0, R.id.result));
        // C clears the formula, returning USD to 100 and JPY to 100 × 151.2 = 15120.
        type("C");
        assertEquals("100", row(0, R.id.result));
        assertEquals("15120", row(1, R.id.result));

        // Clicking a row's mask makes that row the input: typing 1 sets JPY to 1 and USD to 1 /
        // 151.2, which is compared on the first 12 characters of Double.toString.
        list.getChildAt(1).findViewById(R.id.mask).performClick();
        type("1");
        assertEquals("1", row(1, R.id.result));
        assertEquals(Double.toString(1 / 151.2).substring(0, 12), row(0, R.id.result));
        // Deleting the one typed digit on the JPY row brings it back to 100.
        activity.findViewById(R.id.key_delete).performClick();
        layout();
        assertEquals("100", row(1, R.id.result));
    }

    @Test
    public void rowWithoutACurrencyShowsNoCodeOrName() {
        // a code that is no known currency gives a row without one
        EditableCurrencyAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), EditableCurrencyAdapter.class);
        // Row 4's currency is replaced by an empty EditableCurrency; the change is announced on
        // list.getAdapter(), the outer wrapper, so the row at position 4 is rebound before it is
        // read.
        adapter.getCurrencies().set(4, new EditableCurrency());
        list.getAdapter().notifyItemChanged(4);
        layout();
        assertEquals("", row(4, R.id.currency_name));
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.currency_display_name).getVisibility());
    }

    @Test
    public void swipeRemovesRowAndLongPressPins() {
        // A left swipe across row 1: down at x=1000 at the row's mid-height, then 20 moves from
        // 950 to 0 in 50 px steps, 10 ms apart, then up at x=0.
        View row = list.getChildAt(1);
        long time = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int x = 950; x >= 0; x -= 50) {
            time += 10;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 0, y, 0));
        layout();
        layout();
        // After the removal the count drops from 5 to 4 and EUR, formerly at child 2, moves up to
        // child 1.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("EUR", row(1, R.id.currency_name));

        View listItem = list.getChildAt(2).findViewById(R.id.list_item);
        // Long-pressing row 2's mask must leave its list_item slid left, with a negative
        // translationX.
        list.getChildAt(2).findViewById(R.id.mask).performLongClick();
        layout();
        assertTrue(listItem.getTranslationX() < 0);
    }

    @Test
    public void replaceTakesTheRateChosenOnTheRateScreen() throws Exception {
        // btn_replace on row 1 opens the rate screen as the fragment tagged
        // BankRateFragment_yahoo; the wait then runs until that screen shows more than five rate
        // rows.
        list.getChildAt(1).findViewById(R.id.btn_replace).performClick();
        layout();
        final Fragment rateScreen = activity.getSupportFragmentManager().findFragmentByTag("BankRateFragment_yahoo");
        assertNotNull(rateScreen);
        final RecyclerView rates = (RecyclerView) rateScreen.getView().findViewById(R.id.list);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout();
                return rates.getChildCount() > 5;
            }
        });
        // Keeps the last child named CHF; if none is on screen chf stays -1, getChildAt returns
        // null and the click throws NullPointerException.
        int chf = -1;
        for (int i = 0; i < rates.getChildCount(); i++) {
            if ("CHF".equals(((TextView) rates.getChildAt(i).findViewById(R.id.currency_name)).getText())) {
                chf = i;
            }
        }
        // Picking CHF pops the rate screen off the back stack, after which row 1 shows CHF with
        // 88.
        rates.getChildAt(chf).performClick();
        layout();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("CHF", row(1, R.id.currency_name));
        assertEquals("88", row(1, R.id.result));
    }

    @Test
    public void offlineNoticeFollowsConnectivity() {
        View notice = activity.findViewById(R.id.notice);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The first broadcast goes out with the original network, so the notice starts from the
        // connected state; it must then show while the active network is null and hide once that
        // network is back.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        layout();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        layout();
        assertEquals(View.VISIBLE, notice.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        layout();
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void touchWithStaleRatesFetchesOnce() throws Exception {
        // Every bank's last_update_time is set to 1, so the stored rates look old; clearing the
        // recorded broadcasts makes rateChanges count only what happens from here on.
        RateDatabase.getInstance(activity).getWritableDatabase().execSQL("UPDATE bank SET last_update_time = 1");
        resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Two interactions in a row must still cause one fetch: the wait ends when the first
        // bank's time has moved past 1 and exactly one rate_changed broadcast exists, and a third
        // interaction after that must add none.
        activity.onUserInteraction();
        activity.onUserInteraction();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RateDatabase.getInstance(activity).getBanks().get(0).getLastUpdateTime() > 1 && rateChanges() == 1;
            }
        });
        layout();
        activity.onUserInteraction();
        layout();
        assertEquals(1, rateChanges());
    }

    /**
     * Counts rate_changed broadcasts and asserts that each one names YAHOO, so a broadcast for any
     * other bank fails the test.
     */
    private int rateChanges() {
        int fetches = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.lordavia.calculator.rate_changed".equals(intent.getAction())) {
                assertEquals("YAHOO", intent.getStringExtra("bank_name"));
                fetches++;
            }
        }
        return fetches;
    }
}
