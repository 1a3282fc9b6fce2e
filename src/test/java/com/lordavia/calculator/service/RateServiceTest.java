/*
 * Checks bank data sources and the country lookup against a local HTTP server and the database.
 * The rate test builds the expected YAHOO and MEGA lines from stubs/rateserver/rates.txt, fetches
 * through BankDataSourceFactory, then stops the server and resets singletons to show the same
 * rates come back from storage. The error test serves 503 and expects the stored rates untouched.
 * The country test takes the network country first and the default locale second, with one
 * broadcast per change.
 */
package com.lordavia.calculator.service;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lordavia.calculator.AppTestBase;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.RateDatabase;
import com.lordavia.calculator.service.impl.GeoCodeServiceImpl;
import com.lordavia.calculator.service.impl.MegaRateService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RateServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fetchedRatesAreConvertedSavedAndAnnounced() throws Exception {
        List<String> yahoo = new ArrayList<>();
        List<String> mega = new ArrayList<>();
        List<String[]> table = new ArrayList<>();
        // Only lines with exactly two whitespace-separated fields and no leading # count: a
        // currency code and its value per USD, as the YAHOO text "1 USD = value CODE" shows.
        for (String line : Files.readAllLines(Paths.get("stubs/rateserver/rates.txt"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                table.add(parts);
            }
        }
        double twd = 0;
        for (String[] row : table) {
            // twd ends as the value on the last TWD line, or 0 if there is none.
            twd = row[0].equals("TWD") ? Double.parseDouble(row[1]) : twd;
        }
        for (String[] row : table) {
            double value = Double.parseDouble(row[1]);
            // USD gets no YAHOO line; every other code gives USD/CODE/3 with equal buy and sell.
            if (!row[0].equals("USD")) {
                String text = "1 USD = " + value + " " + row[0];
                yahoo.add(line("USD/" + row[0] + "/3", value, value, text, text));
            }
            if (!row[0].equals("TWD")) {
                // as the stand-in quotes TWD per unit: telegraphic buy/sell, banknote buy/sell
                double mid = twd / value;
                String tb = fmt(mid * (1 - 0.005)), ts = fmt(mid * (1 + 0.005));
                String cb = fmt(mid * (1 - 0.015)), cs = fmt(mid * (1 + 0.015));
                mega.add(line("TWD/" + row[0] + "/2", 1 / Double.parseDouble(tb), 1 / Double.parseDouble(ts),
                        "1 " + row[0] + " = " + tb + " TWD", "1 " + row[0] + " = " + ts + " TWD"));
                mega.add(line("TWD/" + row[0] + "/1", 1 / Double.parseDouble(cb), 1 / Double.parseDouble(cs),
                        "1 " + row[0] + " = " + cb + " TWD", "1 " + row[0] + " = " + cs + " TWD"));
            }
        }

        BankDataSource megaSource = BankDataSourceFactory.create(app, "MEGA");
        // A new MEGA source reports time 0 and needs an update; after getRates its time falls
        // within the call, needsUpdate(updated) is false and needsUpdate(1) is true.
        assertEquals(0, megaSource.getUpdateTime());
        assertTrue(megaSource.needsUpdate(0));
        long before = System.currentTimeMillis();
        assertEquals(yahoo, describe(BankDataSourceFactory.create(app, "YAHOO").getRates()));
        assertEquals(mega, describe(megaSource.getRates()));
        long updated = megaSource.getUpdateTime();
        assertTrue(updated >= before && updated <= System.currentTimeMillis());
        assertFalse(megaSource.needsUpdate(updated));
        assertTrue(megaSource.needsUpdate(1));
        // One rate_changed broadcast per fetched bank, in fetch order.
        assertEquals(Arrays.asList("YAHOO", "MEGA"), rateChangedBanks());

        // saved: with the stand-in gone and the in-memory copy cleared, the stored rates come back
        stopServer();
        resetSingletons();
        assertEquals(yahoo, describe(BankDataSourceFactory.create(app, "YAHOO").getRates()));
        assertEquals(mega, describe(BankDataSourceFactory.create(app, "MEGA").getRates()));
        assertEquals(Arrays.asList("YAHOO", "MEGA"), rateChangedBanks());
    }

    @Test
    public void megaErrorPageGivesNullAndStoredRates() throws Exception {
        // A MEGA rate is stored first so the failed fetch has something to fall back to.
        BankRate stored = BankRate.create();
        stored.setFromCurrency("TWD");
        stored.setToCurrency("USD");
        stored.setType(2);
        stored.setBuyRate(0.031);
        stored.setSellRate(0.0307);
        stored.setBuyText("1 USD = 32.2 TWD");
        stored.setSellText("1 USD = 32.5 TWD");
        RateDatabase.getInstance(app).saveRates("MEGA", Collections.singletonList(stored));
        List<String> expected = describe(Collections.singletonList(stored));

        stopServer();
        // Binds the same loopback PORT and answers every path with 503 and no body, the -1 length.
        HttpServer errorServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        errorServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        errorServer.start();
        try {
            MegaRateService service = (MegaRateService) BankDataSourceFactory.create(app, "MEGA");
            // fetchRemoteRates returns null on the error, getRates falls back to the stored rate,
            // the database keeps it as saved, and no rate_changed broadcast is sent.
            assertNull(service.fetchRemoteRates());
            assertEquals(expected, describe(service.getRates()));
            assertEquals(expected, describe(RateDatabase.getInstance(app).queryRates("MEGA")));
            assertTrue(rateChangedBanks().isEmpty());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            errorServer.stop(0);
        }
    }

    @Test
    public void changedCountryIsStoredAndAnnouncedOnce() {
        // The default locale is changed JVM-wide below, so it is saved here and restored in
        // finally.
        Locale locale = Locale.getDefault();
        try {
            shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("tw");
            GeoCodeServiceImpl service = new GeoCodeServiceImpl(app);
            // The stored country starts null; the network ISO "tw" comes back as "TW" and is
            // stored, and a second instance reading the same value adds no broadcast, so the count
            // stays 1.
            assertNull(service.getLocalCountryCode());
            assertEquals("TW", service.getGeoCountryCode());
            assertEquals("TW", new GeoCodeServiceImpl(app).getGeoCountryCode());
            assertEquals("TW", service.getLocalCountryCode());
            assertEquals(1, countryBroadcasts());

            // without a network country the default locale decides
            shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("");
            Locale.setDefault(Locale.JAPAN);
            assertEquals("JP", service.getGeoCountryCode());
            assertEquals("JP", service.getLocalCountryCode());
            assertEquals(2, countryBroadcasts());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Counts every country_code_changed intent recorded on the application during the test.
     */
    private int countryBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lordavia.calculator.country_code_changed".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects the bank_name extra of each rate_changed broadcast in send order, so the assertions
     * check both which banks were announced and their order.
     */
    private List<String> rateChangedBanks() {
        List<String> banks = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lordavia.calculator.rate_changed".equals(intent.getAction())) {
                banks.add(intent.getStringExtra("bank_name"));
            }
        }
        return banks;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the default locale is, with always four
     * places, e.g. 0.199 gives "0.1990".
     */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }

    /**
     * The one format shared by expected and actual lines: key, buy, sell, then buyText / sellText.
     */
    private static String line(String key, double buy, double sell, String buyText, String sellText) {
        return key + " " + buy + " " + sell + " " + buyText + " / " + sellText;
    }

    private static List<String> describe(List<BankRate> rates) {
        List<String> lines = new ArrayList<>();
        for (BankRate r : rates) {
            lines.add(line(r.getKey(), r.getBuyRate(), r.getSellRate(), r.getBuyText(), r.getSellText()));
        }
        return lines;
    }
}
