/*
 * Shows the transactions of one budget history entry in a screen whose toolbar drives a
 * FragmentTransactions list. onCreate reads the budget ID, history index, forecast flag and title
 * from the intent, and reads the group and view modes from preferences. It then creates the
 * fragment, or restores it after recreation, and checks the matching menu items. Menu choices are
 * saved to preferences and pushed into the current fragment, and search text goes to its
 * updateData. Drill-downs stack filtered fragments on the back stack, and each back-stack change
 * re-reads the visible fragment into mFragmentTransactions.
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
import com.sydeza.finance.utils.BaseActivity;

public class ActivityBudgetTransactions extends BaseActivity implements FragmentTransactions.FragmentTransactionsListener, FragmentManager.OnBackStackChangedListener, Toolbar.OnMenuItemClickListener {
	private Toolbar mToolbar;
	private SearchView mSearchView;
	/**
	 * The fragment currently in R.id.transactions_fragment. It is reassigned on restore, on
	 * drill-down and on each back-stack change, so menu, search, broadcast and activity-result
	 * calls reach the list on screen.
	 */
	private FragmentTransactions mFragmentTransactions;
	/**
	 * Budget identity copied from the intent in onCreate and passed unchanged to every fragment
	 * this activity creates, drill-down levels included.
	 */
	private long mBudgetID;
	private int mBudgetHistoryIndex;
	private boolean mBudgetHistoryForecast;

	/**
	 * Refreshes the visible list when the update broadcast arrives. It is registered only between
	 * onResume and onPause, so it gets nothing while paused.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mFragmentTransactions.updateData();
		}
	};

	@Override
	protected void onResume() {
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
		int group_mode = DataBase.Preferences.getInt("BudgetTransactionsGroupMode", 1);
		// View modes: 0 comment, 1 categories, 2 family, 3 payee, 4 projects
		int view_mode = DataBase.Preferences.getInt("BudgetTransactionsViewMode", 1);
		// Missing extras fall back to 0, 0 and false.
		mBudgetID = getIntent().getLongExtra("com.sydeza.finance.budgetID", 0);
		mBudgetHistoryIndex = getIntent().getIntExtra("com.sydeza.finance.budgetHistoryIndex", 0);
		mBudgetHistoryForecast = getIntent().getBooleanExtra("com.sydeza.finance.budgetHistoryForecast", false);
		String title = getIntent().getStringExtra("com.sydeza.finance.budgetHistoryTitle");
		setContentView(R.layout.activity_budget_transactions);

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
		// Hides both "new" actions when the database is read-only, so no add calls reach the
		// fragment from the menu.
		mToolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());
		mToolbar.getMenu().findItem(R.id.action_new_split).setVisible(!DataBase.IsReadOnly());
		final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		mSearchView = (SearchView)mToolbar.getMenu().findItem(R.id.action_search).getActionView();
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// onQueryTextChange delegates to onQueryTextSubmit, so the list is filtered on every
		// keystroke as well as on submit.
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				return onQueryTextSubmit(newText);
			}

			public boolean onQueryTextSubmit(String query) {
				mFragmentTransactions.updateData(query);
				return true;
			}
		});

		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// The first level uses an empty query and 0 for the four category, family, payee and
			// project arguments that onDrillDown otherwise fills.
			mFragmentTransactions = FragmentTransactions.newBudgetInstance(title, group_mode, view_mode, "", mBudgetID, mBudgetHistoryIndex, mBudgetHistoryForecast, 0, 0, 0, 0);
			transaction.add(R.id.transactions_fragment, mFragmentTransactions);
			transaction.commit();
		} else {
			// The fragment manager returns the instance saved under this key in
			// onSaveInstanceState. The title comes from its "Title" argument rather than the
			// intent, so a drilled-down title survives recreation.
			mFragmentTransactions = (FragmentTransactions)getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentTransactions");
			mToolbar.setTitle(mFragmentTransactions.getArguments().getString("Title"));
		}
		// Only an item whose constant equals the stored value is checked. A stored value matching
		// none of them leaves every group item unchecked.
		if (group_mode == FragmentTransactions.GROUP_NONE) {
			mToolbar.getMenu().findItem(R.id.action_date).setChecked(true);
		}
		if (group_mode == FragmentTransactions.GROUP_CATEGORIES) {
			mToolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
		}
		if (group_mode == FragmentTransactions.GROUP_FAMILY) {
			mToolbar.getMenu().findItem(R.id.action_family).setChecked(true);
		}
		if (group_mode == FragmentTransactions.GROUP_PAYEE) {
			mToolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
		}
		if (group_mode == FragmentTransactions.GROUP_PROJECTS) {
			mToolbar.getMenu().findItem(R.id.action_projects).setChecked(true);
		}
		if (view_mode == 0) {
			mToolbar.getMenu().findItem(R.id.action_comment).setChecked(true);
		}
		if (view_mode == 1) {
			mToolbar.getMenu().findItem(R.id.action_view_categories).setChecked(true);
		}
		if (view_mode == 2) {
			mToolbar.getMenu().findItem(R.id.action_view_family).setChecked(true);
		}
		if (view_mode == 3) {
			mToolbar.getMenu().findItem(R.id.action_view_payee).setChecked(true);
		}
		if (view_mode == 4) {
			mToolbar.getMenu().findItem(R.id.action_view_projects).setChecked(true);
		}
		// The view-mode submenu applies only when grouping by date (GROUP_NONE). The date case below
		// shows it and the other group modes hide it.
		mToolbar.getMenu().findItem(R.id.action_view_mode).setVisible(group_mode == FragmentTransactions.GROUP_NONE);
		// Registered after the fragment is in place, because onBackStackChanged reads it from the
		// container.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreate when savedInstanceState is not null.
		getSupportFragmentManager().putFragment(outState, "mFragmentTransactions", mFragmentTransactions);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Data is cleared only at the TRIM_MEMORY_BACKGROUND level. Other levels leave it loaded.
		if (TRIM_MEMORY_BACKGROUND == level) {
			mFragmentTransactions.clearData();
		}
	}

	/**
	 * Each mode case checks the item, stores the mode integer in preferences, and applies it to
	 * the current fragment. Group cases also toggle the view-mode submenu, visible only for date
	 * grouping. Unhandled IDs return false so the event can be handled elsewhere.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_new: {
				mFragmentTransactions.addTransaction();
				return true;
			}
			case R.id.action_new_split: {
				mFragmentTransactions.addSplit();
				return true;
			}
			case R.id.action_date: {
				item.setChecked(true);
				// The stored integer is what onCreate and onDrillDown read back, so it must stay
				// in step with the group constant passed below.
				DataBase.Preferences.edit().putInt("BudgetTransactionsGroupMode", 0).apply();
				mFragmentTransactions.setGroupMode(FragmentTransactions.GROUP_NONE);
				mToolbar.getMenu().findItem(R.id.action_view_mode).setVisible(true);
				return true;
			}
			case R.id.action_categories: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsGroupMode", 1).apply();
				mFragmentTransactions.setGroupMode(FragmentTransactions.GROUP_CATEGORIES);
				mToolbar.getMenu().findItem(R.id.action_view_mode).setVisible(false);
				return true;
			}
			case R.id.action_family: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsGroupMode", 2).apply();
				mFragmentTransactions.setGroupMode(FragmentTransactions.GROUP_FAMILY);
				mToolbar.getMenu().findItem(R.id.action_view_mode).setVisible(false);
				return true;
			}
			case R.id.action_payee: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsGroupMode", 3).apply();
				mFragmentTransactions.setGroupMode(FragmentTransactions.GROUP_PAYEE);
				mToolbar.getMenu().findItem(R.id.action_view_mode).setVisible(false);
				return true;
			}
			case R.id.action_projects: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsGroupMode", 4).apply();
				mFragmentTransactions.setGroupMode(FragmentTransactions.GROUP_PROJECTS);
				mToolbar.getMenu().findItem(R.id.action_view_mode).setVisible(false);
				return true;
			}
			case R.id.action_comment: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsViewMode", 0).apply();
				// View-mode changes leave the submenu visibility alone, since that depends only on
				// the group mode.
				mFragmentTransactions.setViewMode(0);
				return true;
			}
			case R.id.action_view_categories: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsViewMode", 1).apply();
				mFragmentTransactions.setViewMode(1);
				return true;
			}
			case R.id.action_view_family: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsViewMode", 2).apply();
				mFragmentTransactions.setViewMode(2);
				return true;
			}
			case R.id.action_view_payee: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsViewMode", 3).apply();
				mFragmentTransactions.setViewMode(3);
				return true;
			}
			case R.id.action_view_projects: {
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetTransactionsViewMode", 4).apply();
				mFragmentTransactions.setViewMode(4);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result refreshes the list, whatever the request or result code.
		mFragmentTransactions.updateData();
	}

	/**
	 * Both callbacks are required by FragmentTransactionsListener and do nothing here.
	 */
	@Override
	public void onDataLoaded() {

	}

	@Override
	public void onDataUpdated() {

	}

	@Override
	public void onBackStackChanged() {
		// After Back pops a level, the container holds a different fragment, so the field, title
		// and query are re-read. The current search text is reapplied because the revealed
		// fragment may have been built with an older query.
		mFragmentTransactions = (FragmentTransactions)getSupportFragmentManager().findFragmentById(R.id.transactions_fragment);
		mToolbar.setTitle(mFragmentTransactions.getArguments().getString("Title"));
		mFragmentTransactions.updateData(mSearchView.getQuery().toString());
	}

	@Override
	public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {
		// Modes are read fresh from preferences so the new level uses the latest menu choices.
		int group_mode = DataBase.Preferences.getInt("BudgetTransactionsGroupMode", 1);
		int view_mode = DataBase.Preferences.getInt("BudgetTransactionsViewMode", 1);

		mToolbar.setTitle(title);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// The new level carries the current search text and the budget identity, plus the IDs of
		// the group that was tapped.
		mFragmentTransactions = FragmentTransactions.newBudgetInstance(title, group_mode, view_mode, mSearchView.getQuery().toString(), mBudgetID, mBudgetHistoryIndex, mBudgetHistoryForecast, categoryID, familyID, payeeID, projectID);
		transaction.replace(R.id.transactions_fragment, mFragmentTransactions);
		// Adding to the back stack lets Back return to the previous level, which fires
		// onBackStackChanged to restore the title and reference.
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
