/*
 * Keeps the app's data in one SQLite file with five tables: bank for each platform's update time,
 * rate for its quotes in order, calculation, process for a calculation's currencies by position,
 * and favorite for liked codes. getInstance hands out one helper per process, built on the
 * application context. saveRates and saveCalculation, which each replace several rows, run inside
 * a transaction so a failure leaves the old rows in place. Each read builds model objects from a
 * cursor that is closed in a finally block.
 */
package com.lordavia.calculator.dblib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lordavia.calculator.provider.Currency;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's store: each bank's last fetched rates and update time, saved calculations with their
 * currencies, and the liked currency codes.
 */
public class RateDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "rates.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Shared by all callers and created only inside the synchronized getInstance.
     */
    private static RateDatabase instance;

    private RateDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized RateDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the helper does not
            // hold on to an activity.
            instance = new RateDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so the replace insert in saveRates keeps one row per platform.
        db.execSQL("CREATE TABLE bank (name TEXT PRIMARY KEY, last_update_time INTEGER)");
        // The table has no key; the rows of a platform are only removed together, by saveRates.
        db.execSQL("CREATE TABLE rate (platform TEXT, from_currency TEXT, to_currency TEXT, type INTEGER,"
                + " rate REAL, buy_rate REAL, sell_rate REAL, buy_text TEXT, sell_text TEXT, sort_order INTEGER)");
        db.execSQL("CREATE TABLE calculation (id TEXT PRIMARY KEY, type INTEGER, bank_name TEXT, base_code TEXT,"
                + " value_type INTEGER, buy_sell_type INTEGER)");
        // position keeps the currencies' order; rows belong to a calculation only through
        // calculation_id, with no key.
        db.execSQL("CREATE TABLE process (calculation_id TEXT, position INTEGER, currency_code TEXT)");
        // The primary key makes a repeated favorite replace its row instead of adding a second
        // one.
        db.execSQL("CREATE TABLE favorite (code TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the platform's rates and records now as its update time.
     */
    public void saveRates(String platform, List<BankRate> rates) {
        SQLiteDatabase db = getWritableDatabase();
        // If any step throws, endTransaction runs without setTransactionSuccessful and rolls back,
        // so the old rates and update time remain.
        db.beginTransaction();
        try {
            // Old rows go first, so the platform ends up with exactly the new list.
            db.delete("rate", "platform = ?", new String[]{platform});
            int position = 0;
            for (BankRate rate : rates) {
                ContentValues values = new ContentValues();
                values.put("platform", platform);
                values.put("from_currency", rate.getFromCurrency());
                values.put("to_currency", rate.getToCurrency());
                values.put("type", rate.getType());
                values.put("rate", rate.getRate());
                values.put("buy_rate", rate.getBuyRate());
                values.put("sell_rate", rate.getSellRate());
                values.put("buy_text", rate.getBuyText());
                values.put("sell_text", rate.getSellText());
                // sort_order is the list index, 0 for the first rate, so queryRates returns the
                // rates in the saved order.
                values.put("sort_order", position++);
                db.insert("rate", null, values);
            }
            ContentValues bank = new ContentValues();
            bank.put("name", platform);
            // The update time is the device's clock in milliseconds at save time, not a time taken
            // from the source.
            bank.put("last_update_time", System.currentTimeMillis());
            // Replaces the platform's earlier bank row, keyed by name.
            db.insertWithOnConflict("bank", null, bank, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<BankRate> queryRates(String platform) {
        List<BankRate> rates = new ArrayList<>();
        // Rows come back ordered by sort_order; a platform with no saved rates gives an empty
        // list.
        Cursor cursor = getReadableDatabase().query("rate", null, "platform = ?", new String[]{platform},
                null, null, "sort_order");
        try {
            while (cursor.moveToNext()) {
                BankRate rate = BankRate.create();
                rate.setFromCurrency(cursor.getString(cursor.getColumnIndexOrThrow("from_currency")));
                rate.setToCurrency(cursor.getString(cursor.getColumnIndexOrThrow("to_currency")));
                rate.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                rate.setRate(cursor.getDouble(cursor.getColumnIndexOrThrow("rate")));
                rate.setBuyRate(cursor.getDouble(cursor.getColumnIndexOrThrow("buy_rate")));
                rate.setSellRate(cursor.getDouble(cursor.getColumnIndexOrThrow("sell_rate")));
                rate.setBuyText(cursor.getString(cursor.getColumnIndexOrThrow("buy_text")));
                rate.setSellText(cursor.getString(cursor.getColumnIndexOrThrow("sell_text")));
                rate.setSortOrder(cursor.getInt(cursor.getColumnIndexOrThrow("sort_order")));
                rates.add(rate);
            }
        } finally {
            cursor.close();
        }
        return rates;
    }

    /**
     * The banks whose rates were saved, with their last update time.
     */
    public List<Bank> getBanks() {
        List<Bank> banks = new ArrayList<>();
        // Only platforms saved at least once appear; titles are not stored, so they stay null, and
        // the unit code and URL lists stay empty.
        Cursor cursor = getReadableDatabase().query("bank", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Bank bank = new Bank();
                bank.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                bank.setLastUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow("last_update_time")));
                banks.add(bank);
            }
        } finally {
            cursor.close();
        }
        return banks;
    }

    /**
     * The calculation with its currencies in their saved order, or null when none has this id.
     */
    public Calculation findCalculation(String id) {
        Calculation calculation = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("calculation", null, "id = ?", new String[]{id}, null, null, null);
        try {
            // id is the primary key, so at most one row matches.
            if (cursor.moveToFirst()) {
                calculation = new Calculation();
                calculation.setId(id);
                calculation.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                calculation.setBankName(cursor.getString(cursor.getColumnIndexOrThrow("bank_name")));
                calculation.setBaseCode(cursor.getString(cursor.getColumnIndexOrThrow("base_code")));
                calculation.setValueType(cursor.getInt(cursor.getColumnIndexOrThrow("value_type")));
                calculation.setBuySellType(cursor.getInt(cursor.getColumnIndexOrThrow("buy_sell_type")));
            }
        } finally {
            cursor.close();
        }
        // Processes are read only for a found calculation, after the first cursor is closed.
        if (calculation != null) {
            List<Calculation.Process> processes = new ArrayList<>();
            // Ordered by position so the list matches the order saveCalculation wrote.
            cursor = db.query("process", new String[]{"currency_code"}, "calculation_id = ?", new String[]{id},
                    null, null, "position");
            try {
                while (cursor.moveToNext()) {
                    Calculation.Process process = new Calculation.Process();
                    process.setCalculationId(id);
                    process.setCurrencyCode(cursor.getString(0));
                    processes.add(process);
                }
            } finally {
                cursor.close();
            }
            calculation.setProcesses(processes);
        }
        return calculation;
    }

    /**
     * Stores the calculation and replaces its currencies.
     */
    public void saveCalculation(Calculation calculation) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The id must already be set on the calculation; generateId alone does not set it.
            values.put("id", calculation.getId());
            values.put("type", calculation.getType());
            values.put("bank_name", calculation.getBankName());
            values.put("base_code", calculation.getBaseCode());
            values.put("value_type", calculation.getValueType());
            values.put("buy_sell_type", calculation.getBuySellType());
            // Replacing on the id key overwrites any earlier save of the same calculation.
            db.insertWithOnConflict("calculation", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The old processes are deleted and rewritten with positions 0, 1, 2 in list order,
            // all inside the same transaction.
            db.delete("process", "calculation_id = ?", new String[]{calculation.getId()});
            int position = 0;
            for (Calculation.Process process : calculation.getProcesses()) {
                ContentValues processValues = new ContentValues();
                processValues.put("calculation_id", calculation.getId());
                processValues.put("position", position++);
                processValues.put("currency_code", process.getCurrencyCode());
                db.insert("process", null, processValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setFavorite(Currency currency, boolean favorite) {
        SQLiteDatabase db = getWritableDatabase();
        // Adding a code that is already there replaces its row, and removing an absent code
        // deletes nothing, so repeating a call changes nothing more.
        if (favorite) {
            ContentValues values = new ContentValues();
            values.put("code", currency.getCode());
            db.insertWithOnConflict("favorite", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.delete("favorite", "code = ?", new String[]{currency.getCode()});
        }
    }

    /**
     * The liked currency codes, each as a process.
     */
    public List<Calculation.Process> getSelectedProcesses() {
        List<Calculation.Process> processes = new ArrayList<>();
        // No order is requested, so rows come in whatever order SQLite returns; the calculation id
        // of these processes stays unset.
        Cursor cursor = getReadableDatabase().query("favorite", new String[]{"code"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Calculation.Process process = new Calculation.Process();
                process.setCurrencyCode(cursor.getString(0));
                processes.add(process);
            }
        } finally {
            cursor.close();
        }
        return processes;
    }
}
