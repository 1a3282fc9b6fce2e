/*
 * Gives the main screen's fragments a shared lifecycle and shared helpers. When the host context
 * implements MainListener, onAttach builds three listeners whose callbacks forward to that
 * activity, and the calculation saver first writes the calculation to the RateDatabase singleton.
 * Subclasses supply a layout id and initViews, which runs only after onCreateView has inflated
 * that layout, so findView works from then on. Every fragment asks for an options menu, and the
 * home item is handled as a back press.
 */
package com.lordavia.calculator.component.bank;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.dblib.RateDatabase;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.service.impl.GeoCodeServiceImpl;
import com.lordavia.calculator.util.ToastHelper;

/**
 * Base of the main screen's fragments: the layout they supply is inflated and initViews runs once
 * it exists. Their listeners hand each event on to the activity's MainListener.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Stays null when the host does not implement MainListener, which is why subclasses check it
     * before each call.
     */
    protected MainListener mainListener;
    /**
     * Set in onAttach together with mainListener, so it is null under the same condition.
     */
    protected CalculationSaver calculationSaver;
    private BankListener bankListener;
    private RateSelectionListener rateSelectionListener;

    protected abstract int getLayoutId();

    protected abstract void initViews(Bundle savedInstanceState);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without the interface no listener is built, and getBankListener and
        // getRateSelectionListener then return null.
        if (context instanceof MainListener) {
            mainListener = (MainListener) context;
            bankListener = new BankListener() {
                @Override
                public void onBankSelected(Bank bank) {
                    mainListener.showBankRates(bank);
                }
            };
            calculationSaver = new CalculationSaver() {
                @Override
                public void save(Calculation calculation, String bankName) {
                    // The save runs synchronously on the caller's thread inside its own
                    // transaction, and only then is the activity asked to show the result.
                    getDataStore().saveCalculation(calculation);
                    mainListener.showCalculationResult(calculation, bankName);
                }
            };
            rateSelectionListener = new RateSelectionListener() {
                @Override
                public void onRateSelected(String opener, Currency currency, BankRate rate) {
                    mainListener.showCurrencyDetail(opener, currency, rate);
                }
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation, so initViews can look up views with findView.
        initViews(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the action bar's up arrow goes back like the back key
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected View findView(int id) {
        // getView is null before onCreateView returns and after the view is destroyed, so this is
        // only usable between those points.
        return getView().findViewById(id);
    }

    protected ActionBar getActionBar() {
        // Requires the host to be an AppCompatActivity; any other host makes the cast throw
        // ClassCastException.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    protected void showMessage(int textId) {
        ToastHelper.showToast(getContext(), textId, Toast.LENGTH_SHORT);
    }

    /**
     * Called by the activity before this fragment leaves the back stack.
     */
    public void handleBackPressed() {
        // clearSearchFocus is empty here, so unless a subclass overrides it this call does
        // nothing.
        clearSearchFocus();
    }

    public void clearSearchFocus() {
    }

    protected RateDatabase getDataStore() {
        // getInstance keeps one helper per process, so every fragment gets the same store.
        return RateDatabase.getInstance(getContext());
    }

    protected GeoCodeServiceImpl getLocationService() {
        // Builds a new service object on each call; nothing is cached between calls.
        return new GeoCodeServiceImpl(getContext());
    }

    protected BankListener getBankListener() {
        return bankListener;
    }

    protected RateSelectionListener getRateSelectionListener() {
        return rateSelectionListener;
    }

    public interface BankListener {
        void onBankSelected(Bank bank);
    }

    public interface CalculationSaver {
        void save(Calculation calculation, String bankName);
    }

    public interface RateSelectionListener {
        void onRateSelected(String opener, Currency currency, BankRate rate);
    }
}
