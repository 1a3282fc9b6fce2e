/*
 * Each test builds a fresh MainActivity, waits for the calculator's five rows, then drives menus,
 * clicks, spinners and the search view. The settle helper idles the looper and forces a layout
 * pass, so RecyclerView rows exist to be read. Expected figures come from the MEGA rates stored in
 * RateDatabase, not from literals, so the assertions follow the rate server's data file. Screens
 * are found by fragment tags and back stack names, so those names are part of what the tests
 * check.
 */
package com.lordavia.calculator.component;

import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordavia.ad.AdManager;
import com.lordavia.calculator.AppTestBase;
import com.lordavia.calculator.R;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.dblib.RateDatabase;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankDataSourceFactory;
import com.lordavia.calculator.util.FormatHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bank list, a bank's rate screen and the More screen, driven from MainActivity.
 */
public class BankScreensTest extends AppTestBase {
    /**
     * Set by start, which every test calls first, so all helpers can use it.
     */
    private MainActivity activity;

    @Test
    public void bankListAndRateScreenNavigateSearchLikeCopyAndRefresh() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_banks);
        // Waits for both bank rows; their order, YAHOO then MEGA, is asserted below.
        settle(() -> rows("BankFragment").size() == 2);
        assertEquals("Banks", activity.getSupportActionBar().getTitle());
        List<View> banks = rows("BankFragment");
        assertEquals(Arrays.asList("YAHOO", "Yahoo Finance Quote", "Yahoo Finance Quote"),
                texts(banks.get(0), R.id.name, R.id.title, R.id.subTitle));
        assertEquals(Arrays.asList("MEGA", "Mega International Commercial Bank", "Mega Bank"),
                texts(banks.get(1), R.id.name, R.id.title, R.id.subTitle));
        // the calculator fetched YAHOO at start; MEGA was never fetched, so it has no label
        TextView yahooTime = banks.get(0).findViewById(R.id.updateTime);
        assertEquals(View.VISIBLE, yahooTime.getVisibility());
        assertTrue(yahooTime.getText().toString().startsWith("Last update: "));
        assertEquals(View.INVISIBLE, banks.get(1).findViewById(R.id.updateTime).getVisibility());

        // A lowercase query still matches MEGA, so the filter ignores case; clearing it brings
        // back both rows, so index 1 is MEGA again.
        search("mega");
        assertEquals(Arrays.asList("MEGA"), column("BankFragment", R.id.name));
        search("");
        rows("BankFragment").get(1).performClick();
        settle(() -> rows("BankRateFragment").size() > 0);
        // Opening a bank pushes the rate screen on top of the bank list, each entry named by its
        // fragment tag.
        assertEquals(Arrays.asList("BankFragment", "BankRateFragment"), backStack());
        assertEquals("Mega International Commercial Bank", activity.getSupportActionBar().getTitle());

        // telegraphic transfer (type 2) rates quoted in TWD, buying figures for 100 TWD
        List<String> codes = column("BankRateFragment", R.id.currency_name);
        // Every stored type 2 rate based on TWD gets one row, so the counts must match.
        assertEquals(megaRates(2).size(), codes.size());
        View usdRow = rows("BankRateFragment").get(codes.indexOf("USD"));
        BankRate usd = find(megaRates(2), "USD");
        // The symbol cell shows the figure for 100 TWD: a buy rate of 0.032 would read
        // formatNumber(3.2) followed by " $".
        assertEquals(FormatHelper.formatNumber(usd.getBuyRate() * 100) + " $", text(usdRow, R.id.symbol));
        assertEquals(usd.getBuyText(), text(usdRow, R.id.comparison_rate));
        ((Spinner) rateView(R.id.spinner3)).setSelection(1);
        settle(() -> true);
        usdRow = rows("BankRateFragment").get(codes.indexOf("USD"));
        assertEquals(FormatHelper.formatNumber(usd.getSellRate() * 100) + " $", text(usdRow, R.id.symbol));
        // banknotes (type 1), still selling
        ((Spinner) rateView(R.id.spinner2)).setSelection(1);
        settle(() -> true);
        // Type 1 can list a different set of currencies, so the codes are read again.
        codes = column("BankRateFragment", R.id.currency_name);
        assertEquals(megaRates(1).size(), codes.size());
        usdRow = rows("BankRateFragment").get(codes.indexOf("USD"));
        assertEquals(FormatHelper.formatNumber(find(megaRates(1), "USD").getSellRate() * 100) + " $",
                text(usdRow, R.id.symbol));

        // The search also matches the currency's name, not only its code: "yen" leaves just JPY.
        search("yen");
        assertEquals(Arrays.asList("JPY"), column("BankRateFragment", R.id.currency_name));
        search("");

        // codes still holds the unfiltered type 1 order, which is valid again once the search is
        // cleared.
        View gbpRow = rows("BankRateFragment").get(codes.indexOf("GBP"));
        gbpRow.findViewById(R.id.list_item_like).performClick();
        // The like is written to the store in the background, so the test waits for a selected
        // process before checking that it is GBP.
        settle(() -> !RateDatabase.getInstance(activity).getSelectedProcesses().isEmpty());
        assertEquals("GBP", RateDatabase.getInstance(activity).getSelectedProcesses().get(0).getCurrencyCode());

        // A back key press pops the rate screen, removes its fragment and brings back the Banks
        // title.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(() -> true);
        assertEquals(Arrays.asList("BankFragment"), backStack());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BankRateFragment"));
        assertEquals("Banks", activity.getSupportActionBar().getTitle());

        // opened again, the liked rate comes first; long-press, Copy puts its rate text on the clipboard
        rows("BankFragment").get(1).performClick();
        settle(() -> rows("BankRateFragment").size() > 0);
        gbpRow = rows("BankRateFragment").get(0);
        assertEquals("GBP", text(gbpRow, R.id.currency_name));
        assertTrue(gbpRow.findViewById(R.id.list_item_like).isSelected());
        gbpRow.performLongClick();
        settle(() -> true);
        // The long-press menu appears as a popup whose first item is Copy; clicking position 0
        // runs it.
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(activity.getString(R.string.copy), ((MenuItem) popup.getAdapter().getItem(0)).getTitle());
        popup.performItemClick(null, 0, 0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The reopened screen is back on type 2 buying, so the copied text is the type 2 GBP buy
        // text.
        assertEquals(find(megaRates(2), "GBP").getBuyText(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With no active network, the refresh is expected to give only the network_required toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle(() -> true);
        assertEquals(activity.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());

        // Each back press pops one screen; with the stack empty, the title returns to the app
        // name.
        activity.onBackPressed();
        settle(() -> true);
        assertEquals(Arrays.asList("BankFragment"), backStack());
        activity.onBackPressed();
        settle(() -> true);
        assertEquals(new ArrayList<String>(), backStack());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BankFragment"));
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void calculateStoresTheCalculationAndShowsItInTheCalculator() throws Exception {
        start();
        // from the rate screen, with selling figures
        shadowOf(activity).clickMenuItem(R.id.action_banks);
        settle(() -> rows("BankFragment").size() == 2);
        rows("BankFragment").get(1).performClick();
        settle(() -> rows("BankRateFragment").size() > 0);
        ((Spinner) rateView(R.id.spinner3)).setSelection(1);
        settle(() -> true);
        // The first five codes are captured before calculating; the stored calculation must hold
        // exactly these, in this order.
        List<String> firstRates = column("BankRateFragment", R.id.currency_name).subList(0, 5);
        rateView(R.id.btn_calculate).performClick();
        // Calculate pops back to the calculator, so the wait needs both an empty back stack and
        // the calculator rows refreshed.
        settle(() -> backStack().isEmpty() && firstRates.equals(column("CalculatorFragment", R.id.currency_name)));
        // The calculation is looked up by the id rebuilt from bank, value type, buy/sell type and
        // base code.
        Calculation mega = RateDatabase.getInstance(activity).findCalculation(id("MEGA", 2, 2, "TWD"));
        assertEquals(firstRates, codes(mega));
        assertEquals("MEGA", activity.getSupportActionBar().getSubtitle());

        // from the bank list
        shadowOf(activity).clickMenuItem(R.id.action_banks);
        settle(() -> rows("BankFragment").size() == 2);
        // The calculate button on the bank row skips the rate screen; YAHOO's key uses value type
        // 3, buy/sell type 0 and USD.
        rows("BankFragment").get(0).findViewById(R.id.btn_calculate).performClick();
        settle(() -> backStack().isEmpty() && "YAHOO".equals(activity.getSupportActionBar().getSubtitle()));
        Calculation yahoo = RateDatabase.getInstance(activity).findCalculation(id("YAHOO", 3, 0, "USD"));
        // Five processes, the same count as the calculator rows that start waits for.
        assertEquals(5, yahoo.getProcesses().size());
        settle(() -> codes(yahoo).equals(column("CalculatorFragment", R.id.currency_name)));
    }

    @Test
    public void searchTypedBeforeTheBanksLoadedKeepsTheListEmpty() throws Exception {
        start();
        // while the test holds the store's lock, the list's background load waits for it
        synchronized (RateDatabase.class) {
            shadowOf(activity).clickMenuItem(R.id.action_banks);
            settle(() -> ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search) != null);
            // The query is typed while the load is blocked and the list is empty; no rows may
            // appear yet.
            search("mega");
            assertEquals(0, rows("BankFragment").size());
        }
        // Once the lock is released, the load fills both rows; the earlier query doesn't filter
        // them.
        settle(() -> rows("BankFragment").size() == 2);
    }

    @Test
    public void typeSpinnerRefiltersAfterTheCurrencySpinnerMoved() throws Exception {
        start();
        // MEGA's rates are fetched quoted in TWD; then the bank lists USD before TWD
        BankDataSourceFactory.create(activity, "MEGA").getRates();
        // With USD first in the bank's unit codes, spinner1 starts on USD, a base no stored rate
        // has.
        FinanceHelper.getInstance(activity).getBank("MEGA").getUnitCodes().add(0, "USD");
        shadowOf(activity).clickMenuItem(R.id.action_banks);
        settle(() -> rows("BankFragment").size() == 2);
        rows("BankFragment").get(1).performClick();
        // spinner1 must have both unit codes before its selection is moved.
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("BankRateFragment") != null
                && ((Spinner) rateView(R.id.spinner1)).getCount() == 2);
        settle(() -> true);
        // With USD as the base nothing matches, so the list stays empty.
        assertEquals(0, rows("BankRateFragment").size());
        ((Spinner) rateView(R.id.spinner1)).setSelection(1);
        // Index 1 is TWD, which fills the list with the type 2 rates.
        settle(() -> rows("BankRateFragment").size() == megaRates(2).size());
        ((Spinner) rateView(R.id.spinner2)).setSelection(1);
        settle(() -> true);
        List<String> codes = column("BankRateFragment", R.id.currency_name);
        // The type spinner must filter against the new base: the type 1 rows, still showing buy
        // figures.
        assertEquals(megaRates(1).size(), codes.size());
        assertEquals(FormatHelper.formatNumber(find(megaRates(1), "USD").getBuyRate() * 100) + " $",
                text(rows("BankRateFragment").get(codes.indexOf("USD")), R.id.symbol));
    }

    @Test
    public void withAdsOnCalculateSkipsTheAdRowAndABannerKeepsTheInterstitialCount() throws Exception {
        start();
        AdManager ads = AdManager.getInstance();
        ads.setEnabled(true);
        shadowOf(activity).clickMenuItem(R.id.action_banks);
        settle(() -> rows("BankFragment").size() == 2);
        rows("BankFragment").get(1).performClick();
        // More than one row is needed because row 0 is the native ad.
        settle(() -> rows("BankRateFragment").size() > 1);
        List<View> rows = rows("BankRateFragment");
        // The ad row has no currency_name view; that is how it is told apart from rate rows.
        assertNull(rows.get(0).findViewById(R.id.currency_name));
        List<String> firstRates = new ArrayList<>();
        // Rows 1 to 5 are the first five rates; the stored calculation must skip the ad row.
        for (View row : rows.subList(1, 6)) {
            firstRates.add(text(row, R.id.currency_name));
        }
        rateView(R.id.btn_calculate).performClick();
        settle(() -> backStack().isEmpty());
        assertEquals(firstRates, codes(RateDatabase.getInstance(activity).findCalculation(id("MEGA", 2, 1, "TWD"))));

        ads.showInterstitialIn(activity, null);
        // After a shown interstitial, the next interval-minus-one checks answer false; the check
        // after showBanner must answer true, so a banner leaves the count as it was.
        for (int i = 1; i < ads.getIntervalCount(); i++) {
            assertFalse(ads.shouldShowInterstitial(activity));
        }
        ads.showBanner(activity);
        assertTrue(ads.shouldShowInterstitial(activity));
    }

    @Test
    public void moreScreenShowsNameAndVersion() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_more);
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("GetMoreFragment") != null);
        assertEquals("More", activity.getSupportActionBar().getTitle());
        // The name and version are read from the More screen's views inside the shared container.
        assertEquals("Currency Calculator", text(activity.findViewById(R.id.container), R.id.app_name));
        assertEquals("Version 1.0", text(activity.findViewById(R.id.container), R.id.app_version));
        activity.onBackPressed();
        settle(() -> backStack().isEmpty());
        assertEquals("Currency Calculator", activity.getSupportActionBar().getTitle());
    }

    /**
     * A fresh activity for each test, ready once the calculator shows its five rows.
     */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> rows("CalculatorFragment").size() == 5);
    }

    /** Runs the main looper (and the 300 ms load delay) with layout passes until the condition holds. */
    private void settle(Callable<Boolean> condition) throws Exception {
        idleUntil(() -> {
            // Each round advances the clock 400 ms, more than the load delay, so delayed loads get
            // to run; idleUntil repeats this up to 200 times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            View decor = activity.getWindow().getDecorView();
            // Without this layout pass the RecyclerView binds no view holders, and rows would find
            // nothing.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            return condition.call();
        });
    }

    private void search(String query) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        settle(() -> true);
    }

    /**
     * Back stack entry names, with the bottom entry first.
     */
    private List<String> backStack() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
            names.add(activity.getSupportFragmentManager().getBackStackEntryAt(i).getName());
        }
        return names;
    }

    /**
     * Assumes the rate screen is showing; if its fragment is missing, this throws a
     * NullPointerException.
     */
    private View rateView(int id) {
        return activity.getSupportFragmentManager().findFragmentByTag("BankRateFragment").getView().findViewById(id);
    }

    /** The laid-out rows of the fragment's list, in adapter order. */
    private List<View> rows(String tag) {
        List<View> rows = new ArrayList<>();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.getView() != null) {
            RecyclerView list = fragment.getView().findViewById(R.id.list);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Positions without a laid-out holder, such as rows below the fixed height, are
                // skipped, so the result can be shorter than the item count.
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    rows.add(holder.itemView);
                }
            }
        }
        return rows;
    }

    private List<String> column(String tag, int id) {
        List<String> values = new ArrayList<>();
        for (View row : rows(tag)) {
            values.add(text(row, id));
        }
        return values;
    }

    private static List<String> texts(View row, int... ids) {
        List<String> values = new ArrayList<>();
        for (int id : ids) {
            values.add(text(row, id));
        }
        return values;
    }

    private static String text(View root, int id) {
        // Throws if the view is missing or isn't a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The stored MEGA rates of the type quoted in TWD. */
    private List<BankRate> megaRates(int type) {
        List<BankRate> rates = new ArrayList<>();
        for (BankRate rate : RateDatabase.getInstance(activity).queryRates("MEGA")) {
            // TWD itself is left out, so only rates that convert TWD into another currency remain,
            // as on the rate screen.
            if (rate.getType() == type && rate.getFromCurrency().equals("TWD") && !rate.getToCurrency().equals("TWD")) {
                rates.add(rate);
            }
        }
        return rates;
    }

    private static BankRate find(List<BankRate> rates, String code) {
        for (BankRate rate : rates) {
            if (rate.getToCurrency().equals(code)) {
                return rate;
            }
        }
        // A missing code fails the test, with the code as the message.
        throw new AssertionError(code);
    }

    /**
     * Builds a throwaway Calculation only to get the id that findCalculation looks up.
     */
    private static String id(String bank, int valueType, int buySellType, String baseCode) {
        Calculation calculation = new Calculation();
        calculation.setBankName(bank);
        calculation.setValueType(valueType);
        calculation.setBuySellType(buySellType);
        calculation.setBaseCode(baseCode);
        return calculation.generateId();
    }

    /**
     * Process codes in stored order, compared with the calculator's row order.
     */
    private static List<String> codes(Calculation calculation) {
        List<String> codes = new ArrayList<>();
        for (Calculation.Process process : calculation.getProcesses()) {
            codes.add(process.getCurrencyCode());
        }
        return codes;
    }
}
