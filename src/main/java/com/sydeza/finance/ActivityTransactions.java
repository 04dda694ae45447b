/*
 * Hosts a FragmentTransactions list and a FragmentInterval, and wires the toolbar menu, search
 * box, floating button and a local broadcast to the list fragment. Group and view modes are read
 * from preferences, shown as checked menu items, and on change written back and pushed to the list
 * fragment. A drill-down replaces the list fragment with a narrower one on the back stack.
 * mFragmentTransactions must always point at the fragment currently in the container, so it is
 * reassigned after a drill-down, a back-stack change and a recreation. The list reloads on
 * interval changes, activity results, search text and the broadcast.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;
import com.sydeza.finance.utils.BaseActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The transactions of the accounts passed in "accountIDs", shown in "currencyID" over the current
 * interval, with the account (or group) name from "accountName" as the title.
 */
public class ActivityTransactions extends BaseActivity implements FragmentTransactions.FragmentTransactionsListener, FragmentInterval.FragmentIntervalListener, FragmentManager.OnBackStackChangedListener, Toolbar.OnMenuItemClickListener {
	private Toolbar mToolbar;
	private SearchView mSearchView;
	/**
	 * The list fragment currently in R.id.transactions_fragment; every refresh and every menu
	 * action goes through it.
	 */
	private FragmentTransactions mFragmentTransactions;
	/**
	 * Passed unchanged to every list fragment, drill-downs included.
	 */
	private long[] mAccountIDs;
	private long mCurrencyID;

	/**
	 * Reloads the list when the app-wide update broadcast arrives.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mFragmentTransactions.updateData();
		}
	};

	@Override
	protected void onResume() {
		// Registered in onResume and removed in onPause, so broadcasts reach the list only while
		// it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Group modes: 0 date, 1 categories, 2 family, 3 payee, 4 projects
		int group_mode = DataBase.Preferences.getInt("TransactionsGroupMode", FragmentTransactions.GROUP_NONE);
		// View modes: 0 comment, 1 categories, 2 family, 3 payee, 4 projects
		int view_mode = DataBase.Preferences.getInt("TransactionsViewMode", 1);
		mAccountIDs = getIntent().getLongArrayExtra("com.sydeza.finance.accountIDs");
		// With no currency extra, amounts are shown in the default currency.
		mCurrencyID = getIntent().getLongExtra("com.sydeza.finance.currencyID", DataBase.GetDefaultCurrencyID());
		String title = getIntent().getStringExtra("com.sydeza.finance.accountName");
		setContentView(R.layout.activity_transactions);

		mToolbar = findViewById(R.id.toolbar);
		mToolbar.setTitle(title);
		mToolbar.inflateMenu(R.menu.activity_transactions);
		mToolbar.setOnMenuItemClickListener(this);
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Adding is hidden in a read-only database, as is the floating button below.
		mToolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());
		mToolbar.getMenu().findItem(R.id.action_new_split).setVisible(!DataBase.IsReadOnly());
		// Projects grouping is offered only in the pro version.
		mToolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());
		final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		mSearchView = (SearchView)mToolbar.getMenu().findItem(R.id.action_search).getActionView();
		// Ties the search box to this activity's searchable configuration.
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Each keystroke filters the list just as a submit does.
			public boolean onQueryTextChange(String newText) {
				return onQueryTextSubmit(newText);
			}

			public boolean onQueryTextSubmit(String query) {
				mFragmentTransactions.updateData(query);
				return true;
			}
		});

		// On a fresh start the list opens with an empty query and zero category, family, payee and
		// project ids.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			mFragmentTransactions = FragmentTransactions.newInstance(title, group_mode, view_mode, "", mCurrencyID, mAccountIDs, 0, 0, 0, 0);
			transaction.add(R.id.transactions_fragment, mFragmentTransactions);
			transaction.add(R.id.interval_fragment, new FragmentInterval());
			transaction.commit();
		} else {
			// After recreation the restored fragment is fetched from the saved state; its title
			// comes from its own arguments, because a drill-down may have replaced the one from
			// the intent.
			mFragmentTransactions = (FragmentTransactions)getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentTransactions");
			mToolbar.setTitle(mFragmentTransactions.getArguments().getString("Title"));
		}
		// The menu mirrors the stored modes; only the branch that matches checks an item.
		if (group_mode == FragmentTransactions.GROUP_NONE) mToolbar.getMenu().findItem(R.id.action_date).setChecked(true);
		if (group_mode == FragmentTransactions.GROUP_CATEGORIES) mToolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
		if (group_mode == FragmentTransactions.GROUP_FAMILY) mToolbar.getMenu().findItem(R.id.action_family).setChecked(true);
		if (group_mode == FragmentTransactions.GROUP_PAYEE) mToolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
		if (group_mode == FragmentTransactions.GROUP_PROJECTS) mToolbar.getMenu().findItem(R.id.action_projects).setChecked(true);
		if (view_mode == 0) mToolbar.getMenu().findItem(R.id.action_comment).setChecked(true);
		if (view_mode == 1) mToolbar.getMenu().findItem(R.id.action_view_categories).setChecked(true);
		if (view_mode == 2) mToolbar.getMenu().findItem(R.id.action_view_family).setChecked(true);
		if (view_mode == 3) mToolbar.getMenu().findItem(R.id.action_view_payee).setChecked(true);
		if (view_mode == 4) mToolbar.getMenu().findItem(R.id.action_view_projects).setChecked(true);
		// The view-mode submenu applies only when grouping by date.
		mToolbar.getMenu().findItem(R.id.action_view_mode).setVisible(group_mode == FragmentTransactions.GROUP_NONE);
		// Lets the activity resync the fragment reference and title when a drill-down is popped.
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		FloatingActionButton fab = findViewById(R.id.fab);
		// In a read-only database the button is disabled and hidden.
		if (DataBase.IsReadOnly()) {
			fab.setEnabled(false); fab.hide();
		} else {
			// A tap adds a transaction; a long press adds a split.
			fab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { mFragmentTransactions.addTransaction(); } });
			fab.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View view) {
					mFragmentTransactions.addSplit();
					return true;
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current, possibly drilled-down fragment so that recreation can find it again.
		getSupportFragmentManager().putFragment(outState, "mFragmentTransactions", mFragmentTransactions);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The list fragment's data is dropped only at the background trim level.
		if (TRIM_MEMORY_BACKGROUND == level) {
			mFragmentTransactions.clearData();
		}
	}

	public boolean onMenuItemClick(MenuItem item) {
		// Each handled item returns true; unknown ids return false so they go on to other
		// handlers.
		switch (item.getItemId()) {
			case R.id.action_new:
				mFragmentTransactions.addTransaction();
				return true;
			case R.id.action_new_split:
				mFragmentTransactions.addSplit();
				return true;
			case R.id.action_date:
				setGroupMode(item, FragmentTransactions.GROUP_NONE);
				return true;
			case R.id.action_categories:
				setGroupMode(item, FragmentTransactions.GROUP_CATEGORIES);
				return true;
			case R.id.action_family:
				setGroupMode(item, FragmentTransactions.GROUP_FAMILY);
				return true;
			case R.id.action_payee:
				setGroupMode(item, FragmentTransactions.GROUP_PAYEE);
				return true;
			case R.id.action_projects:
				setGroupMode(item, FragmentTransactions.GROUP_PROJECTS);
				return true;
			case R.id.action_comment:
				setViewMode(item, 0);
				return true;
			case R.id.action_view_categories:
				setViewMode(item, 1);
				return true;
			case R.id.action_view_family:
				setViewMode(item, 2);
				return true;
			case R.id.action_view_payee:
				setViewMode(item, 3);
				return true;
			case R.id.action_view_projects:
				setViewMode(item, 4);
				return true;
		}
		return false;
	}

	/**
	 * Checks the item, stores the mode, applies it to the list and shows or hides the view-mode
	 * submenu.
	 */
	private void setGroupMode(MenuItem item, int mode) {
		item.setChecked(true);
		DataBase.Preferences.edit().putInt("TransactionsGroupMode", mode).apply();
		mFragmentTransactions.setGroupMode(mode);
		// The same rule as in onCreate: view modes are offered only when grouping by date.
		mToolbar.getMenu().findItem(R.id.action_view_mode).setVisible(mode == FragmentTransactions.GROUP_NONE);
	}

