/*
 * Drives the conversion screen. initViews wires the keypad and a swipeable currency list, then
 * shows a starting calculation at the YAHOO source. showResult resets the expression and
 * loadPrices loads the rows off the main thread; calculate evaluates the expression with exp4j
 * into the selected row and scales every other row by its price. A row can be replaced through the
 * bank screen, with replacePosition carrying it across to showCurrency, pinned by a long press, or
 * swiped away, which drops the process at the same index too. Stale rates are refetched when
 * connectivity returns or on user activity.
 */
package com.lordavia.calculator.component.bank;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.mc2.ExpressionEditable;
import com.android.mc2.ExpressionFormatter;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.lordavia.calculator.R;
import com.lordavia.calculator.adapter.EditableCurrencyAdapter;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.EditableCurrency;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankDataSource;
import com.lordavia.calculator.service.BankDataSourceFactory;
import com.lordavia.calculator.util.FormatHelper;
import com.lordavia.calculator.util.HttpHelper;
import com.lordavia.calculator.util.TaskHelper;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The calculator: the expression typed on the keypad sets the selected currency's value, and
 * every other currency shows that value converted at the shown bank's rates.
 */
public class CalculatorFragment extends BaseFragment implements EditableCurrencyAdapter.EditableCurrencyActionListener {
    /**
     * Order matters: the first calculation_size codes become the starting rows, and that integer
     * resource must not exceed the 11 codes here, or subList throws IndexOutOfBoundsException.
     */
    private static final String[] CURRENCY_CODES = {Currency.USD, Currency.JPY, Currency.EUR, Currency.GBP,
            Currency.CNY, Currency.CNH, Currency.HKD, Currency.TWD, Currency.KRW, Currency.IDR, Currency.MOP};
    /**
     * Each key's button text is appended as it is, so its label must be text that the formatter
     * and exp4j can read.
     */
    private static final int[] KEY_IDS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_dot, R.id.key_plus, R.id.key_minus,
            R.id.key_times, R.id.key_divide};

    private final ExpressionFormatter formatter = new ExpressionFormatter();
    /**
     * Replaced, not cleared, whenever the calculation or the selected row changes, so a key press
     * always edits the text of the selected row.
     */
    private ExpressionEditable expression;
    private RecyclerView recyclerView;
    private EditableCurrencyAdapter adapter;
    private TextView noticeText;
    private Calculation calculation;
    private String bankName;
    /**
     * The row whose currency the rate screen replaces, or -1.
     */
    private int replacePosition = -1;
    /**
     * Lets only one background fetch run at a time; it is set and cleared on the main thread.
     */
    private boolean fetching = false;

    public static CalculatorFragment newInstance() {
        return new CalculatorFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_calculator;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        noticeText = (TextView) findView(R.id.notice);
        recyclerView = (RecyclerView) findView(R.id.list);
        adapter = new EditableCurrencyAdapter(getContext());
        adapter.setListener(this);
        RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(swipeManager.createWrappedAdapter(adapter));
        SwipeDismissItemAnimator animator = new SwipeDismissItemAnimator();
        // a changed row keeps its view, so the formula set on the selected row stays
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);
        swipeManager.attachRecyclerView(recyclerView);

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each key press re-evaluates at once so the rows follow the typing.
                expression.append(((Button) v).getText());
                calculate();
            }
        };
        for (int id : KEY_IDS) {
            findView(id).setOnClickListener(keyListener);
        }
        findView(R.id.key_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expression.clear();
                calculate();
            }
        });
        findView(R.id.key_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty expression would make this delete(-1, 0), so deleting is skipped, but
                // the rows are still recalculated.
                if (expression.length() > 0) {
                    expression.delete(expression.length() - 1, expression.length());
                }
                calculate();
            }
        });

        int size = getResources().getInteger(R.integer.calculation_size);
        List<Currency> currencies = new ArrayList<>();
        for (String code : Arrays.asList(CURRENCY_CODES).subList(0, size)) {
            Currency currency = new Currency();
            currency.setCode(code);
            currencies.add(currency);
        }
        // The starting calculation uses the YAHOO source with base USD and value type 3, the
        // Yahoo-quote rate type.
        Calculation firstCalculation = FinanceHelper.getInstance(getContext()).getCalculation(currencies);
        firstCalculation.setBankName("YAHOO");
        firstCalculation.setBaseCode(Currency.USD);
        firstCalculation.setValueType(3);
        showResult(firstCalculation, "YAHOO");

        // Country detection is requested only while no code is stored; refresh later reads that
        // code to mark a row.
        if (getLocationService().getLocalCountryCode() == null && mainListener != null) {
            mainListener.detectCountryCode();
        }
    }

    /**
     * Shows the calculation's currencies at the bank's rates, the first one selected.
     */
    public void showResult(Calculation calculation, String bankName) {
        this.calculation = calculation;
        this.bankName = bankName;
        // Selection returns to the first row; loadPrices pulls it back to the last row if the new
        // list is shorter, and to -1 when the list is empty, a value calculate then skips.
        adapter.setSelectedPosition(0);
        // A fresh empty expression, so text typed for the previous calculation does not carry
        // over.
        expression = new ExpressionEditable("", formatter, false);
        loadPrices();
    }

    private void loadPrices() {
        // Captured so a late result can be recognised: onPostExecute applies it only while this is
        // still the same calculation object.
        final Calculation shownCalculation = calculation;
        final String shownBank = bankName;
        TaskHelper.executeTask(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return FinanceHelper.getInstance(getContext()).getEditableCurrencies(shownCalculation, shownBank);
            }

            @Override
            protected void onPostExecute(Object result) {
                // isAdded drops results that arrive after the fragment left its activity, and the
                // identity check drops results for a calculation that showResult has since
                // replaced.
                if (isAdded() && result != null && shownCalculation == calculation) {
                    adapter.setCurrencies((List<EditableCurrency>) result);
                    if (adapter.getSelectedPosition() >= adapter.getItemCount()) {
                        adapter.setSelectedPosition(adapter.getItemCount() - 1);
                    }
                    refresh();
                    calculate();
                }
            }
        });
    }

    /**
     * Sets the selected row from the expression and converts every other row from it.
     */
    private void calculate() {
        // Nothing is computed while no row is selected or the list has not loaded yet.
        int selected = adapter.getSelectedPosition();
        if (selected < 0 || selected >= adapter.getItemCount()) {
            return;
        }
        EditableCurrency selectedCurrency = adapter.getCurrency(selected);
        // normalize maps the displayed operator characters to plain ones one by one, leaving the
        // length the same, so exp4j can parse the text.
        String text = formatter.normalize(expression.toString());
        if (TextUtils.isEmpty(text)) {
            selectedCurrency.setTextValue("");
        } else {
            try {
                // For example the expression 12×3 normalizes to 12*3 and evaluates to 36.0, which
                // FormatHelper turns into the row's text.
                double value = new ExpressionBuilder(text).build().evaluate();
                selectedCurrency.setTextValue(FormatHelper.formatDecimal(value));
            } catch (RuntimeException e) {
                // an unfinished expression, such as a trailing operator, keeps the last value
            }
        }
        for (EditableCurrency currency : adapter.getCurrencies()) {
            if (currency != selectedCurrency) {
                // Converts through prices as value ÷ selected price × row price: with 100 in a row
                // priced 1, a row priced 150 gets 100 / 1 * 150 = 15000.
                currency.setValue(selectedCurrency.getValue() / selectedCurrency.getPrice() * currency.getPrice());
            }
        }
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        // The formula line is set on the live holder; when the selected row is off screen the
        // holder is null and the formula view is left as it was.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selected);
        if (holder != null) {
            TextView formulaView = holder.itemView.findViewById(R.id.formula);
            formulaView.setText(expression);
            // shown while the expression is more than the value itself
            boolean shown = !expression.toString().equals(selectedCurrency.getTextValue()) && !selectedCurrency.isHintText();
            formulaView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private int findPosition(View view) {
        // Maps a clicked child view to its row, giving NO_POSITION when the view is not inside a
        // row or the row has no adapter position.
        View container = adapter.findContainerView(view);
        return container == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(container);
    }

    @Override
    public void onItemClick(View v) {
        int position = findPosition(v);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (v.getId() == R.id.btn_replace) {
            // Kept until showCurrency fills the row; the bank screen is opened with this
            // fragment's tag and the current calculation.
            replacePosition = position;
            if (mainListener != null) {
                mainListener.showBankForCalculation(getTag(), calculation);
            }
        } else {
            adapter.setSelectedPosition(position);
            // Editing starts from the row's current text, so typing continues the number already
            // shown.
            expression = new ExpressionEditable(adapter.getCurrency(position).getTextValue(), formatter, false);
            calculate();
        }
    }

    @Override
    public void onItemLongClick(View v) {
        int position = findPosition(v);
        if (position != RecyclerView.NO_POSITION) {
            // Pinning only flags the row and rebinds it; calculate goes on converting pinned rows
            // like any other.
            adapter.getCurrency(position).setPinned(true);
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onItemRemoved(final int position) {
        // called at the end of the swipe animation, while the list may still be laying out
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Uses the position captured when the swipe ended.
                removeRow(position);
            }
        });
    }

    private void removeRow(int position) {
        // Rows and processes are indexed alike, so both lose the same index; the calculation is
        // not saved to the store here.
        adapter.getCurrencies().remove(position);
        calculation.getProcesses().remove(position);
        adapter.notifyItemRemoved(position);
        int selected = adapter.getSelectedPosition();
        // Keeps the same currency selected when an earlier row goes, and moves up when the
        // selected row was the last one. Selected 2, remove 0: selected becomes 1; selected 2 of
        // 3, remove 2: count is 2, so selected becomes 1.
        if (position < selected || selected >= adapter.getItemCount()) {
            adapter.setSelectedPosition(Math.max(selected - 1, 0));
        }
        calculate();
    }

    /**
     * Puts the chosen currency and its rate in the row that asked for it.
     */
    public void showCurrency(Currency currency, BankRate bankRate) {
        // Ignored when no row asked for a currency or the stored index is no longer in range.
        if (replacePosition < 0 || replacePosition >= adapter.getItemCount()) {
            return;
        }
        EditableCurrency row = adapter.getCurrency(replacePosition);
        row.setCurrency(currency);
        // Buy/sell type 1 takes the bank's buy rate; every other value takes the sell rate.
        row.setPrice(calculation.getBuySellType() == 1 ? bankRate.getBuyRate() : bankRate.getSellRate());
        row.setPinned(false);
        calculation.getProcesses().get(replacePosition).setCurrencyCode(currency.getCode());
        // Reset so a later result is not written into the same row again.
        replacePosition = -1;
        calculate();
    }

    public void onRateChanged(String bankName) {
        // Only a change to the shown bank reloads; loadPrices keeps the calculation and the
        // selection, unlike showResult.
        if (bankName.equals(this.bankName)) {
            loadPrices();
        }
    }

    /**
     * Marks the currency of the stored country with the location icon.
     */
    public void refresh() {
        String countryCode = getLocationService().getLocalCountryCode();
        // The stored country code is mapped to a currency code, and the adapter marks the row with
        // that code.
        adapter.setSelectedCode(FinanceHelper.getInstance(getContext()).getCurrencyCode(countryCode));
        adapter.notifyDataSetChanged();
    }

    public void setNetworkConnected(boolean connected) {
        // The text is set on every call, so whenever the notice is visible it shows this message.
        noticeText.setText(R.string.network_required);
        noticeText.setVisibility(connected ? View.GONE : View.VISIBLE);
        if (connected) {
            updateStaleRates();
        }
    }

    public void onUserActivity() {
        updateStaleRates();
    }

    /**
     * Online, fetches the shown bank's rates once in the background when they are stale; the
     * rate_changed broadcast then reloads them.
     */
    private void updateStaleRates() {
        // Skipped while a fetch is running, after the fragment is detached, or when no network is
        // available.
        if (fetching || !isAdded() || !HttpHelper.isNetworkAvailable(getContext())) {
            return;
        }
        final BankDataSource source = BankDataSourceFactory.create(getContext(), bankName);
        // No fetch when there is no data source for the shown bank or the source judges its last
        // update time recent enough.
        if (source == null || !source.needsUpdate(source.getUpdateTime())) {
            return;
        }
        fetching = true;
        TaskHelper.executeTask(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return source.getRates();
            }

            @Override
            protected void onPostExecute(Object result) {
                fetching = false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever earlier menus added, so only this fragment's items show.
        menu.clear();
        inflater.inflate(R.menu.menu_calculator, menu);
        // the calculator is the root screen: its title shows when nothing is on top of it
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            // The subtitle names the bank whose rates are shown.
            getActionBar().setTitle(R.string.app_name);
            getActionBar().setSubtitle(bankName);
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items need the activity; without it they fall through to BaseFragment, which
        // handles only the home item.
        if (mainListener != null && item.getItemId() == R.id.action_banks) {
            mainListener.showBankFragment(bankName);
            return true;
        } else if (mainListener != null && item.getItemId() == R.id.action_more) {
            mainListener.showMoreFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
