/*
 * Supplies currency quotes as BankRate entries under the YAHOO platform name. A remote fetch
 * downloads JSON from a fixed URL with OkHttp and maps it with Gson, unwrapping each resource's
 * fields into a Quote. Cached loading reads the rate database and, when that holds nothing, falls
 * back to a bundled asset list. Both paths turn each Quote named like "USD/JPY" into a type-3 rate
 * through convertQuote. Only a non-empty remote result is saved to the database and RateCache.
 */
package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.RateDatabase;
import com.lordavia.calculator.provider.QuoteXmlParser;
import com.lordavia.calculator.provider.yahoo.JsonOutput;
import com.lordavia.calculator.provider.yahoo.ListWrapper;
import com.lordavia.calculator.provider.yahoo.Quote;
import com.lordavia.calculator.provider.yahoo.ResourceWrapper;
import com.lordavia.calculator.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 雅虎币值提供
 */
public class YahooRateService extends BaseRateService {

    public YahooRateService(Context context) {
        super(context);
        this.platformName = "YAHOO";
    }

    /**
     * 雅虎转化为BankRate
     */
    private BankRate convertQuote(Quote quote) {
        BankRate rate = new BankRate();
        rate.setType(3);
        // The name must hold a '/' after its first character. "USD/JPY" gives a rate from USD to
        // JPY, while "/JPY" or "USD" is rejected.
        if (!TextUtils.isEmpty(quote.getName()) && quote.getName().indexOf("/") > 0) {
            String[] codes = quote.getName().split("/");
            if (!codes[0].equals(codes[1])) {
                rate.setFromCurrency(codes[0]);
                rate.setToCurrency(codes[1]);
                rate.setRate(1.0);
                // The single price fills both buy and sell, and both texts come from one
                // convertRate call for an amount of "1".
                rate.setBuyRate(quote.getPrice());
                rate.setSellRate(quote.getPrice());
                String text = convertRate(rate.getFromCurrency(), "1", rate.getToCurrency(), Double.toString(quote.getPrice()));
                rate.setBuyText(text);
                rate.setSellText(text);
                return rate;
            }
        }
        // Unusable names and same-currency pairs give null, which both callers skip.
        return null;
    }

    private List<Quote> parseQuotes(InputStream inputStream) throws UnsupportedEncodingException {
        // Walks output, list, resources, resource and fields in turn, skipping any entry where a
        // level is null. The reader isn't closed here; the caller closes the underlying stream.
        List<Quote> list = new ArrayList<Quote>();

        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        Gson gson = new Gson();

        JsonOutput output = gson.fromJson(reader, JsonOutput.class);
        if (output != null) {
            ListWrapper listWrapper = output.getList();
            if (listWrapper != null && listWrapper.getResources() != null) {
                for (ResourceWrapper wrapper : listWrapper.getResources()) {
                    if (wrapper.getResource() != null && wrapper.getResource().getFields() != null) {
                        list.add(wrapper.getResource().getFields());
                    }
                }
            }
        }

        return list;
    }

    /**
     * 从网络加载报价
     */
    private List<Quote> fetchQuotes(String url) throws IOException {

        // Stays null when the body is missing or any step throws, since exceptions are only
        // logged. Only a failure while closing reaches the caller.
        List<Quote> quotes = null;
        InputStream inputStream = null;
        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // The call blocks until the response arrives, and its status code isn't checked before
            // the body is parsed.
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                inputStream = response.body().byteStream();
                quotes = parseQuotes(inputStream);
            }
        } catch (Exception e) {
            DebugLog.logMessage(e.getMessage());
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
        return quotes;
    }

    /**
     * 读取默认的外汇品种列表
     */
    private List<Quote> loadAssetQuotes() throws IOException {
        QuoteXmlParser parser = new QuoteXmlParser();
        List<Quote> quotes = null;
        InputStream inputStream = null;
        try {
            // Reads the bundled "yahoo_quote" asset. Any failure is logged and leaves the result
            // null.
            inputStream = context.getResources().getAssets().open("yahoo_quote");
            quotes = parser.parse(inputStream);
        } catch (Exception e) {
            DebugLog.logMessage(e.getMessage());
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
        return quotes;
    }

    @Override
    public List<BankRate> loadCachedRates() {
        List<BankRate> rateList = RateDatabase.getInstance(context).queryRates(getPlatformName());
        // The asset list is used only when the database returns null or an empty list, and rates
        // built from it aren't saved.
        if (rateList == null || rateList.size() == 0) {
            List<Quote> quotes = null;
            try {
                quotes = loadAssetQuotes();
                if (quotes != null) {
                    if (rateList == null) {
                        rateList = new ArrayList<BankRate>();
                    }
                    for (Quote quote : quotes) {
                        BankRate rate = convertQuote(quote);
                        if (rate != null) {
                            rateList.add(rate);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Can still be null when the database gives null and the asset can't be read.
        return rateList;
    }

    @Override
    public List<BankRate> fetchRemoteRates() {
        // Failures leave this list empty, so the method returns an empty list rather than null.
        List<BankRate> rates = new ArrayList<BankRate>();

        try {
            List<Quote> quotes = fetchQuotes("http://finance.yahoo.com/webservice/v1/symbols/allcurrencies/quote?format=json");

            if (quotes != null && quotes.size() > 0) {
                for (Quote quote : quotes) {
                    BankRate bankRate = convertQuote(quote);
                    if (bankRate != null) {
                        rates.add(bankRate);
                    }
                }
            }

        } catch (IOException e) {
            DebugLog.writeLog("BankRateResolveServiceImpl", e.getMessage());
        } catch (Exception e) {
            DebugLog.writeLog("BankRateResolveServiceImpl", e.getMessage());
        }

        // Saving only a non-empty result keeps earlier stored rates when the fetch fails.
        if (rates.size() > 0) {
            RateDatabase.getInstance(context).saveRates(getPlatformName(), rates);
        }

        if (rates.size() > 0) {
            RateCache.save(getPlatformName(), rates);
        }

        return rates;
    }


}