	/**
	 * Stores the view mode and applies it to the current list.
	 */
	private void setViewMode(MenuItem item, int mode) {
		item.setChecked(true);
		DataBase.Preferences.edit().putInt("TransactionsViewMode", mode).apply();
		mFragmentTransactions.setViewMode(mode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request or result code, reloads the list.
		mFragmentTransactions.updateData();
	}

	@Override
	public void onIntervalChanged() {
		// Called by FragmentInterval when the period changes.
		mFragmentTransactions.updateData();
	}

	/**
	 * Nothing to do here.
	 */
	@Override
	public void onDataLoaded() {
	}

	/**
	 * Nothing to do here.
	 */
	@Override
	public void onDataUpdated() {
	}

	@Override
	public void onBackStackChanged() {
		// After a push or a pop, the fragment now in the container becomes current, its title is
		// shown, and the query typed so far is applied to it again.
		mFragmentTransactions = (FragmentTransactions)getSupportFragmentManager().findFragmentById(R.id.transactions_fragment);
		mToolbar.setTitle(mFragmentTransactions.getArguments().getString("Title"));
		mFragmentTransactions.updateData(mSearchView.getQuery().toString());
	}

	@Override
	public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {
		// Modes are read from preferences, which setGroupMode and setViewMode keep up to date.
		int group_mode = DataBase.Preferences.getInt("TransactionsGroupMode", FragmentTransactions.GROUP_NONE);
		int view_mode = DataBase.Preferences.getInt("TransactionsViewMode", 1);

		mToolbar.setTitle(title);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// A drill-down keeps the accounts, currency and current query, and narrows by the ids.
		mFragmentTransactions = FragmentTransactions.newInstance(title, group_mode, view_mode, mSearchView.getQuery().toString(), mCurrencyID, mAccountIDs, categoryID, familyID, payeeID, projectID);
		// Replace plus addToBackStack lets back return to the wider list, and onBackStackChanged
		// then resyncs the reference.
		transaction.replace(R.id.transactions_fragment, mFragmentTransactions);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
