/*
 * Shows one bank's exchange rates in a list that the user narrows by base currency, transfer type,
 * buy or sell direction and a search query, with ad rows mixed in. Loading has two stages:
 * loadInitialData reads stored rates and state in the background, then fetchRates downloads newer
 * rates when the data source reports them stale or the user forces a refresh. Both results go
 * through updateRates, which keeps the full list in rates. filterRates rebuilds the adapter from
 * rates whenever a filter changes. When opened with a calculation, the spinners are locked to that
 * calculation and a tapped row is reported to the rate selection listener; otherwise the calculate
 * button saves a new calculation built from the listed currencies.
 */
package com.lordavia.calculator.component.bank;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.BannerAd;
import com.lordavia.ad.base.NativeAdHost;
import com.lordavia.calculator.R;
import com.lordavia.calculator.adapter.BaseRecyclerAdapter;
import com.lordavia.calculator.adapter.BaseViewHolder;
import com.lordavia.calculator.adapter.CurrencyPickerAdapter;
import com.lordavia.calculator.adapter.RateListAdapter;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.provider.NativeAdItem;
import com.lordavia.calculator.provider.SearchableBankRate;
import com.lordavia.calculator.service.BankDataSource;
import com.lordavia.calculator.service.BankDataSourceFactory;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.FormatHelper;
import com.lordavia.calculator.util.HttpHelper;
import com.lordavia.calculator.util.RecyclerViewHelper;
import com.lordavia.calculator.util.TaskHelper;
import com.lordavia.calculator.util.ToastHelper;
import com.lordavia.core.config.UserStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 汇率列表
 */
public class BankRateFragment extends BaseFragment {
    private static final String ARGS_CALCULATION = "request_calculation";
    private static final String ARGS_OPENER = "opener_name";
    private static final String ARGS_BANK = "_bank";
    /**
     * Used as the log tag and as the prefix of getFragmentTag.
     */
    private static final String TAG = "BankRateFragment";
    /**
     * REQUEST_TYPE gets this value only when newInstanceWithArgs receives a calculation, so
     * isSingleRequest is true exactly for fragments opened with a calculation.
     */
    private static final String REQUEST_SINGLE = "single";
    private static final String REQUEST_TYPE = "request_type";

