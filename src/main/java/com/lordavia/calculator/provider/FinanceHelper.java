/*
 * Loads the currency list and the bank list from JSON assets with Gson, caches them, fetches each
 * bank's rates through BankDataSourceFactory, and turns a Calculation into priced EditableCurrency
 * rows. getAllCurrencies fills the shared code and country dictionaries, and mBankRates keeps each
 * bank's rates keyed by "from/to/valueType". getEditableCurrency, getCurrency and getCurrencyCode
 * only read these maps, so they find nothing until loadBankRates or getBankSupportedRates has run.
 * getEditableCurrencies takes care of this order by calling getBankSupportedRates before it builds
 * any rows.
 */
package com.lordavia.calculator.provider;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordavia.calculator.R;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.FormatHelper;
import com.lordavia.calculator.util.ResourceHelper;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.service.BankDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FinanceHelper {
    private static final String TAG = "FinanceHelper";
    private static final String ASSETS_BANK = "banks";
    private static final String ASSETS_CURRENCY = "currencies";

    /**
     * A LinkedHashMap keeps currencies in the order of the asset, keyed by currency code.
     */
    private Map<String, Currency> mCurrencyDict = new LinkedHashMap<String, Currency>();
    /**
     * Maps a country code to its currency code; if two currencies share a country, the later one
     * wins.
     */
    private Map<String, String> mCountryCurrencyMapping = new HashMap<String, String>();
    private List<Currency> mCurrencies;
    /**
     * Maps a bank name to that bank's rates, keyed by BankRate.getKey().
     */
    private Map<String, Map<String, BankRate>> mBankRates = new HashMap<String, Map<String, BankRate>>();
    private Context mContext;
    private static FinanceHelper mInstance;

    /**
     * Static, so the bank list loads once and every instance shares it.
     */
    static List<Bank> mBanks = null;

    /**
     * Keeps the application context instead of the caller's, so the cached singleton does not hold
     * on to an activity.
     */
    public static final FinanceHelper getInstance(Context context){
        if(mInstance == null){
            mInstance = new FinanceHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    public FinanceHelper(Context context){
        mContext = context;
    }

    private void getAllCurrencies() throws IOException {
        // Loads only when the list is missing or empty, so an empty or unreadable asset is retried
        // on every call.
        if(mCurrencies == null || mCurrencies.size() == 0){
            InputStream is = null;
            try{
                is = mContext.getResources().getAssets().open(ASSETS_CURRENCY);
                String str = FormatHelper.readStreamAsString(is);
                Type type = new TypeToken<List<Currency>>(){}.getType();
                mCurrencies = new Gson().fromJson(str, type);
            }catch (Exception ex){
                // Parse and read errors are only logged, and the list then falls back to empty;
                // only a failure to close the stream escapes as IOException.
                DebugLog.writeLog(TAG, ex.getMessage());
            } finally {
                if(is != null) is.close();
            }
            if(mCurrencies == null) mCurrencies = new ArrayList<Currency>();

            mCurrencyDict.clear();
            mCountryCurrencyMapping.clear();
            for(Currency currency : mCurrencies){
                // A duplicate code replaces the earlier dictionary entry, though mCurrencies still
                // holds both.
                mCurrencyDict.put(currency.getCode(), currency);
                mCountryCurrencyMapping.put(currency.getCountryCode(), currency.getCode());
            }
        }
    }

    public void loadBankRates(String bank){
        // A currency-load failure is printed and rate loading goes on, so rates may be cached for
        // currencies that are not in the dictionary.
        try {
            getAllCurrencies();
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<BankRate> rates = BankDataSourceFactory.create(mContext, bank).getRates();

        updateBankRates(bank, rates);
    }

    /**
     * Replaces the bank's whole rate map instead of merging into it; null rates or an empty bank
     * name leave the cache as it was, and among duplicate keys the last rate wins.
     */
    public void updateBankRates(String bank, List<BankRate> rates){
        if(rates == null || TextUtils.isEmpty(bank)) return;
        Map<String, BankRate> ratesByKey = new HashMap<String, BankRate>();
        for(BankRate rate : rates){
            ratesByKey.put(rate.getKey(), rate);
        }
        mBankRates.put(bank, ratesByKey);
    }

    /**
     * Never returns null: an unknown currency code gives a row with no currency and price 0.
     */
    public EditableCurrency getEditableCurrency(Calculation calculation, Calculation.Process process, String bank){
        String currencyCode = process.getCurrencyCode();
        EditableCurrency editableCurrency = new EditableCurrency();
        Currency currency = mCurrencyDict.get(currencyCode);
        if(currency != null){
            editableCurrency.setCurrency(currency);
            BankRate rate = getRateForCurrency(calculation, process, bank);
            if(rate != null){
                // A buy/sell type of 1 takes the buy rate; any other value takes the sell rate.
                editableCurrency.setPrice(calculation.getBuySellType() == 1 ? rate.getBuyRate() : rate.getSellRate());
            }
        }
        return editableCurrency;
    }


    public List<EditableCurrency> getEditableCurrencies(Calculation calculation, String bank){
        List<EditableCurrency> currencies = new ArrayList<EditableCurrency>();
        List<BankRate> supportedRates = getBankSupportedRates(bank);
        if(supportedRates == null) return null;
        // Builds one row per process, in process order.
        for(Calculation.Process process : calculation.getProcesses()){
            EditableCurrency editableCurrency = getEditableCurrency(calculation, process, bank);
            if(editableCurrency != null){
                currencies.add(editableCurrency);
            }
        }
        return currencies;
    }

    private BankRate getRateForCurrency(Calculation calculation, Calculation.Process process, String bank){
        String srcCurrencyCode = calculation.getBaseCode();
        String desCurrencyCode = process.getCurrencyCode();
        if(mBankRates.get(bank) != null){
            Map<String, BankRate> ratesByKey = mBankRates.get(bank);
            // For example, base "USD" and process "JPY" give "USD/JPY/" followed by the
            // calculation's value type.
            String key = srcCurrencyCode + "/" + desCurrencyCode + "/" + calculation.getValueType();
            if(ratesByKey.containsKey(key)){
                return ratesByKey.get(key);
            }
        }
        BankRate rate = null;
        // With no cached rate, a currency converted to itself gets a default rate tagged with both
        // codes; other pairs return null, so the row's price stays 0.
        if(srcCurrencyCode != null && srcCurrencyCode.equals(desCurrencyCode)){
            rate = BankRate.createDefault();
            rate.setFromCurrency(srcCurrencyCode);
            rate.setToCurrency(desCurrencyCode);
        }
        return rate;
    }

    public List<BankRate> getBankSupportedRates(String bank){
        List<BankRate> rates = new ArrayList<BankRate>();
        // Reloads the bank's rates on every call before filtering.
        loadBankRates(bank);
        if(mBankRates.get(bank) != null){
            for(BankRate rate : mBankRates.get(bank).values()){
                String currencyCode = rate.getToCurrency();
                // Drops any rate whose target currency is not in the loaded currency table.
                if(mCurrencyDict.containsKey(currencyCode)){
                    rates.add(rate);
                }
            }
        }

        // Sorts by ascending sort order.
        Collections.sort(rates, new Comparator<BankRate>() {
            @Override
            public int compare(BankRate o1, BankRate o2) {
                return o1.getSortOrder() - o2.getSortOrder();
            }
        });
        return rates;
    }

    public List<Bank> getBanks() throws IOException {
        if(mBanks == null){
            InputStream is = null;
            try{
                is = mContext.getResources().getAssets().open(ASSETS_BANK);
                String str = FormatHelper.readStreamAsString(is);
                // An empty asset leaves mBanks null, and it then becomes an empty list; read and
                // close errors propagate to the caller.
                if(!TextUtils.isEmpty(str)){
                    Type type = new TypeToken<List<Bank>>(){}.getType();
                    mBanks = new Gson().fromJson(str, type);
                }
            }finally {
                if(is != null) is.close();
            }
            if(mBanks == null) mBanks = new ArrayList<Bank>();

            for(Bank bank : mBanks){
                // Banks without a local title get one from a string resource derived from their
                // name.
                if(TextUtils.isEmpty(bank.getLocalDisplayTitle())){
                    bank.setLocalDisplayTitle(getStringResource(bank.getName()));
                }
            }
            // The Yahoo quote source is placed first, and only once, because this block runs only
            // while mBanks is still null.
            Bank bank = Bank.getYahooBank();
            bank.setTitle(mContext.getResources().getString(R.string.yahoo_finance_quote));
            bank.setLocalDisplayTitle(mContext.getResources().getString(R.string.yahoo_finance_quote));
            mBanks.add(0, bank);
        }
        return mBanks;
    }

    /**
     * Finds a bank by exact name with a linear search and returns null for an empty name or no
     * match.
     */
    public Bank getBank(String bankName) throws IOException {
        getBanks();
        if(mBanks == null || TextUtils.isEmpty(bankName)) return null;
        for(Bank bank : mBanks){
            if(bank.getName().equals(bankName)) return bank;
        }
        return null;
    }

    public Currency getCurrency(String code){
        return mCurrencyDict.get(code);
    }

    public String getCurrencyCode(String countryCode) {
        return mCountryCurrencyMapping.get(countryCode);
    }


    /**
     * Creates a Calculation with a random UUID and one Process per currency, in input order, each
     * linked back to the calculation by its id.
     */
    public Calculation getCalculation(List<Currency> currencies){
        Calculation calculation = new Calculation();
        calculation.setId(UUID.randomUUID().toString());
        List<Calculation.Process> processes = new ArrayList<Calculation.Process>();
        for (Currency currency : currencies){
            Calculation.Process process = new Calculation.Process();
            process.setCalculationId(calculation.getId());
            process.setCurrencyCode(currency.getCode());
            processes.add(process);
        }
        calculation.setProcesses(processes);
        return calculation;
    }


    String getStringResource(String name) {
        // Each whitespace character becomes an underscore, so "Bank Of X" looks up
        // "bank_bank_of_x" and a double space gives a double underscore.
        String bankString = "bank_" + name.toLowerCase().replaceAll("\\s", "_");
        return ResourceHelper.getStringResource(mContext, bankString);
    }

}
