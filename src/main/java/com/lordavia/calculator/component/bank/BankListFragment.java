/*
 * Shows a searchable list of banks loaded in the background, highlights a bank requested by name,
 * and turns a bank's rates into a saved calculation when its calculate button is tapped. loadBanks
 * merges the remote bank list with stored last-update times, then filterBanks copies either the
 * whole result or the rows matching a search query into the adapter. loadBankRates either fetches
 * rates on a background task behind a progress dialog or reads stored ones, and both paths end in
 * deliverCalculation. The banks field is shared by loading and filtering, so a search typed before
 * loading finishes filters an empty list.
 */
package com.lordavia.calculator.component.bank;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lordavia.calculator.R;
import com.lordavia.calculator.adapter.BankListAdapter;
import com.lordavia.calculator.adapter.BaseRecyclerAdapter;
import com.lordavia.calculator.adapter.BaseViewHolder;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankDataSource;
import com.lordavia.calculator.service.BankDataSourceFactory;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.HttpHelper;
import com.lordavia.calculator.util.RecyclerViewHelper;
import com.lordavia.calculator.util.TaskHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankListFragment extends BaseFragment {
	private RecyclerView recyclerView;
	private BankListAdapter adapter;
	/**
	 * Full, unfiltered list; filterBanks always starts from it, while the adapter holds only the
	 * current filtered rows.
	 */
	private List<Bank> banks = new ArrayList<>();
	/**
	 * Created in the rate task's onPreExecute and dismissed either when the rates arrive or in
	 * onDestroyView.
	 */
	private ProgressDialog progressDialog = null;
	private MenuItem searchMenuItem;
	private SearchView searchView;

	/**
	 * A null or empty name sets no arguments, so onBanksLoaded selects and scrolls to nothing.
	 */
	public static  final BankListFragment newInstance(String bankName) {
		BankListFragment f = new BankListFragment();
		if (!TextUtils.isEmpty(bankName)) {
			Bundle args = new Bundle();
			args.putString("bank_name", bankName);
			f.setArguments(args);
		}
		return f;
	}

	/**
	 * Does nothing without a calculationSaver. If a calculation is already stored under the id
	 * createCalculation produces, its processes are reused unchanged, and the new rates only
	 * matter for a first save.
	 */
	private void deliverCalculation(Bank bank, List<BankRate> bankRates) {
		if (calculationSaver != null) {
			// create new calculation
			Calculation calculation = createCalculation(bank);
			Calculation existingCalculation = getDataStore().findCalculation(calculation.getId());
			List<Calculation.Process> processes;
			if (existingCalculation == null) {
				processes = new ArrayList<>();
				// Caps the number of processes: with calculation_size 3, the first three matching
				// rates raise i to 3, and the fourth hits the break.
				int i = 0;
				for (BankRate rate : bankRates) {
					boolean isSourceUsedAsTarget = false;
					// A rate qualifies only if it converts out of the base currency into a
					// different currency and its type equals the calculation's value type.
					if (!(rate.getFromCurrency().equals(rate.getToCurrency()))) {
						if (rate.getFromCurrency().equals(calculation.getBaseCode()))
							isSourceUsedAsTarget = true;
					}

					if (rate.getType() == calculation.getValueType() && isSourceUsedAsTarget) {
						if (i < getResources().getInteger(R.integer.calculation_size)) {
							i++;
						} else {
							break;
						}
						Calculation.Process process = new Calculation.Process();
						process.setCalculationId(calculation.getId());
						process.setCurrencyCode(rate.getToCurrency());
						processes.add(process);
					}
				}
			} else {
				processes = existingCalculation.getProcesses();
			}
			calculation.setProcesses(processes);
			calculationSaver.save(calculation, bank.getName());
		}
	}

	/**
	 * Value type is 3 for a bank named YAHOO and 2 for any other bank. The base code is the first
	 * of the bank's unit codes, so the bank needs at least one, since indexing an empty array
	 * throws.
	 */
	private Calculation createCalculation(Bank bank) {
		Calculation calculation = new Calculation();
		calculation.setType(1);
		calculation.setValueType(bank.getName().equals("YAHOO") ? 3 : 2);
		calculation.setBaseCode(bank.getUnitCodes().toArray(new String[0])[0]);
		calculation.setBankName(bank.getName());
		calculation.setId(calculation.generateId());
		return calculation;
	}



	@Override
	protected int getLayoutId() {
		return R.layout.fragment_banks;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		getActionBar().setTitle(R.string.banks);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		recyclerView = (RecyclerView) findView(R.id.list);
		adapter = new BankListAdapter(getContext());
		// Ad rows are ignored here; a real row is only passed on to the listener, which may be
		// absent.
		adapter.setItemClickListener(new BaseViewHolder.ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (getBankListener() != null) {
					Bank bank = adapter.getItem(position);
					if (!bank.isAd()) {
						getBankListener().onBankSelected(bank);
					}
				}
			}
		});

		adapter.setViewClickListener(new BaseRecyclerAdapter.ViewClickListener() {
			@Override
			public void onViewClick(View view) {
				if (getBankListener() != null) {
					// only for 'calculate' button
					int adapterPosition = recyclerView.getChildAdapterPosition((View) view.getParent());
					Bank bank = adapter.getItem(adapterPosition);
					if (!bank.isAd() && view.getId() == R.id.btn_calculate) {
						loadBankRates(bank);

					}
				}
			}
		});

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		RecyclerViewHelper.addDividerDecoration(getContext(), recyclerView);
		loadBanks();
	}

	@Override
	public void onDestroyView() {
		// a rate load's dialog still showing goes with the screen's window
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}

	void loadBankRates(final Bank bank) {
		// if no local rates or local rates expired
		BankDataSource bankDataSource = BankDataSourceFactory.create(getContext(), bank.getName());
		// A last update time of 0 means never loaded; otherwise the data source decides whether
		// the stored rates are stale. When offline or not stale, stored rates are used, and a null
		// or empty stored list delivers nothing.
		boolean remoteLoad = bank.getLastUpdateTime() == 0 || bankDataSource.needsUpdate(bank.getLastUpdateTime());
		if (remoteLoad && HttpHelper.isNetworkAvailable(getContext())) {

			TaskHelper.executeTask(new AsyncTask() {
				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setMessage(getString(R.string.processing));
					progressDialog.show();
				}

				@Override
				protected Object doInBackground(Object[] params) {
					return loadRates(params);
				}

				@Override
				protected void onPostExecute(Object bankRates) {
					onRatesLoaded((List<BankRate>) bankRates);
				}

				protected List<BankRate> loadRates(Object... objects) {
					// Runs off the main thread and asks a freshly created data source for the
					// rates.
					return BankDataSourceFactory.create(getContext(), bank.getName()).getRates();
				}

				protected void onRatesLoaded(List<BankRate> bankRates) {
					super.onPostExecute(bankRates);
					// The fragment may have been detached while the task ran, in which case
					// onDestroyView has already dismissed the dialog and nothing is delivered.
					if (isAdded()) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						deliverCalculation(bank, bankRates);
					}
				}

			});

		} else {
			List<BankRate> bankRates = getDataStore().queryRates(bank.getName());
			if (bankRates != null && bankRates.size() > 0) {
				deliverCalculation(bank, bankRates);
			}

		}
	}

	/**
	 * Searches the adapter's current, possibly filtered, items. Ad rows and rows without a name
	 * are skipped but still counted, so the result is an adapter position, or -1 when no row
	 * matches.
	 */
	int findBankPosition(String bankName) {
		int position = 0;
		for (Bank bank : (List<Bank>) adapter.getItems()) {
			if (bank.isAd() || bank.getName() == null || !bank.getName().equals(bankName)) {
				position++;
			} else {
				return position;
			}
		}
		// not found
		return -1;
	}

	void loadBanks() {
		TaskHelper.executeTask(new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return loadBanksInBackground(params);
			}

			protected List<Bank> loadBanksInBackground(Object... params) {
				// prepare banks data
				List<Bank> localBanks = new ArrayList<>();
				// get the banks
				try {
					// A failure is logged and leaves the list empty, and an empty remote list
					// yields no banks at all, whatever is stored.
					List<Bank> remoteBanks = FinanceHelper.getInstance(getContext()).getBanks();
					if (remoteBanks != null) {
						localBanks.addAll(remoteBanks);
					}
				} catch (Exception exception) {
					// failed to load banks
					DebugLog.logMessage(exception.getMessage());
				}

				// add the last update time
				List<Bank> storedBanks = getDataStore().getBanks();
				// Keyed by bank name, so for duplicate stored names the last one wins. Remote
				// banks with no stored entry keep the time they arrived with.
				Map<String, Long> lastUpdateTimes = new HashMap<>();
				for (Bank storedBank : storedBanks) {
					lastUpdateTimes.put(storedBank.getName(), storedBank.getLastUpdateTime());
				}

				for (Bank localBank : localBanks) {
					if (lastUpdateTimes.containsKey(localBank.getName())) {
						localBank.setLastUpdateTime(lastUpdateTimes.get(localBank.getName()));
					}
				}
				lastUpdateTimes.clear();
				return localBanks;
			}

			@Override
			protected void onPostExecute(Object o) {
				onBanksLoaded((List<Bank>) o);
			}

			protected void onBanksLoaded(List<Bank> localBanks) {
				super.onPostExecute(localBanks);
				// set the banks data
				banks = localBanks;
				// Shows the full list first, so the selected position found below indexes the
				// unfiltered rows.
				filterBanks(null);

				int position = -1;
				// select the requested bank
				if (getArguments() != null && getArguments().containsKey("bank_name")) {
					String bankName = getArguments().getString("bank_name");
					int target = findBankPosition(bankName);
					if (target != -1) {
						position = target;
						adapter.setSelectedPosition(target);
						adapter.notifyItemChanged(target);
					}
				}

				// scroll to the selected bank
				if (position != -1) {
					recyclerView.getLayoutManager().scrollToPosition(position);
				}
			}
		});
	}

	@Override
	public void clearSearchFocus() {
		if (searchView != null) {
			searchView.clearFocus();
		}
	}

	void filterBanks(String query) {
		if (TextUtils.isEmpty(query)) {
			adapter.replaceItems(banks);
		} else {
			List<Bank> matchedBanks = new ArrayList<>();
			for (Bank bank : banks) {
				// Matching is on a lowercased join of name and titles, and the caller lowercases
				// the query, so the search ignores case. A null part joins as the text "null".
				String combineValue = bank.getName() + " " + bank.getLocalDisplayTitle() + " " + bank.getTitle();
				if (combineValue.toLowerCase().contains(query)) {
					matchedBanks.add(bank);
				}
			}
			adapter.replaceItems(matchedBanks);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The position comes from the adapter's current rows, so a bank hidden by the active filter is
	 * not marked.
	 */
	public void markBankUpdated(String bankName) {
		if (isAdded()) {
			int position = findBankPosition(bankName);
			if (position != -1) {
				Bank bank = adapter.getItem(position);
				if (!bank.isAd()) {
					bank.setLastUpdateTime(System.currentTimeMillis());
					adapter.notifyItemChanged(position);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes any items already in the menu, so only menu_bank's items remain
		// and none are added twice.
		menu.clear();
		inflater.inflate(R.menu.menu_bank, menu);
		// on top again (back from a rate screen): the rate screen's title and update time go
		int count = getFragmentManager().getBackStackEntryCount();
		// Runs only when this fragment's tag names the top back stack entry.
		if (count > 0 && getTag().equals(getFragmentManager().getBackStackEntryAt(count - 1).getName())) {
			getActionBar().setTitle(R.string.banks);
			getActionBar().setSubtitle(null);
		}

		searchMenuItem = menu.findItem(R.id.action_search);

		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				// Filters on every keystroke; clearing the text restores the full list.
				filterBanks(query.toLowerCase());
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the submit action to the SearchView's default handling.
				return false;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

}
