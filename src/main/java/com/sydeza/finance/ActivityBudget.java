/*
 * Shows budgets in a tabbed pager with one FragmentBudget page per period type. Filter ids and a
 * time shift come from the launching intent and are passed into each page the adapter creates.
 * Toolbar menu actions and the floating button go to whichever fragment backs the visible page.
 * Preferences hold the group mode, the show-all flag and the selected page, so they survive
 * restarts. Drilling down opens another instance of this activity for result, and both that result
 * and a local update broadcast refresh the visible page.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.DrawerActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivityBudget extends DrawerActivity implements Toolbar.OnMenuItemClickListener,
															  FragmentBudget.FragmentBudgetListener
{
	Toolbar mToolbar;
	private ViewPager mViewPager;
	/**
	 * Filter ids from the intent; zero means no filter, and the all-zero case is treated as the
	 * top-level screen when the title is chosen.
	 */
	private long mCategoryID;
	private long mPayeeID;
	private long mFamilyID;
	private long mProjectID;
	/**
	 * Period offset handed to newly created pages; it is reset to zero whenever the user switches
	 * tabs.
	 */
	private int mTimeShift;
	private boolean mShowAll;

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause means update broadcasts refresh the list
		// only while the activity is in the foreground; both calls must use the same receiver
		// instance.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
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
		setContentView(R.layout.activity_budget);

		// Missing extras read as 0, so a plain launch without extras becomes the unfiltered
		// top-level budget view.
		mCategoryID = getIntent().getLongExtra("com.sydeza.finance.categoryID", 0);
		mFamilyID = getIntent().getLongExtra("com.sydeza.finance.familyID", 0);
		mPayeeID = getIntent().getLongExtra("com.sydeza.finance.payeeID", 0);
		mProjectID = getIntent().getLongExtra("com.sydeza.finance.projectID", 0);
		mTimeShift = getIntent().getIntExtra("com.sydeza.finance.timeShift", 0);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.activity_budget);
        toolbar.setOnMenuItemClickListener(this);
		mToolbar = toolbar;

        final Menu menu = toolbar.getMenu();
        // The add action is hidden in read-only mode, matching the hidden floating button below.
        menu.findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());

		mViewPager = findViewById(R.id.viewpager);
		PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
		// Tab order differs from the Budget.BI_* type codes: BI_FORTNIGHT sits at position 3, so
		// pages 0..6 hold types 0, 1, 2, 8, 3, 4, 5. Saved page indexes and getItem go by position, not type.
		adapter.addFragment(Budget.BI_CUSTOM, getResources().getString(R.string.loc_2030));
		adapter.addFragment(Budget.BI_DAY, getResources().getString(R.string.loc_21012));
		adapter.addFragment(Budget.BI_WEEK, getResources().getString(R.string.loc_21011));
		adapter.addFragment(Budget.BI_FORTNIGHT, getResources().getString(R.string.loc_26010));
		adapter.addFragment(Budget.BI_MONTH, getResources().getString(R.string.loc_21013));
		adapter.addFragment(Budget.BI_QUARTER, getResources().getString(R.string.loc_21014));
		adapter.addFragment(Budget.BI_YEAR, getResources().getString(R.string.loc_21015));
		mViewPager.setAdapter(adapter);
		TabLayout tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);

		FloatingActionButton fab = findViewById(R.id.fab);
		if (DataBase.IsReadOnly()) {
			fab.setEnabled(false);
			fab.hide();
		} else {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// instantiateItem returns the fragment the adapter already holds for that
					// position and only calls getItem when none exists, so this reaches the
					// visible page rather than a fresh copy.
					FragmentBudget frag = (FragmentBudget) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
					if (frag != null) frag.addBudget();
				}
			});
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setupDrawer();
		mShowAll = DataBase.Preferences.getBoolean("BudgetShowAll", false);
        final Menu menu = mToolbar.getMenu();
		menu.findItem(R.id.action_show_all).setChecked(mShowAll);
		// Only values 0 to 4 check a menu item; any other stored value leaves the group items all
		// unchecked.
		int groupMode = DataBase.Preferences.getInt("BudgetGroupMode", 0);
		if (groupMode == 0) menu.findItem(R.id.action_none).setChecked(true);
		if (groupMode == 1) menu.findItem(R.id.action_categories).setChecked(true);
		if (groupMode == 2) menu.findItem(R.id.action_family).setChecked(true);
		if (groupMode == 3) menu.findItem(R.id.action_payee).setChecked(true);
		if (groupMode == 4) menu.findItem(R.id.action_projects).setChecked(true);

		if (mCategoryID == 0 && mFamilyID == 0 && mPayeeID == 0 && mProjectID == 0) {
			mToolbar.setTitle(R.string.loc_1081);
		} else {
			// A nonzero filter id marks a drill-down instance, which gets the caller's title and a
			// back arrow instead of the default title.
			isBackButtonHidesActivity = false;
			mToolbar.setTitle(getIntent().getStringExtra("com.sydeza.finance.budgetTitle"));
			mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		// The stored value is a page position. The default 4 opens the fifth tab, which is
		// fragment type Budget.BI_MONTH.
		mViewPager.setCurrentItem(DataBase.Preferences.getInt("BudgetCurrentIndex", 4));
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Clearing the extra as well as the field keeps a recreated activity, which
				// rereads the intent in onCreate, from restoring the old offset.
				mTimeShift = 0;
				getIntent().putExtra("com.sydeza.finance.timeShift", 0);

				// Saves the page position, not the Budget type code; for example, leaving the
				// Fortnight tab stores 3.
				DataBase.Preferences.edit().putInt("BudgetCurrentIndex", mViewPager.getCurrentItem()).apply();
				FragmentBudget frag = (FragmentBudget) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
				if (frag != null) frag.updateData();
			}
		});
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The current fragment is looked up before the switch, so this happens even for items that
		// end up not using it.
		FragmentBudget frag = (FragmentBudget) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
		switch (item.getItemId()) {
			case R.id.action_none:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 0).apply();
				if (frag != null) frag.setGroupMode(0);
				return true;

			case R.id.action_categories:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 1).apply();
				if (frag != null) frag.setGroupMode(1);
				return true;

			case R.id.action_family:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 2).apply();
				if (frag != null) frag.setGroupMode(2);
				return true;

			case R.id.action_payee:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 3).apply();
				if (frag != null) frag.setGroupMode(3);
				return true;

			case R.id.action_projects:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("BudgetGroupMode", 4).apply();
				if (frag != null) frag.setGroupMode(4);
				return true;

			case R.id.action_show_all:
				// Toggles, mirrors the state on the checkbox, persists it, then asks the current
				// page to reload.
				mShowAll = !mShowAll;
				item.setChecked(mShowAll);
				DataBase.Preferences.edit().putBoolean("BudgetShowAll", mShowAll).apply();
				if (frag != null) frag.updateData();
				return true;

			case R.id.action_new:
				if (frag != null) frag.addBudget();
				return true;
		}

		return false;
	}

	@Override
	public void updateData() {
		// Refreshes the visible page before letting the drawer base class run its own update.
		FragmentBudget frag = (FragmentBudget) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
		if (frag != null) frag.updateData();

		super.updateData();
	}

	/**
	 * Two parallel lists indexed by page position: the Budget type code and the tab title for each
	 * page.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {
		private final List<Integer> mFragments = new ArrayList<>();
		private final List<String> mFragmentTitles = new ArrayList<>();

		PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		void addFragment(int fragment, String title) {
			mFragments.add(fragment);
			mFragmentTitles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			// Group mode is read from preferences at creation time, so a page rebuilt by the state
			// adapter picks up the latest choice. It also gets the current time shift, which is
			// zero after any tab change.
			return FragmentBudget.newInstance(mFragments.get(position), DataBase.Preferences.getInt("BudgetGroupMode", 0),
					mCategoryID, mFamilyID, mPayeeID, mProjectID, mTimeShift);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitles.get(position);
		}
	}

	/**
	 * Any result refreshes, whatever the request code, result code or data, since a drilled-down
	 * screen may have changed budgets.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		updateData();
	}

	@Override
	public void onDrillDown(String title, long categoryid, long familyid, long payeeid, long projectid, int timeshift) {
		// Opens a narrower copy of this screen; a nonzero id among these extras makes it show the
		// given title and the back arrow.
		Intent intent = new Intent(this, ActivityBudget.class);
		intent.putExtra("com.sydeza.finance.budgetTitle", title);
		intent.putExtra("com.sydeza.finance.categoryID", categoryid);
		intent.putExtra("com.sydeza.finance.familyID", familyid);
		intent.putExtra("com.sydeza.finance.payeeID", payeeid);
		intent.putExtra("com.sydeza.finance.projectID", projectid);
		intent.putExtra("com.sydeza.finance.timeShift", timeshift);
		// Started for result so that returning from the child triggers onActivityResult and
		// reloads this level.
		startActivityForResult(intent, 0);
	}

	/**
	 * The broadcast's contents are ignored; any update message simply reloads the current page.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateData();
		}
	};
}
