/*
 * Hosts the calculator screens in one container and routes the MainListener callbacks to fragments
 * found by their tags. A fresh launch puts CalculatorFragment at the root; bank rates, the bank
 * list and the more screen are pushed above it with back-stack entries. Two receivers feed state
 * into the fragments: rate and country-code broadcasts live from onCreate to onDestroy, and
 * connectivity changes live from onStart to onStop. The back key lets the top back-stack fragment
 * react before it is popped. With an empty stack, the back key opens an exit menu whose ad id
 * depends on the user's channel.
 */
package com.lordavia.calculator.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.lordavia.ad.AdManager;
import com.lordavia.calculator.R;
import com.lordavia.calculator.component.bank.BankListFragment;
import com.lordavia.calculator.component.bank.BankRateFragment;
import com.lordavia.calculator.component.bank.BaseFragment;
import com.lordavia.calculator.component.bank.CalculatorFragment;
import com.lordavia.calculator.component.bank.MainListener;
import com.lordavia.calculator.component.bank.MoreFragment;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.impl.GeoCodeServiceImpl;
import com.lordavia.calculator.util.HttpHelper;
import com.lordavia.core.helper.ActivityHelper;
import com.lordavia.core.config.UserStatus;

import java.io.IOException;

public class MainActivity extends BaseCalculatorActivity implements MainListener {

