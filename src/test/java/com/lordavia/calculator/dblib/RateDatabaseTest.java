/*
 * Checks that RateDatabase gives back saved calculations, bank rates, bank update times and
 * favourites, and that YAHOO rates come from the bundled yahoo_quote asset when the server is
 * stopped. Helpers build Calculation, BankRate and Currency values and flatten them to strings
 * with describe, so one assertEquals compares every field and the order at once.
 */
package com.lordavia.calculator.dblib;

import android.app.Application;
import android.os.Parcel;

import com.lordavia.calculator.AppTestBase;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.util.FormatHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RateDatabaseTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void calculationSurvivesParcelAndStore() {
        Calculation calculation = calculation(1, "USD", "JPY", "EUR");
        calculation.setType(1);
        // The lookups below pass the id of a fresh calculation(1) that has no currencies, so the
        // stored calculation is found by an id that does not depend on the currency list; buy/sell
        // type 2 gives another id.
        calculation.setId(calculation.generateId());

        Parcel parcel = Parcel.obtain();
        calculation.writeToParcel(parcel, 0);
        // Rewinding to 0 makes createFromParcel read from the start of what was written, not from
        // the end.
        parcel.setDataPosition(0);
        Calculation copy = Calculation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(describe(calculation), describe(copy));

        RateDatabase store = RateDatabase.getInstance(app);
        store.saveCalculation(calculation);
        // the same choice made again finds the stored calculation with its currencies in order
        Calculation found = store.findCalculation(calculation(1).generateId());
        assertNotNull(found);
        assertEquals(describe(calculation), describe(found));
        // another buy/sell type is another calculation; an unknown id finds nothing
        assertNull(store.findCalculation(calculation(2).generateId()));
        assertNull(store.findCalculation("unknown"));

        // saving again replaces the currencies
        Calculation changed = calculation(1, "EUR", "USD");
        changed.setId(changed.generateId());
        store.saveCalculation(changed);
        assertEquals(describe(changed), describe(store.findCalculation(changed.generateId())));
    }

    @Test
    public void savedRatesFavouritesAndBanksComeBack() {
        RateDatabase store = RateDatabase.getInstance(app);
        // Sort order follows list position within each save (#0, #1, #2), and the two TWD/USD
        // rates of types 2 and 1 are kept apart; 0.0310 prints as 0.031 because a double drops
        // trailing zeros.
        store.saveRates("YAHOO", Arrays.asList(rate("USD", "JPY", 3, 151.2, 151.2)));
        store.saveRates("MEGA", Arrays.asList(rate("TWD", "USD", 2, 0.0310, 0.0307),
                rate("TWD", "USD", 1, 0.0313, 0.0304), rate("TWD", "JPY", 2, 4.69, 4.62)));
        assertEquals(Arrays.asList("TWD/USD/2 0.031 0.0307 b0.031 s0.0307 #0",
                "TWD/USD/1 0.0313 0.0304 b0.0313 s0.0304 #1", "TWD/JPY/2 4.69 4.62 b4.69 s4.62 #2"),
                describe(store.queryRates("MEGA")));

        // a new save replaces that platform's rates only
        long before = System.currentTimeMillis();
        store.saveRates("MEGA", Arrays.asList(rate("TWD", "EUR", 1, 0.0285, 0.0280)));
        long after = System.currentTimeMillis();
        assertEquals(Arrays.asList("TWD/EUR/1 0.0285 0.028 b0.0285 s0.028 #0"), describe(store.queryRates("MEGA")));
        assertEquals(1, store.queryRates("YAHOO").size());

        long megaTime = 0;
        for (Bank bank : store.getBanks()) {
            if (bank.getName().equals("MEGA")) {
                megaTime = bank.getLastUpdateTime();
            }
        }
        // megaTime must lie between before and after, so saveRates stamps the bank's update time
        // with the current clock.
        assertTrue(megaTime >= before && megaTime <= after);

        store.setFavorite(currency("USD"), true);
        store.setFavorite(currency("JPY"), true);
        // Marking USD twice still gives two selected processes, so a duplicate is not added;
        // unmarking USD leaves JPY.
        store.setFavorite(currency("USD"), true);
        assertEquals(2, store.getSelectedProcesses().size());
        store.setFavorite(currency("USD"), false);
        List<Calculation.Process> selected = store.getSelectedProcesses();
        assertEquals(1, selected.size());
        assertEquals("JPY", selected.get(0).getCurrencyCode());
    }

    @Test
    public void yahooRatesFallBackToBundledQuotes() throws Exception {
        // With the server stopped, YAHOO rates must equal the quotes parsed from the asset: the
        // pattern takes each USD/CODE pair and its price, and each becomes a type 3 rate with
        // equal buy and sell and text "1 USD = price CODE", in asset order.
        stopServer();
        String asset = FormatHelper.readStreamAsString(app.getAssets().open("yahoo_quote"));
        Matcher quote = Pattern.compile("USD/([A-Z]+)</field><field name=\"price\">([0-9.]+)<").matcher(asset);
        List<String> expected = new ArrayList<>();
        while (quote.find()) {
            // Parsing and reprinting normalises the price as a double prints, e.g. "151.20"
            // becomes "151.2".
            String price = Double.toString(Double.parseDouble(quote.group(2)));
            String text = "1 USD = " + price + " " + quote.group(1);
            expected.add("USD/" + quote.group(1) + "/3 " + price + " " + price + " b" + text + " s" + text
                    + " #" + expected.size());
        }
        // Requires at least ten matches, so a pattern that matches too little cannot pass against
        // a near-empty list.
        assertTrue(expected.size() >= 10);

        assertEquals(expected, describe(FinanceHelper.getInstance(app).getBankSupportedRates("YAHOO")));
    }

    /**
     * Builds a MEGA, value type 2, TWD-based calculation with one process per code, in the given
     * order; id and type are left unset.
     */
    private static Calculation calculation(int buySellType, String... codes) {
        Calculation calculation = new Calculation();
        calculation.setBankName("MEGA");
        calculation.setValueType(2);
        calculation.setBuySellType(buySellType);
        calculation.setBaseCode("TWD");
        List<Calculation.Process> processes = new ArrayList<>();
        for (String code : codes) {
            Calculation.Process process = new Calculation.Process();
            process.setCurrencyCode(code);
            processes.add(process);
        }
        calculation.setProcesses(processes);
        return calculation;
    }

    /**
     * Joins id, type, bank, value type, buy/sell type, base code and the currency codes into one
     * string; a process is compared by its code only.
     */
    private static String describe(Calculation c) {
        List<String> codes = new ArrayList<>();
        for (Calculation.Process process : c.getProcesses()) {
            codes.add(process.getCurrencyCode());
        }
        return c.getId() + " " + c.getType() + " " + c.getBankName() + " " + c.getValueType() + " "
                + c.getBuySellType() + " " + c.getBaseCode() + " " + codes;
    }

    /**
     * The plain rate is fixed at 1.0, and the texts are String.valueOf the numbers, so 0.0310
     * gives the text "0.031".
     */
    private static BankRate rate(String from, String to, int type, double buy, double sell) {
        BankRate rate = BankRate.create();
        rate.setFromCurrency(from);
        rate.setToCurrency(to);
        rate.setType(type);
        rate.setRate(1.0);
        rate.setBuyRate(buy);
        rate.setSellRate(sell);
        rate.setBuyText(String.valueOf(buy));
        rate.setSellText(String.valueOf(sell));
        return rate;
    }

    private static Currency currency(String code) {
        Currency currency = new Currency();
        currency.setCode(code);
        return currency;
    }

    /**
     * Each line reads "key buy sell bBuyText sSellText #sortOrder", where the key takes the
     * FROM/TO/type form shown in the expected strings.
     */
    private static List<String> describe(List<BankRate> rates) {
        List<String> lines = new ArrayList<>();
        for (BankRate r : rates) {
            lines.add(r.getKey() + " " + r.getBuyRate() + " " + r.getSellRate() + " b" + r.getBuyText()
                    + " s" + r.getSellText() + " #" + r.getSortOrder());
        }
        return lines;
    }
}
