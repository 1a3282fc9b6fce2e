/*
 * Lists the requests the fragments send to the host activity; BaseFragment keeps the activity as
 * this type when it implements it, and its listeners and CalculatorFragment call these methods.
 */
package com.lordavia.calculator.component.bank;

import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.Currency;

/**
 * What the fragments ask of the main activity.
 */
public interface MainListener {
    void showBankRates(Bank bank);

    void showCalculationResult(Calculation calculation, String bankName);

    void showBankForCalculation(String title, Calculation c);

    void showCurrencyDetail(String tag, Currency currency, BankRate targetRate);

    void detectCountryCode();

    void showBankFragment(String bankName);

    void showMoreFragment();
}
