/*
 * Loads exchange rates for the MEGA platform, either from the local rate database or from the
 * network in two requests. The first configured URL is requested only to collect session cookies.
 * The second URL is then fetched with those cookies, and its text is split into records, each
 * quoting one target currency against the bank's own unit currency. A non-empty result replaces
 * the stored rates in both the database and RateCache.
 */
package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.RateDatabase;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.FormatHelper;
import com.lordavia.calculator.util.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MegaRateService extends BaseRateService {
    public MegaRateService(Context context) {
        super(context);
        this.platformName = "MEGA";
    }

    @Override
    public List<BankRate> loadCachedRates() {
        return RateDatabase.getInstance(context).queryRates(getPlatformName());
    }

    @Override
    public List<BankRate> fetchRemoteRates() {
        List<BankRate> rates = new ArrayList<BankRate>();
        List<String> urls = getUrls(getPlatformName());
        // Exactly two URLs are required: the cookie page first, then the data page. Any other list
        // makes the method return null instead of an empty list.
        if (urls != null && urls.size() == 2) {
            try{
                HttpURLConnection connection = HttpHelper.openConnection(urls.get(0), null);
                String cookie = null;
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    List<String> setCookies = new ArrayList<String>();
                    for (String key : headerFields.keySet()) {
                        if ("Set-Cookie".equals(key)) {
                            setCookies.addAll(headerFields.get(key));
                        }
                    }
                    StringBuilder cookieBuilder = new StringBuilder();
                    for (String setCookie : setCookies){
                        // Only the name=value part before the first ';' is kept, so "SID=abc;
                        // Path=/" becomes "SID=abc;".
                        cookieBuilder.append(setCookie.split(";")[0] + ";");
                    }
                    // The trailing ';' is dropped, so two cookies give "A=1;B=2". With no cookies
                    // the value is null.
                    cookie = cookieBuilder.length() > 0 ? cookieBuilder.substring(0, cookieBuilder.length() - 1) : null;
                }
                connection.disconnect();
                // A non-200 reply, or one with no cookie, leaves the cookie null, so the method
                // returns null.
                if(TextUtils.isEmpty(cookie)) {
                    return null;
                }
                List<BankRate> fetchedRates = fetchRates(urls.get(1), cookie);
                if (fetchedRates.size() > 0){
                    rates.addAll(fetchedRates);
                }
            } catch (Exception e) {
                // A failure here is logged and leaves the list empty, so the caller gets an empty
                // list rather than null.
                DebugLog.logMessageWithTag("BankRateResolveServiceImpl", e.getMessage());
            }

            // Stored rates are replaced only when something was parsed, so a failed fetch keeps
            // the previous data.
            if(rates.size() > 0) {
                RateDatabase.getInstance(context).saveRates(getPlatformName(), rates);
                RateCache.save(getPlatformName(), rates);
            }
        } else {
            rates = null;
        }

        return rates;
    }

    /**
     * mega 解析
     */
    private List<BankRate> fetchRates(String url, String cookie) throws IOException {
        // Downloads the data page with the cookie and turns it into rates. A parse error is
        // printed and ends the loop, and the entries collected so far are returned.
        List<BankRate> rates = new ArrayList<BankRate>();

        InputStream inputStream = null;
        try {
            Bank bank = findBank(getPlatformName());
            // Without a bank entry there is no source currency, so an empty list is returned.
            if (bank == null) {
                DebugLog.logMessageWithTag("BankRateResolveServiceImpl", "BankName:" + getPlatformName() + ", bank is null");
                return rates;
            }
            Map<String, String> requestProps = new HashMap<>();
            requestProps.put("Cookie", cookie);
            String requestUrl = url + "?random=" + Math.random();
            inputStream = HttpHelper.openStream(requestUrl, requestProps);
            String page = FormatHelper.readStreamAsString(inputStream);
            // Takes the uppercase code inside brackets, so a value such as "Dollar [USD]" yields
            // "USD". Without brackets the whole value is used.
            Pattern codePattern = Pattern.compile("\\[([A-Z]+)\\]");
            // Each row reads as {buy field index, sell field index, type}: fields 1 and 5 give a
            // type-2 entry, and fields 4 and 2 give a type-1 entry.
            int[][] indexes = {{1, 5, 2}, {4, 2, 1}};
            String fromCurrency = bank.getUnitCode();
            if (!TextUtils.isEmpty(page)) {
                // Records are split on '#' and fields on ';', and each value is the part after its
                // field's first '='. A record with too few fields throws and stops parsing.
                String [] records = page.split("#");
                for (String record : records) {
                    String[] fields = record.split(";");
                    String toCurrency = fields[3].split("=")[1];
                    Matcher matcher = codePattern.matcher(toCurrency);
                    if(matcher.find()) {
                        toCurrency = matcher.group(1);
                    }
                    for (int i = 0; i < indexes.length; i++) {
                        if(!fromCurrency.equals(toCurrency)){
                            BankRate rate = new BankRate();
                            rate.setFromCurrency(fromCurrency);
                            rate.setToCurrency(toCurrency);
                            rate.setRate(1.0);
                            String buy = parseValue(fields[indexes[i][0]].split("=")[1]);
                            String sell = parseValue(fields[indexes[i][1]].split("=")[1]);
                            boolean buyMissing = true, sellMissing = true;
                            String amount = FormatHelper.formatNumber(1.0);
                            // A value that is empty or made only of dashes, such as "--", counts
                            // as missing.
                            if(!TextUtils.isEmpty(buy.replaceAll("-", ""))) {
                                buyMissing = false;
                                // The quote is inverted, so a buy value of "4.0" stores a buy rate
                                // of 0.25.
                                rate.setBuyRate(1 / (Double.parseDouble(buy) / 1.0));
                                rate.setBuyText(this.convertRate(toCurrency, amount, fromCurrency, buy));
                            }
                            if(!TextUtils.isEmpty(sell.replaceAll("-", ""))) {
                                sellMissing = false;
                                rate.setSellRate(1 / (Double.parseDouble(sell) / 1.0));
                                rate.setSellText(this.convertRate(toCurrency, amount, fromCurrency, sell));
                            }
                            rate.setType(indexes[i][2]);
                            if(!buyMissing || !sellMissing) {
                                rates.add(rate);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // An IOException from closing the stream propagates to fetchRemoteRates, which catches
            // it.
            if (inputStream != null)
                inputStream.close();
        }
        return rates;
    }
}
