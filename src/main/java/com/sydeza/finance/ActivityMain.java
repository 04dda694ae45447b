/*
 * Runs the main overview screen. It has a toolbar that picks how transactions are grouped and
 * whether hidden accounts count, a search box that filters the transaction list, a balance line
 * chart with starting, ending and difference amounts, and a button that adds transactions.
 * Balances are loaded on a background AsyncTask owned by a retained DataHolder fragment, so the
 * loaded list and a running load survive recreation; the holder calls displayData when it
 * finishes. Refreshes come from a local broadcast while resumed, from activity results, interval
 * changes and fragment callbacks. Each refresh reloads the transaction fragment and restarts the
 * holder's load.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.DayBalance;
import com.sydeza.finance.utils.DrawerActivity;
import com.sydeza.finance.utils.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ActivityMain extends DrawerActivity implements FragmentInterval.FragmentIntervalListener, FragmentTransactions.FragmentTransactionsListener, Toolbar.OnMenuItemClickListener
{
	private LineChart	mChart;
	private TextView	mStartingAmount;
	private TextView	mEndingAmount;
	private TextView	mDifferenceAmount;
	/**
	 * Retained UI-less fragment that holds the balance list and the hidden-accounts flag its
	 * loader reads.
	 */
	private DataHolder	mDataHolder;

	private FragmentInterval mFragmentInterval;
	private FragmentTransactions mFragmentTransactions;

	private Toolbar	Toolbar;

	@Override
	protected void onResume()
	{
		// Registered here and unregistered in onPause, so broadcasts sent while the activity is
		// paused are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar = findViewById(R.id.toolbar);
		Toolbar.inflateMenu(R.menu.activity_main);
		Toolbar.setOnMenuItemClickListener(this);
		Toolbar.setSubtitleTextColor( ContextCompat.getColor(this, R.color.textColorSecondaryInverse) );
		// Hidden for a read-only database, just like the floating button below.
		Toolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly() );

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) Toolbar.getMenu().findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				mFragmentTransactions.updateData(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Every change to the text refilters the list the same way a submit does.
				return onQueryTextSubmit( newText );
			}
		});

		mChart = findViewById(R.id.chart);
		mChart.getLegend().setEnabled(false);
		mChart.getDescription().setText("");
		mChart.setNoDataText("");
		mChart.setDrawGridBackground(false);
		mChart.getAxisLeft().setEnabled(false);
		mChart.getAxisRight().setEnabled(false);
		mChart.getXAxis().setEnabled(false);
		// Zero offsets, together with the hidden axes, legend and touch, make the chart a bare
		// line that fills its view.
		mChart.setViewPortOffsets(0, 0, 0, 0);
		mChart.setTouchEnabled(false);

		mStartingAmount = findViewById(R.id.starting_amount);
		mEndingAmount = findViewById(R.id.ending_amount);
		mDifferenceAmount = findViewById(R.id.difference_amount);

		Toolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());

		if ( savedInstanceState == null )
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Group mode and hidden flag come from the same preferences the menu writes. The
			// defaults are 1 and false.
			mFragmentTransactions = FragmentTransactions.newOverviewInstance( null, DataBase.Preferences.getInt("OverviewGroupMode", 1), "", DataBase.GetDefaultCurrencyID(), DataBase.Preferences.getBoolean("ShowHiddenAccounts", false));
			mFragmentInterval = new FragmentInterval();
			mDataHolder = new DataHolder();
			fragmentTransaction.add(mDataHolder, "DataHolder");
			fragmentTransaction.add(R.id.transactions_fragment, mFragmentTransactions);
			fragmentTransaction.add(R.id.interval_fragment, mFragmentInterval);
			fragmentTransaction.commit();
		}
		else
		{
			// The fragment manager has already restored the fragments. They are fetched by the
			// keys that onSaveInstanceState writes, so those keys must match.
			mFragmentInterval = (FragmentInterval) getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentInterval");
			mFragmentTransactions = (FragmentTransactions) getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentTransactions");
			mDataHolder = (DataHolder) getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
		}

		FloatingActionButton fab = findViewById(R.id.fab);
		if ( DataBase.IsReadOnly() )
		{
			fab.setEnabled( false );
			fab.hide();
		}
		else
		{
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mFragmentTransactions.addTransaction();
				}
			});

			fab.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// Returning true consumes the long press, so no ordinary click follows it.
					mFragmentTransactions.addSplit();
					return true;
				}
			});
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		setupDrawer();
		// Runs after onCreate, so mDataHolder is set in both of its branches. The flag is read
		// again from preferences on every creation.
		mDataHolder.mShowHiddenAccounts = DataBase.Preferences.getBoolean("ShowHiddenAccounts", false);
		Toolbar.getMenu().findItem(R.id.hidden_accounts).setChecked(mDataHolder.mShowHiddenAccounts);

		// Mapping used here and in onMenuItemClick: 0 comment, 1 categories, 2 family, 3 payee, 4
		// projects. Any other value checks no item.
		int viewMode = DataBase.Preferences.getInt("OverviewGroupMode", 1);

		if ( viewMode == 0 )
			Toolbar.getMenu().findItem(R.id.action_comment).setChecked(true);
		if ( viewMode == 1 )
			Toolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
		if ( viewMode == 2 )
			Toolbar.getMenu().findItem(R.id.action_family).setChecked(true);
		if ( viewMode == 3 )
			Toolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
		if ( viewMode == 4 )
			Toolbar.getMenu().findItem(R.id.action_projects).setChecked(true);

		// Draws the cached balances when a retained holder still has them. Otherwise it starts a
		// load that calls back here.
		displayData();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		getSupportFragmentManager().putFragment(savedInstanceState, "mFragmentTransactions", mFragmentTransactions);
		getSupportFragmentManager().putFragment(savedInstanceState, "DataHolder", mDataHolder);
		getSupportFragmentManager().putFragment(savedInstanceState, "mFragmentInterval", mFragmentInterval);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateData();
		}
	};

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		// Only at this level it drops the cached balances and the list's data. The next
		// displayData finds null and reloads.
		if (TRIM_MEMORY_BACKGROUND == level)
		{
			mDataHolder.mDaysBalance = null;
			mFragmentTransactions.clearData();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.action_comment:
				menuItem.setChecked(true);
				DataBase.Preferences.edit().putInt("OverviewGroupMode", 0).apply();
				mFragmentTransactions.setViewMode(0);
				return true;
			case R.id.action_categories:
				menuItem.setChecked(true);
				DataBase.Preferences.edit().putInt("OverviewGroupMode", 1).apply();
				mFragmentTransactions.setViewMode(1);
				return true;
			case R.id.action_family:
				menuItem.setChecked(true);
				DataBase.Preferences.edit().putInt("OverviewGroupMode", 2).apply();
				mFragmentTransactions.setViewMode(2);
				return true;
			case R.id.action_payee:
				menuItem.setChecked(true);
				DataBase.Preferences.edit().putInt("OverviewGroupMode", 3).apply();
				mFragmentTransactions.setViewMode(3);
				return true;
			case R.id.action_projects:
				menuItem.setChecked(true);
				DataBase.Preferences.edit().putInt("OverviewGroupMode", 4).apply();
				mFragmentTransactions.setViewMode(4);
				return true;
			case R.id.hidden_accounts:
				// The flag changes which accounts make up the balance, so it is saved, passed to
				// the list and both data sets are reloaded.
				mDataHolder.mShowHiddenAccounts = !mDataHolder.mShowHiddenAccounts;
				menuItem.setChecked(mDataHolder.mShowHiddenAccounts);
				DataBase.Preferences.edit().putBoolean("ShowHiddenAccounts", mDataHolder.mShowHiddenAccounts).apply();
				mFragmentTransactions.setShowHiddenAccounts(mDataHolder.mShowHiddenAccounts);
				updateData();
				return true;
			case R.id.action_new:
				mFragmentTransactions.addTransaction();
				return true;
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data)
	{
		super.onActivityResult(requestCode, resultCode, Data);
		// Reloads after any returned activity, whatever the request or result code.
		updateData();
	}

	@Override
	public void updateData()
	{
		// The holder's reload is asynchronous; its result arrives later through displayData.
		mFragmentTransactions.updateData();
		mDataHolder.updateData();
		super.updateData();
	}

	public void displayData()
	{
		if (mDataHolder.mDaysBalance != null)
		{
			mChart.clear();

			List<Entry> entries = new ArrayList<>();
			// Keeps only the days where the balance changed, plus the first and last day, using
			// the day index as x. For five days with a change only on day 2, the points are x = 0,
			// 2 and 4.
			for (int i = 0; i < mDataHolder.mDaysBalance.size(); i++)
				if (mDataHolder.mDaysBalance.get(i).BalanceChange || i == 0 || i == (mDataHolder.mDaysBalance.size() - 1))
					entries.add(new Entry(i, Double.valueOf(mDataHolder.mDaysBalance.get(i).Balance).floatValue()));

			LineDataSet lineDataSet = new LineDataSet(entries, getResources().getString(R.string.loc_23012));
			lineDataSet.setColor(ContextCompat.getColor(this, R.color.colorAccent));
			lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
			lineDataSet.setLineWidth(2);
			// Circles are left out once there are 64 or more points.
			lineDataSet.setDrawCircles(entries.size() < 64);
			lineDataSet.setCircleRadius(3);
			lineDataSet.setCircleColor(ContextCompat.getColor(this, R.color.colorAccent));
			lineDataSet.setDrawValues(false);

			LineData lineData = new LineData();
			lineData.addDataSet(lineDataSet);

			// With an empty list the chart gets an empty data set and the three amounts keep their
			// previous text.
			if (!mDataHolder.mDaysBalance.isEmpty())
			{
				double StartingAmount = mDataHolder.mDaysBalance.get(0).Balance;
				double EndingAmount = mDataHolder.mDaysBalance.get(mDataHolder.mDaysBalance.size() - 1).Balance;
				double DifferenceAmount = EndingAmount - StartingAmount;

				mStartingAmount.setText(DataBase.FormatCurrency(StartingAmount, DataBase.GetDefaultCurrencyID(), true));
				mEndingAmount.setText(DataBase.FormatCurrency(EndingAmount, DataBase.GetDefaultCurrencyID(), true));
				// The 1E-13 tolerance stops rounding noise from counting as a change. With start
				// 100 and end 150 the result is "+" and 50 in green; with end 90 it is -10 in red.
				// A zero difference shows green without a plus sign.
				mDifferenceAmount.setText((DifferenceAmount > 1E-13 ? "+" : "") + DataBase.FormatCurrency(DifferenceAmount, DataBase.GetDefaultCurrencyID(), true));
				mDifferenceAmount.setTextColor(ContextCompat.getColor(this, (DifferenceAmount > -1E-13) ? R.color.colorGreenLight : R.color.colorRedLight));
			}

			mChart.setData(lineData);
			mChart.invalidate();
		}
		else
			mDataHolder.updateData();
	}

	@Override
	public void onIntervalChanged()
	{
		// The list's data for the old interval is dropped before the reload.
		mFragmentTransactions.clearData();
		mFragmentTransactions.updateData();
		mDataHolder.updateData();
	}

	@Override
	public void onDataUpdated()
	{
		// The list reported its own update, so only the balances and the drawer are refreshed.
		mDataHolder.updateData();
		super.updateData();
	}

	/**
	 * No action needed when the list finishes loading.
	 */
	@Override
	public void onDataLoaded()
	{
	}

	/**
	 * Drill-down is ignored on this screen.
	 */
	@Override
	public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID)
	{
	}

	public static class DataHolder extends Fragment
	{
		/**
		 * Kept in step with the menu and read by the background task.
		 */
		private boolean			mShowHiddenAccounts;
		/**
		 * Written on the background thread and read by displayData on the main thread. Null means
		 * not loaded yet or dropped in onTrimMemory.
		 */
		public List<DayBalance>	mDaysBalance;

		private LoadDataTask	mLoadDataTask;
		private ActivityMain	mLinkedActivity;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Keeps this instance, with its data and running task, across activity recreation.
			setRetainInstance(true);
		}

		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);

			mLinkedActivity = (ActivityMain) context;

			// A load that finished while detached left its balances here. They are shown once the
			// activity holds its chart and holder (inside its super.onCreate it does not yet, and its
			// own displayData in onPostCreate shows them), and the finished task is released.
			if ((mLoadDataTask != null) && (mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED))
			{
				if (!mLoadDataTask.isCancelled() && mLinkedActivity.mDataHolder != null)
					mLinkedActivity.displayData();
				mLoadDataTask = null;
			}
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
			mLinkedActivity = null;
		}

		public void updateData()
		{
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
			// load calls displayData.
			if (mLoadDataTask != null) mLoadDataTask.cancel(true);
			mLoadDataTask = new LoadDataTask();
			mLoadDataTask.execute();
		}

		class LoadDataTask extends AsyncTask<Void, Void, Void>
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				// Collects the IDs of all accounts, including hidden ones when the flag is set.
				Account[] accounts = DataBase.GetAccounts(mShowHiddenAccounts, false);
				long[] accountIds = new long[accounts.length];
				for (int i = 0; i < accounts.length; i++)
					accountIds[i] = accounts[i].ID();
				// The range starts 24*60*60*1000 = 86,400,000 ms before IntervalBegin, one day
				// earlier, and runs to IntervalEnd, in the default currency.
				mDaysBalance = Arrays.asList(DataBase.GetDaysBalance(accountIds, DataBase.GetDefaultCurrencyID(), new Date(DataBase.IntervalBegin().getTime() - (24 * 60 * 60 * 1000)), DataBase.IntervalEnd(), true, true, true));
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				// While detached, mLoadDataTask is kept so the next activity's onAttach finds it
				// FINISHED and shows the result.
				if (mLinkedActivity != null)
				{
					mLoadDataTask = null;
					if (!isCancelled()) mLinkedActivity.displayData();
				}
			}
		}
	}
}