    RateListAdapter rateAdapter;
    RecyclerView recyclerView;
    private CurrencyPickerAdapter currencyAdapter;
    private ArrayAdapter typeAdapter, directionAdapter;
    private Spinner currencySpinner, typeSpinner, directionSpinner;
    private View calculateButton;
    private TextView noticeText;
    private SearchView searchView;
    /**
     * Stored update time, read in loadInitialData and passed to needsUpdate. It is shown as the
     * subtitle only when greater than zero.
     */
    private long updateTime;
    /**
     * Id of the calculation passed in the arguments. loadInitialData looks up the saved
     * calculation by this id and collects its currency codes into existingCodes.
     */
    private String openerKey = null;
    private String openerName = null;
    private String requestType = null;
    /**
     * Full unfiltered list of displayable rates. It stays null until the first updateRates, and
     * filterRates does nothing while it is null.
     */
    private List<SearchableBankRate> rates = null;
    /**
     * Currency codes already used by the opener's saved calculation. updateRates skips rates to
     * these codes. The set is filled on the background thread of loadInitialData.
     */
    private Set<String> existingCodes = new HashSet<>();
    private Calculation calculation;
    private Bank bank;
    /**
     * The currency and type listeners are plain SpinnerSelectionListener instances that refilter
     * on change. The direction listener overrides this to flip the adapter's buy mode and redraw
     * without refiltering.
     */
    private AdapterView.OnItemSelectedListener currencySelectionListener = new SpinnerSelectionListener(),
            transferTypeSelectionListener = new SpinnerSelectionListener(),
            directionSelectionListener = new SpinnerSelectionListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != lastPosition) {
                // Position 0 is the buy entry, matching the order of the direction adapter (buy,
                // sell).
                rateAdapter.setBuyMode(position == 0);
                rateAdapter.notifyDataSetChanged();
                lastPosition = position;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private MenuItem refreshItem, searchItem;
    /**
     * Created in onPreExecute only when the list is empty or the refresh is forced, and dismissed
     * when the rates are delivered.
     */
    private ProgressDialog progressDialog = null;
    /**
     * One listener is shared by all popups; showItemMenu stores the row position in it before each
     * popup opens.
     */
    private MenuItemActionListener menuListener = new MenuItemActionListener();

    /**
     * Without a calculation or opener, the fragment runs in normal mode: currency spinner shown,
     * spinners editable, calculate button visible.
     */
    public static BankRateFragment newInstance(Bank bank) {
        return newInstanceWithArgs(null, null, bank);
    }

    public static BankRateFragment newInstanceWithArgs(String opener, Calculation calculation, Bank bank) {
        // The bank is required. The calculation and opener name are optional and are stored only
        // when present.
        if(bank == null) {
            throw new IllegalArgumentException();
        }
        BankRateFragment fragment = new BankRateFragment();
        Bundle args = new Bundle();
        if (calculation != null) {
            args.putParcelable(ARGS_CALCULATION, calculation);
            args.putString(REQUEST_TYPE, REQUEST_SINGLE);
        }
        if (!TextUtils.isEmpty(opener)) {
            args.putString(ARGS_OPENER, opener);
        }
        args.putParcelable(ARGS_BANK, bank);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lowercases the name and replaces each whitespace character with an underscore, e.g. "Big
     * Bank" gives "BankRateFragment_big_bank". Two adjacent spaces give two underscores.
     */
    public static final String getFragmentTag(String bankName) {
        return TAG + "_" + bankName.toLowerCase().replaceAll("\\s", "_");
    }

    private void setRateFavorite(int index, boolean favorite) {
        // The index is an adapter position, so it may include ad rows and a prepended base row;
        // the task reads the row at that index.
        TaskHelper.executeTask(new RateFavoriteTask(index, favorite));
    }

    private void showUpdateTime(long time){
        getActionBar().setSubtitle(FormatHelper.formatDateTime(time));
    }

    /**
     * Ad rows get no popup. For rate rows, the copy action reads the stored position back from
     * menuListener when an item is clicked.
     */
    private void showItemMenu(View view, int position) {
        NativeAdItem item = rateAdapter.getItem(position);
        if (!item.isAd()) {
            menuListener.setSelectedPosition(position);
            PopupMenu popup = new PopupMenu(getContext(), view);
            popup.setOnMenuItemClickListener(menuListener);
            popup.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            popup.inflate(R.menu.menu_edit_item);
            // The shared menu resource has an exchange action that this screen hides.
            popup.getMenu().findItem(R.id.action_exchange).setVisible(false);
            popup.show();
        }
    }

    /**
     * Rebuilds rates from scratch on each call. It keeps rates whose target currency is not in
     * existingCodes and is known to FinanceHelper, attaches the currency and its display name,
     * then rebuilds the currency spinner and refilters.
     */
    private void updateRates(List<BankRate> updatedRates) {
        if (rates == null) {
            rates = new ArrayList<>();
        }
        rates.clear();
        for (BankRate rate : updatedRates) {
            String code = rate.getToCurrency();
            if (!existingCodes.contains(code)) {
                SearchableBankRate newRate = new SearchableBankRate();
                newRate.setBankRate(rate);
                Currency currency = FinanceHelper.getInstance(getContext()).getCurrency(code);
                // Rates whose target code FinanceHelper cannot resolve are dropped, so rates may
                // be shorter than updatedRates.
                if (currency != null) {
                    newRate.setCurrencyName(Currency.getCurrencyName(getContext(), currency.getCode()));
                    newRate.setCurrency(currency);
                    rates.add(newRate);
                }

            }
        }
        bindCurrencies();

        // In single mode the spinner is hidden, but its selection, set by bindCurrencies to the
        // calculation's base code, still drives getSelectedRateCode.
        if (isSingleRequest()) {
            currencySpinner.setVisibility(View.GONE);
        } else {
            currencySpinner.setVisibility(View.VISIBLE);
        }
        // The null key shows every matching rate, even if the search view still holds text.
        filterRates(null);
    }

    /**
     * Builds the visible rows from rates. Rows are filtered by spinners and the search key,
     * selected codes come first, the base row is prepended in single mode, then ad rows are
     * inserted and the banner is attached. An empty or null key matches everything.
     */
    private void filterRates(String key) {
        if (rates != null) {
            // Listeners are removed for the rebuild and reattached after it, so no spinner
            // callback can reach filterRates while they are off.
            currencySpinner.setOnItemSelectedListener(null);
            typeSpinner.setOnItemSelectedListener(null);
            directionSpinner.setOnItemSelectedListener(null);
            boolean all = TextUtils.isEmpty(key);
            List<SearchableBankRate> result = new ArrayList<>();
            // Only for banks other than isYahooBank does a row need the selected transfer type and
            // a from-currency equal to the selected base code.
            if (!isYahooBank()) {
                String code = getSelectedRateCode();
                int transferType = getTransferType();
                for (SearchableBankRate rate : rates) {
                    BankRate bankRate = rate.getBankRate();
                    String target = rate.getCurrency().getCountryCode() + " " + rate.getCurrency().getCode() + " "
                            + rate.getCurrencyName();
                    // Self-rates are excluded. With base USD and telegraphic type (2), a USD to
                    // EUR rate of type 2 is kept, while USD to USD or EUR to JPY is dropped.
                    boolean baseCodeValid = !bankRate.getFromCurrency().equals(bankRate.getToCurrency())
                            && bankRate.getFromCurrency().equals(code);
                    if (bankRate.getType() == transferType && baseCodeValid) {
                        if (all || target.toLowerCase().contains(key.toLowerCase())) {
                            result.add(rate);
                        }
                    }
                }
                // buy/sell type 1 means buy
                rateAdapter.setBuyMode(getBuySellType() == 1);
            } else {
                // For isYahooBank there is no base or type filter, and the search text also
                // matches the country name.
                if (!all) {
                    for (SearchableBankRate rate : rates) {
                        String target = rate.getCurrency().getCountryCode() + " " + rate.getCurrency().getCode() + " "
                                + rate.getCurrencyName() + " " + rate.getCountryName();
                        if (target.toLowerCase().contains(key.toLowerCase())) {
                            result.add(rate);
                        }
                    }
                } else {
                    result.addAll(rates);
                }
            }

            // Splits the matches by whether their target code is in the adapter's selected codes,
            // keeping the original order within each group.
            List<SearchableBankRate> selectedRates = new ArrayList<>();
            List<SearchableBankRate> unselectedRates = new ArrayList<>();
            Set<String> codes = rateAdapter.getSelectedCodes();
            for (SearchableBankRate rate : result) {
                if (codes.contains(rate.getBankRate().getToCurrency())) {
                    selectedRates.add(rate);
                } else {
                    unselectedRates.add(rate);
                }
            }
            // replaceItems drops the previous rows, so the selected rates end up first and the
            // unselected ones follow.
            rateAdapter.replaceItems(selectedRates);
            rateAdapter.addAllItems(unselectedRates);

            result.clear();
            selectedRates.clear();
            unselectedRates.clear();

            // In single mode, the base currency row from the currency spinner goes at position 0,
            // ahead of the rates.
            if (isSingleRequest()) {
                SearchableBankRate rate = currencyAdapter.getRate(currencySpinner.getSelectedItemPosition());
                if (rate != null) {
                    rateAdapter.addItem(0, rate);
                }
            }

            // Counted before the ad rows are inserted, so ads never count toward the two rows
            // needed to calculate.
            calculateButton.setEnabled(rateAdapter.getItemCount() >= 2);
            currencySpinner.setOnItemSelectedListener(currencySelectionListener);
            // The type spinner has a listener of its own and refilters on change. The direction
            // spinner only toggles buy mode.
            typeSpinner.setOnItemSelectedListener(transferTypeSelectionListener);
            directionSpinner.setOnItemSelectedListener(directionSelectionListener);

            // One ad slot at the top by default. The second channel branch replaces this with
            // several spaced slots.
            int[] adPositions = new int[]{0};
            AdManager adManager = AdManager.getInstance();
            BannerAd bannerAd;
            // Each channel branch picks a banner from its own ad config; any other channel uses
            // the default config.
            if (UserStatus.getInstance().isFacebookChannel()) {
                String facebookPlacement = adManager.getConfig("facebook").getExtra("item_list");
                bannerAd = adManager.createBannerAlternate("facebook", getActivity(), facebookPlacement);
            } else if(UserStatus.getInstance().isGdtChannel() || UserStatus.getInstance().isXiaomiChannel()) {
                // Up to five slots at i*(timeout+1). With 23 rows and a timeout of 10: ceil(2.3)=3
                // slots at 0, 11 and 22. Each earlier insert shifts the list, so timeout rate rows
                // stay between ads.
                int adNumbers = (int) Math.ceil((float) rateAdapter.getItemCount() / adManager.getTimeout());
                if (adNumbers > 5) adNumbers = 5;
                adPositions = new int[adNumbers];
                for (int i = 0; i < adNumbers; i++) {
                    adPositions[i] = i + i * adManager.getTimeout();
                }
                if(UserStatus.getInstance().isXiaomiChannel()) {
                    String xiaomiPlacement = adManager.getConfig("xiaomi").getBannerKey();
                    bannerAd = adManager.createBannerFor("xiaomi", getActivity(), xiaomiPlacement);
                } else {
                    String gdtPlacement = adManager.getConfig("gdt").getBannerKey();
                    bannerAd = adManager.createBannerFor("gdt", getActivity(), gdtPlacement);
                }
            } else {
                String admobPlacement = adManager.getDefaultConfig().getBannerKey();
                bannerAd = adManager.createBanner(getActivity(), admobPlacement);
            }
            // Every banner is named "item_list", whichever branch created it.
            bannerAd.setName("item_list");

            // A zero timeout disables ads, so no ad rows are inserted and nothing is rendered.
            boolean enabled = adManager.isEnabled() && adManager.getTimeout() != 0;
            if (enabled) {
                for (int i = 0; i < adPositions.length; i++) {
                    final int pos = adPositions[i];
                    // Positions ascend, so the first one past the current end stops the loop;
                    // later slots are skipped.
                    if (pos < rateAdapter.getItemCount()) {
                        SearchableBankRate rate = new SearchableBankRate();
                        // Ad rows are numbered from 1 in slot order and carry no bank rate.
                        rate.setAdName("_AD_" + (i + 1));
                        rate.setAd(true);
                        rateAdapter.addItem(pos, rate);
                    } else {
                        break;
                    }
                }
            }
            rateAdapter.setBannerAd(bannerAd);
            rateAdapter.notifyDataSetChanged();
            if (enabled) {
                try {
                    // render receives the planned slot count, adPositions.length, even when the
                    // loop stopped early.
                    bannerAd.render(recyclerView, adPositions.length);
                    bannerAd.setListener(new NativeAdHost.NativeAdListener() {});
                } catch (Exception e) {
                    // A failure in rendering or in attaching the listener is only logged; the list
                    // stays as built.
                    DebugLog.writeLog(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Downloads only when the data source reports updateTime stale or forceUpdate is true. Without
     * a network it only shows a message and starts no task.
     */
    private void fetchRates(final boolean forceUpdate) {
        if(getRateService().needsUpdate(updateTime) || forceUpdate) {
            if (!HttpHelper.isNetworkAvailable(getContext())) {
                showMessage(R.string.network_required);
            } else {
                TaskHelper.executeTask(new AsyncTask() {
                    // Runs on the background thread with a fresh data source for this bank's name.
                    protected List<BankRate> loadRates(Object... params) {
                        BankDataSource source = BankDataSourceFactory.create(getContext(), getBank().getName());
                        return source.getRates();
                    }

                    protected void deliverRates(List<BankRate> result) {
                        super.onPostExecute(result);
                        // The fragment may have been detached while loading; then the UI is left
                        // alone.
                        if (isAdded()) {
                            if (refreshItem.getActionView() != null) {
                                refreshItem.getActionView().clearAnimation();
                                refreshItem.setActionView(null);
                            }
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            // An empty or null download blanks the subtitle and leaves the current
                            // list in place.
                            if (result != null && result.size() > 0) {
                                showUpdateTime(System.currentTimeMillis());
                                updateRates(result);
                            } else {
                                getActionBar().setSubtitle("");
                            }
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadRates(params);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        deliverRates((List<BankRate>) o);
                    }

                    @Override
                    protected void onPreExecute() {
                        if (isAdded()) {
                            // The blocking dialog appears only for an empty list or a forced
                            // refresh. A background check on a populated list shows only the
                            // spinning refresh icon.
                            if (rateAdapter.getItemCount() == 0 || forceUpdate) {
                                progressDialog = new ProgressDialog(getContext());
                                progressDialog.setMessage(getString(R.string.processing));
                                progressDialog.show();
                            }
                            getActionBar().setSubtitle(R.string.loading);
                            // Replaces the refresh menu item with an endlessly rotating image
                            // until the results are delivered.
                            ImageView refreshImage = (ImageView) LayoutInflater.from(getContext())
                                    .inflate(R.layout.item_action_refresh, null);
                            Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_clockwise);
                            rotateAnim.setRepeatCount(Animation.INFINITE);
                            refreshImage.startAnimation(rotateAnim);
                            refreshItem.setActionView(refreshImage);
                        }
                    }
                });
            }
        }
    }

    /**
     * Read lazily from the arguments and cached. It is null when the fragment was created without
     * a calculation.
     */
    private Calculation getCalculation() {
        if(calculation == null) {
            calculation = getArguments().getParcelable(ARGS_CALCULATION);
        }
        return calculation;
    }

    private Bank getBank() {
        if(bank == null) {
            bank = getArguments().getParcelable(ARGS_BANK);
        }
        return bank;
    }

    /**
     * isYahooBank hides the type and direction spinners. Otherwise a calculation sets both
     * spinners to match it and locks them; without one, they stay editable and the calculate
     * button is shown.
     */
    private void applyCalculationState() {
        if(isYahooBank()) {
            typeSpinner.setVisibility(View.GONE);
            directionSpinner.setVisibility(View.GONE);
        } else {
            if (getCalculation() != null) {
                int transferType = getCalculation().getValueType();
                int buySellType = getCalculation().getBuySellType();
                // Value type 1 (banknotes) is position 1 and 2 (telegraphic) is position 0, the
                // reverse of getTransferType's mapping, matching the type adapter's order.
                if (transferType == 1) {
                    typeSpinner.setSelection(1);
                } else if (transferType == 2) {
                    typeSpinner.setSelection(0);
                }
                if (buySellType == 1) {
                    directionSpinner.setSelection(0);
                } else if (buySellType == 2) {
                    directionSpinner.setSelection(1);
                }

                // With a calculation present, the button is hidden, so submitCalculation is
                // reachable only in normal mode.
                calculateButton.setVisibility(View.GONE);
                directionSpinner.setEnabled(false);
                typeSpinner.setEnabled(false);
            } else {
                calculateButton.setVisibility(View.VISIBLE);
                directionSpinner.setEnabled(true);
                typeSpinner.setEnabled(true);
            }
            typeSpinner.setVisibility(View.VISIBLE);
            directionSpinner.setVisibility(View.VISIBLE);
        }
    }

    private boolean isSingleRequest() {
        return REQUEST_SINGLE.equals(requestType);
    }

    /**
     * Must run before loadInitialData, which needs openerKey, and before any isSingleRequest
     * check; initViews calls it first.
     */
    private void readArguments() {
        if (getCalculation() != null) {
            openerKey = getCalculation().getId();
        }
        openerName = getArguments().getString(ARGS_OPENER);
        requestType = getArguments().getString(REQUEST_TYPE);
    }

    private boolean isYahooBank() {
        return getBank().getName().equals("YAHOO");
    }

    /**
     * Returns null when the currency spinner has no row at its selected position.
     */
    private String getSelectedRateCode() {
        SearchableBankRate selectedRate = currencyAdapter.getRate(currencySpinner.getSelectedItemPosition());
        return selectedRate == null ? null : selectedRate.getBankRate().getToCurrency();
    }

    // 1: banknotes, 2: telegraphic transfer, 3: type spinner hidden
    private int getTransferType() {
        // Position 0 gives 2 and position 1 gives 1. A hidden spinner, which happens only for
        // isYahooBank, gives 3 and is stored as such by buildCalculation.
        return typeSpinner.getVisibility() == View.VISIBLE ? (typeSpinner.getSelectedItemPosition() == 1
                ? 1 : 2) : 3;
    }

    // 1: buy, 2: sell
    private int getBuySellType() {
        // Position 0 gives 1 (buy); any other position gives 2 (sell).
        return directionSpinner.getSelectedItemPosition() == 0 ? 1 : 2;
    }

    /**
     * Background work reads the stored update time, the opener's currency codes and the selected
     * process codes, then returns the locally stored supported rates. Delivery shows them and then
     * checks for newer rates online.
     */
    private void loadInitialData() {
        TaskHelper.executeTask(new AsyncTask(){
            protected List<BankRate> loadRates(Object... params) {
                updateTime = getRateService().getUpdateTime();
                if (!TextUtils.isEmpty(openerKey)) {
                    Calculation calculation = getDataStore().findCalculation(openerKey);
                    if (calculation != null) {
                        for (Calculation.Process process : calculation.getProcesses()) {
                            existingCodes.add(process.getCurrencyCode());
                        }
                    }
                }

                // Codes of the stored selected processes become the adapter's selected codes,
                // which filterRates lists first.
                List<Calculation.Process> selectedProcesses = getDataStore().getSelectedProcesses();
                Set<String> selectedCodes = new HashSet<>();
                for(Calculation.Process process : selectedProcesses) {
                    selectedCodes.add(process.getCurrencyCode());
                }
                rateAdapter.setSelectedCodes(selectedCodes);
                return FinanceHelper.getInstance(getContext()).getBankSupportedRates(getBank().getName());
            }

            protected void deliverRates(List<BankRate> result) {
                if (isAdded()) {
                    super.onPostExecute(result);
                    // The local currency is set on both adapters before updateRates builds rows
                    // and spinner entries.
                    applyLocalCurrency();
                    if (result != null) updateRates(result);
                    if(updateTime > 0) showUpdateTime(updateTime);
                    // fetchRates is always called, but downloads only if the stored data is stale.
                    fetchRates(false); // fetch latest rates and update
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadRates(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                deliverRates((List<BankRate>) o);
            }
        });
    }

    /**
     * Builds a new data source on each call from the bank's name.
     */
    private BankDataSource getRateService() {
        return BankDataSourceFactory.create(getContext(), getBank().getName());
    }

    /**
     * Does nothing unless calculationSaver is set. The generated id comes from direction, type,
     * base code and bank name, so equal choices map to the same saved calculation.
     */
    private void submitCalculation() {
        if (calculationSaver != null) {
            Calculation calculation = buildCalculation();
            Calculation similar = getDataStore().findCalculation(calculation.getId());
            List<Calculation.Process> processList;
            // A saved calculation with the same generated id reuses its processes. Otherwise the
            // first calculation_size rate rows, ad rows skipped, become the new processes.
            if (similar != null) {
                processList = similar.getProcesses();
            } else {
                processList = new ArrayList<>();
                List<BankRate> rates = new ArrayList<>();
                // Stops at the end of the list or once calculation_size rates are collected,
                // whichever comes first. Ad rows do not count.
                for (int i = 0; i < rateAdapter.getItemCount() && rates.size() < getResources().getInteger(R.integer
                        .calculation_size); i++) {
                    SearchableBankRate row = rateAdapter.getItem(i);
                    if (!row.isAd()) {
                        rates.add(row.getBankRate());
                    }
                }
                for (BankRate rate : rates) {
                    Calculation.Process process = new Calculation.Process();
                    process.setCalculationId(calculation.getId());
                    process.setCurrencyCode(rate.getToCurrency());
                    processList.add(process);
                }
            }

            calculation.setProcesses(processList);
            calculationSaver.save(calculation, getBank().getName());
        }
    }

    /**
     * The local country from the location service is mapped to a currency code. That code is given
     * to both the list adapter and the currency picker.
     */
    private void applyLocalCurrency() {
        String currencyCode = FinanceHelper.getInstance(getContext()).getCurrencyCode(getLocationService().getLocalCountryCode());
        rateAdapter.setSelectedCode(currencyCode);
        currencyAdapter.setSelectedCode(currencyCode);
    }

    /**
     * generateId runs only after every field is set, since the id depends on them.
     */
    private Calculation buildCalculation() {
        Calculation calculation = new Calculation();
        calculation.setBuySellType(getBuySellType());
        calculation.setValueType(getTransferType());
        calculation.setBaseCode(getSelectedRateCode());
        calculation.setBankName(getBank().getName());
        calculation.setId(calculation.generateId());
        return calculation;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bank_rate;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        getActionBar().setTitle(getBank().getTitle());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        readArguments();
        noticeText = (TextView) findView(R.id.notice);
        recyclerView = (RecyclerView) findView(R.id.list);
        rateAdapter = new RateListAdapter(getContext());
        rateAdapter.setViewClickListener(new BaseRecyclerAdapter.ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // A click on a child view is resolved to its row's adapter position through the
                // enclosing layout.
                View parent = rateAdapter.findRelativeLayout(view);
                int position = recyclerView.getChildAdapterPosition(parent);
                if (view.getId() == R.id.list_item_like) {
                    // The stored favorite gets the opposite of the heart's current state, and the
                    // heart flips at once while the task saves.
                    setRateFavorite(position, !view.isSelected());
                    view.setSelected(!view.isSelected());
                }
            }
        });
        rateAdapter.setItemClickListener(new BaseViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps report a rate only in single mode with a listener; normal-mode taps do
                // nothing.
                if (getRateSelectionListener() != null && isSingleRequest()) {
                    SearchableBankRate rate = rateAdapter.getItem(position);
                    getRateSelectionListener().onRateSelected(openerName,
                            rate.getCurrency(), rate.getBankRate());
                }
            }
        });
        rateAdapter.setItemLongClickListener(new BaseViewHolder.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                showItemMenu(view, position);
                return true;
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(rateAdapter);
        currencySpinner = (Spinner) findView(R.id.spinner1);
        typeSpinner = (Spinner) findView(R.id.spinner2);
        directionSpinner = (Spinner) findView(R.id.spinner3);

        calculateButton = findView(R.id.btn_calculate);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCalculation();
            }
        });
        RecyclerViewHelper.addDividerDecoration(getContext(), recyclerView);
        rateAdapter.setAmount(100);
        currencyAdapter = new CurrencyPickerAdapter(getContext());
        currencyAdapter.setAmount(100);
        currencySpinner.setAdapter(currencyAdapter);
        // The order fixes the mapping used by getTransferType and applyCalculationState: position
        // 0 is telegraphic, position 1 is banknotes.
        typeAdapter = new ArrayAdapter<>(getContext(), R.layout.item_spinner_simple,
                new String[]{getString(R.string.telegraphic_transfer), getString(R.string.banknotes)});
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        // The order fixes getBuySellType: position 0 is buy, position 1 is sell.
        directionAdapter = new ArrayAdapter<>(getContext(), R.layout.item_spinner_simple,
                new String[]{getString(R.string.buy), getString(R.string.sell)});
        directionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        directionSpinner.setAdapter(directionAdapter);
        // Must run after the adapters are set, since it selects spinner positions, and before any
        // filtering, since getTransferType reads the spinner's visibility.
        applyCalculationState();

        if(getView() != null) {
            // Loading starts 300 ms after the view exists and only if it exists; without a view,
            // no initial data is loaded.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInitialData();
                }
            }, 300);
        }
        setNoticeVisible(HttpHelper.isNetworkAvailable(getContext()));
    }

    /**
     * The notice is visible only when the network is off. With the network on, the notice text is
     * still set but the view is hidden.
     */
    public void setNoticeVisible(boolean isNetworkOn) {
        int textId = isNetworkOn ? R.string.rate_notice : R.string.network_required;
        noticeText.setText(textId);
        noticeText.setVisibility(isNetworkOn ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the currency spinner with one self-rate row per bank unit code known to
     * FinanceHelper and selects the calculation's base code. For codes USD, an unknown code, EUR
     * with base EUR, the rows are USD and EUR and position 1 is selected; without a match,
     * position 0 is selected.
     */
    void bindCurrencies() {
        String code = getCalculation() == null ? null : getCalculation().getBaseCode();
        List<SearchableBankRate> rates = new ArrayList<>();
        int position = 0, selectedPosition = 0;
        for (String unitCode : getBank().getUnitCodes()) {
            Currency currency = FinanceHelper.getInstance(getContext()).getCurrency(unitCode);
            if (currency != null) {
                SearchableBankRate rate = new SearchableBankRate();
                BankRate bankRate = BankRate.create();
                bankRate.setToCurrency(unitCode);
                bankRate.setFromCurrency(unitCode);
                rate.setCurrency(currency);
                rate.setBankRate(bankRate);
                rates.add(rate);
                // position counts only added rows, so skipped unknown codes do not shift the
                // selection.
                selectedPosition = unitCode.equals(code) ? position : selectedPosition;
                position++;
            }
        }
        currencyAdapter.setRates(rates);
        currencyAdapter.notifyDataSetChanged();
        currencySpinner.setSelection(selectedPosition);
    }

    @Override
    public void clearSearchFocus() {
        if(searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * Reapplies the local currency and redraws without refiltering.
     */
    public void refreshContent() {
        applyLocalCurrency();
        rateAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever menu items were there before this menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_bank_rate, menu);
        refreshItem = menu.findItem(R.id.action_refresh);
        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters the whole list; the key is lowercased here and again
                // inside filterRates.
                filterRates(newText.toLowerCase());
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only refresh is handled here, by forcing a download; any other item goes to the base
        // class.
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                fetchRates(true);
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    final class MenuItemActionListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Stays -1 until a popup is opened for a row.
         */
        int selectedPosition = -1;

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            boolean res = true;
            switch (item.getItemId()) {
                case R.id.action_copy:
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the buy or sell text according to the direction spinner at the moment
                    // of copying, then shows a short toast with the copied value.
                    SearchableBankRate rate = rateAdapter.getItem(selectedPosition);
                    BankRate bankRate = rate.getBankRate();
                    String value = getBuySellType() == 1 ? bankRate.getBuyText() : bankRate
                            .getSellText();
                    ClipData clip = ClipData.newPlainText("", value);
                    clipboard.setPrimaryClip(clip);
                    ToastHelper.showToast(getContext(), String.format("%1$s %2$s", getString(android.R.string.copy), value), Toast
                            .LENGTH_SHORT);
                    break;
                default:
                    res = false;
            }
            return res;
        }
    }

    /**
     * Saves a favorite flag for the target currency of the row at rateIndex in the background,
     * then marks that code in the adapter on the main thread.
     */
    private final class RateFavoriteTask extends AsyncTask {
        private int rateIndex;
        private boolean favorite;

        RateFavoriteTask(int index, boolean favorite) {
            this.rateIndex = index;
            this.favorite = favorite;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A row without a bank rate saves nothing but is still returned as done.
            SearchableBankRate rate = rateAdapter.getItem(rateIndex);
            BankRate bankRate = rate.getBankRate();
            if (bankRate != null) {
                Currency currency = new Currency();
                currency.setCode(bankRate.getToCurrency());
                getDataStore().setFavorite(currency, favorite);
            }
            return favorite;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Reads the row at the same index again, so the code marked is whichever row sits
            // there when the task finishes.
            String code = rateAdapter.<SearchableBankRate>getItem(rateIndex).getBankRate().getToCurrency();
            rateAdapter.setCodeSelected(code, favorite);
        }
    }

    /**
     * lastPosition starts at 0, so the first callback for position 0 is ignored and only real
     * changes refilter. The currency and type spinners each have an instance, so lastPosition
     * holds its own spinner's last position.
     */
    class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
        protected int lastPosition = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != lastPosition) {
                filterRates(null);
                lastPosition = position;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