    /**
     * A rate change is forwarded to the calculator and the bank list, and a country-code change
     * refreshes the calculator and rate screens. Other actions are not in the filter and never
     * arrive.
     */
    private BroadcastReceiver rateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if("com.lordavia.calculator.rate_changed".equals(action)){
                // A rate broadcast without a bank_name extra is dropped, because both targets need
                // the bank name.
                if (bundle != null && bundle.containsKey("bank_name")) {
                    String bankName = intent.getStringExtra("bank_name");
                    notifyRateChanged(bankName);
                }
            }else if("com.lordavia.calculator.country_code_changed".equals(action)){
                refreshCalculator();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void showBankRates(Bank bank) {
        // activate the BankRateFragment for the bank
        Fragment fragment = BankRateFragment.newInstance(bank);
        // The tag is fixed, so when a rate screen is already added, addFragment shows that one and
        // this bank is not used.
        addFragment(R.id.container, fragment, "BankRateFragment", true, true);
    }

    @Override
    public void showCalculationResult(Calculation calculation, String bankName) {
        // A calculation with no steps changes nothing: the back stack and the screen stay as they
        // are.
        if (calculation.getProcesses() == null || calculation.getProcesses().size() == 0) {
            return;
        }
        // Popping synchronously clears every pushed screen before the lookup, so
        // CalculatorFragment is on top and its isAdded state is current when showResult runs.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        Fragment fragment = findFragment("CalculatorFragment");
        if (fragment != null && fragment.isAdded()) {
            ((CalculatorFragment) fragment).showResult(calculation, bankName);
        }
    }

    /**
     * Each lookup is null-checked, so the notice reaches whichever of the two screens currently
     * exists.
     */
    void notifyRateChanged(String bankName) {
        Fragment fragment = findFragment("CalculatorFragment");
        if (fragment != null) {
            ((CalculatorFragment) fragment).onRateChanged(bankName);
        }

        fragment = findFragment("BankFragment");
        if(fragment!=null){
            ((BankListFragment)fragment).markBankUpdated(bankName);
        }
    }

    @Override
    public void showBankForCalculation(String title, Calculation c) {
        // activate the BankRateFragment for the bank of the calculation
        Bank bankCalculated = null;
        try {
            // A failed lookup is only printed, and control goes on to the fallback bank below.
            bankCalculated = FinanceHelper.getInstance(this).getBank(c.getBankName());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bankCalculated == null) {
            // getting bank that resides in yahoo source
            bankCalculated = Bank.getYahooBank();
        }

        String tag = BankRateFragment.getFragmentTag(bankCalculated.getName());
        Fragment bankRateFragment = BankRateFragment.newInstanceWithArgs(title, c, bankCalculated);
        addFragment(R.id.container, bankRateFragment, tag, true, true);
    }

    @Override
    public void showCurrencyDetail(String tag, Currency currency, BankRate targetRate) {
        // popBackStack is queued rather than run immediately, so the lookup below happens before
        // the pop takes effect.
        popBackStackIfAny();
        Fragment fragment = findFragment(tag);
        if (fragment != null && fragment.isAdded()) {
            ((CalculatorFragment) fragment).showCurrency(currency, targetRate);
        }
    }

    /**
     * Called only by connectivityReceiver, and only when the connection state flips.
     */
    void setNetworkConnected(boolean connected){
        Fragment fragment = findFragment("CalculatorFragment");
        if (fragment != null) {
            ((CalculatorFragment) fragment).setNetworkConnected(connected);
        }

        fragment = this.findFragment("BankRateFragment");
        if(fragment != null){
            ((BankRateFragment)fragment).setNoticeVisible(connected);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation the fragment manager restores the calculator
        // from saved state, so it is not added a second time.
        if (savedInstanceState == null) {
            Fragment fragment = CalculatorFragment.newInstance();
            addFragment(R.id.container, fragment, "CalculatorFragment", false, false);
        }

        ActivityHelper.init(this);

        IntentFilter filter = new IntentFilter("com.lordavia.calculator.rate_changed");
        filter.addAction("com.lordavia.calculator.country_code_changed");
        this.registerReceiver(rateChangeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super, pairing with the registration in onCreate.
        unregisterReceiver(rateChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The top fragment reacts first, then super pops the back stack or finishes the activity.
        this.popLastFragment();
        super.onBackPressed();
    }

    Fragment findFragment(String tag){
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    void refreshCalculator(){
        Fragment fragment = findFragment("CalculatorFragment");
        if (fragment != null) {
            ((CalculatorFragment) fragment).refresh();
        }

        fragment = findFragment("BankRateFragment");
        if (fragment != null) {
            ((BankRateFragment) fragment).refreshContent();
        }
    }
    void popLastFragment() {
        // get the last backstack fragment and allow to process the onBackPressed
        // event
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The back-stack entry name is the tag that addFragment passed to addToBackStack, so
            // it finds the pushed fragment. The cast requires every pushed fragment to be a
            // BaseFragment.
            Fragment lastFragment = findFragment(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
            if (lastFragment != null) {
                ((BaseFragment) lastFragment).handleBackPressed();
            }
        }
    }

    public void popBackStackIfAny() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and super.onKeyDown is not called for it. For other
        // keys the result of super decides.
        boolean ret;
        // check for the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // check the stack fragment first
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // allow to process the onBackPressed event
                popLastFragment();
                getSupportFragmentManager().popBackStack();
                // stop the back press & return
                ret = true;
            } else {
                // determine which ad needs to show
                String adId = null;
                // Channels are checked in order and the first match wins. With no matching
                // channel, adId stays null and the exit menu gets null.
                if(UserStatus.getInstance().isFacebookChannel()){
                    // facebook user
                    adId =  AdManager.getInstance().getConfig("facebook").getExtra("exit_menu");
                }else if(UserStatus.getInstance().isXiaomiChannel()){
                    // xiaomi user
                    adId =  AdManager.getInstance().getConfig("xiaomi").getNativeKey();
                }else if(UserStatus.getInstance().isGdtChannel()){
                    // gdt user
                    adId =  AdManager.getInstance().getConfig("gdt").getExtra("exit_menu");
                }
                // ready to quit app
                ActivityHelper.showExitMenu(this, adId);
                ret = true;
            }
        } else {
            // dispatch the key event as normal
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void detectCountryCode() {
        // A new service is built on every call, and the lookup is started through it.
        GeoCodeServiceImpl service = new GeoCodeServiceImpl(this);
        service.getGeoCountryCode();
    }

    @Override
    public void showBankFragment(String bankName){
        Fragment fragment = BankListFragment.newInstance(bankName);
        // The tag is fixed, so an existing bank list is shown again and the new bank name is
        // ignored.
        addFragment(R.id.container, fragment, "BankFragment", true, true);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registering only while started means connectivity changes are applied only to visible
        // screens.
        this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop(){
        this.unregisterReceiver(connectivityReceiver);
        super.onStop();
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Starts false and lives as long as the activity, so only transitions are reported.
        // Example: a network coming up after start reports true once, and repeated broadcasts
        // while still connected are ignored.
        private boolean connected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasConnectivity = HttpHelper.isNetworkAvailable(context);
            if (hasConnectivity != connected) {
                connected = hasConnectivity;
                setNetworkConnected(connected);
            }
        }
    };

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Every touch or key in the activity is forwarded to the calculator, even while another
        // screen covers it.
        Fragment fragment = this.findFragment("CalculatorFragment");
        if(fragment != null){
            ((CalculatorFragment)fragment).onUserActivity();
        }
    }

    @Override
    public void showMoreFragment() {
        // The tag is fixed, so repeated calls show the existing more screen and do not stack
        // copies.
        addFragment(R.id.container, MoreFragment.newInstance(), "GetMoreFragment", true, true);
    }
}
