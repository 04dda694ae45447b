/*
 * Lists the stored currencies in two groups, enabled and disabled, filtered by a search text. It
 * lets the user either pick one, returning its ID to the caller, or manage them: add, edit,
 * enable, disable, delete with undo, set the default and set exchange rates. Loading runs in the
 * retained DataHolder fragment, whose LoadDataTask reads the currencies from DataBase on a worker
 * thread and splits them into Section lists. displayData hands those lists to
 * CurrenciesArrayAdapter, which flattens them into header rows followed by currency rows. A reload
 * goes through updateData after a local update broadcast, a return from any started activity other
 * than the calculator, or a change of the search text.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.BaseActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ActivityCurrencies extends BaseActivity
		implements Toolbar.OnMenuItemClickListener, SydezaSync.UpdateQuotesListener {
	/**
	 * Retained fragment holding the loaded sections. onCreate creates it on a first launch and
	 * restores it from the saved state otherwise; displayData, updateData and onTrimMemory all
	 * dereference it.
	 */
	private DataHolder mDataHolder;

	private RecyclerView mRecyclerView;
	private View		 mLoadingView;

	/**
	 * Request code for the calculator opened by a row's rate button. onActivityResult treats every
	 * other request code as needing a reload.
	 */
	static final int CALCULATOR_DIALOG = 1;
	static final int BUY_PREMIUM_DIALOG = 2;

	/**
	 * Read from the intent extra with a default of true. When set, tapping a row returns its ID
	 * and finishes, and the add button, rate button and amount are hidden.
	 */
	private boolean	mChoosingMode;
	/**
	 * Current search text. It is "" on a first launch and restored from the saved state after
	 * recreation.
	 */
	private String	mFilter;

	/**
	 * Reloads the list whenever the update-data action is broadcast locally. It is registered only
	 * between onResume and onPause.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateData();
		}
	};

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause gives each registration exactly one
		// matching removal.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	/**
	 * Headless fragment kept across configuration changes by setRetainInstance, so the loaded
	 * sections and a running reload survive activity recreation (a first load, with nothing to
	 * show yet, starts again). Results reach the screen only through mLinkedActivity, which is
	 * null while detached.
	 */
	public static class DataHolder extends Fragment {
		private LoadDataTask	 	  mLoadDataTask;
		private ActivityCurrencies	  mLinkedActivity;

		public ArrayList<Section>	  mData;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setRetainInstance(true);
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			mLinkedActivity = (ActivityCurrencies)context;

			// A load that finished while no activity was attached could not display its result,
			// and onPostExecute left the task in place. It is shown here once the activity holds
			// its views (inside its super.onCreate it does not yet, and its own displayData in
			// onCreate shows the data), and the task is dropped.
			if(mLoadDataTask != null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
				if(!mLoadDataTask.isCancelled() && mLinkedActivity.mDataHolder != null)
					mLinkedActivity.displayData();
				mLoadDataTask = null;
			}
		}

		@Override
		public void onDetach() {
			super.onDetach();
			mLinkedActivity = null;
		}

		/**
		 * Cancelling the previous task stops its loop at the next isCancelled check, and AsyncTask
		 * then calls onCancelled instead of onPostExecute. Only the newest load therefore sets
		 * mData.
		 */
		public void updateData(String Pattern) {
			if(mLoadDataTask != null)
				mLoadDataTask.cancel(true);

			mLoadDataTask = new LoadDataTask();
			mLoadDataTask.execute(Pattern);
		}

		/**
		 * Starts the delete in the background, then offers an undo on a long snackbar. Undo calls
		 * DataBase.Undo and reloads only if an activity is still attached.
		 */
		public void DeleteEntry(long CurrencyID, View AnchorView) {
			new DeleteEntryTask().execute(CurrencyID);

			Snackbar.make(AnchorView, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG)
					.setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							DataBase.Undo();
							if (mLinkedActivity != null)
								mLinkedActivity.updateData();
						}
					}).show();
		}

		/**
		 * Saves the given currency in the background. Callers update the adapter themselves
		 * without waiting for the save.
		 */
		public void EditCurrency(Currency currency) {
			new EditCurrencyTask(currency).execute();
		}

		class LoadDataTask extends AsyncTask<String, Void, Void> {
			// Built on the worker thread and handed to mData in onPostExecute, so the screen never
			// reads sections still being filled and onTrimMemory may drop mData meanwhile.
			private ArrayList<Section> mSections;

			@Override
			protected Void doInBackground(String... params) {
				// Both the pattern and each name and code are upper-cased, so matching ignores
				// case. For example, "eu " becomes "EU" and matches the code "EUR". An empty
				// pattern keeps every currency.
				String 	   Pattern = "";
				Section    ActiveSection;
				Section    InactiveSection;
			Currency[] 	   Currencies;

				// With no argument the pattern stays empty, so nothing is filtered out.
				if(params.length == 1)
					Pattern = params[0].toUpperCase().trim();

				mSections = new ArrayList<Section>();

				// The active section is always added first (index 0) and the inactive one second
				// (index 1). The enable and disable menu actions rely on these indices. Both
				// sections are added even when empty, so both headers always appear.
				ActiveSection = new Section(true);
				InactiveSection = new Section(false);

				mSections.add(ActiveSection);
				mSections.add(InactiveSection);

				Currencies = DataBase.GetCurrencies(true);

				for(Currency currency : Currencies) {
					// A cancelled load stops early. Its partial lists are never shown, because
					// onPostExecute is not called for it.
					if(isCancelled())
						break;

					if(Pattern.isEmpty() ||
							currency.Name.toUpperCase().contains(Pattern) ||
							currency.Code.toUpperCase().contains(Pattern)) {
						// The Enabled flag alone decides which section a matching currency joins.
						if(currency.Enabled)
							ActiveSection.Currencies.add(currency);
						else
							InactiveSection.Currencies.add(currency);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void Result) {
				mData = mSections;
				// When detached, mLoadDataTask is kept on purpose so that onAttach can find the
				// finished task; the next activity displays its data.
				if(mLinkedActivity != null) {
					mLoadDataTask = null;
					if(!isCancelled()) {
						mLinkedActivity.displayData();
					}
				}
			}
		}

		/**
		 * Records an undo point of the delete kind before deleting, so DataBase.Undo restores this
		 * deletion. Once the delete is done, the auto-sync upload runs on the main thread. The
		 * class is static, so it holds no reference to the fragment.
		 */
		static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {
			@Override
			protected Void doInBackground(Long... Params) {
				DataBase.InitUndo(DataBase.UNDO_DELETE);
				DataBase.DeleteCurrency(Params[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void Result) {
				SydezaFinanceApplication.UploadAutoSyncData();
			}
		}

		/**
		 * Same pattern as the delete task, with an edit undo point. mCurrency is the very object
		 * the adapter displays, already changed by the caller.
		 */
		static class EditCurrencyTask extends AsyncTask<Void, Void, Void> {
		Currency	mCurrency;

			EditCurrencyTask(Currency currency) {
				mCurrency = currency;
			}

			@Override
			protected Void doInBackground(Void... Params) {
				DataBase.InitUndo(DataBase.UNDO_EDIT);
				DataBase.EditCurrency(mCurrency);
				return null;
			}

			@Override
			protected void onPostExecute(Void Result) {
				SydezaFinanceApplication.UploadAutoSyncData();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_currencies);

		// An intent without this extra opens the screen in picking mode.
		mChoosingMode = getIntent().getBooleanExtra("com.sydeza.finance.noEditing", true);

		Toolbar myToolbar = findViewById(R.id.toolbar);
		myToolbar.setTitle(R.string.loc_1003);
		myToolbar.inflateMenu(R.menu.activity_currencies);
		myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		myToolbar.setOnMenuItemClickListener(this);
		// In a read-only database, the add and update-rates actions are hidden.
		myToolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());
		myToolbar.getMenu().findItem(R.id.update_ex_rates).setVisible(!DataBase.IsReadOnly());

		mLoadingView = findViewById(android.R.id.progress);

		mRecyclerView = findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts with no sections; displayData below fills it or starts a load.
		mRecyclerView.setAdapter(new CurrenciesArrayAdapter());

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) myToolbar.getMenu().findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Every keystroke goes through onQueryTextSubmit. A reload happens only when the text
		// differs ignoring case, so changing "usd" to "USD" keeps the current list.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return onQueryTextSubmit(newText);
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// mFilter is assigned further down in onCreate, before any text event can arrive.
				if (!mFilter.equalsIgnoreCase(query)) {
					mFilter = query;
					updateData();
				}
				return true;
			}
		});

		// On a first launch the fragment is created and added under the tag "DataHolder". On
		// recreation it is fetched from the saved state under the key written in
		// onSaveInstanceState.
		if(savedInstanceState == null) {
			mFilter = "";

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			mDataHolder = new DataHolder();
			fragmentTransaction.add(mDataHolder, "DataHolder");

			fragmentTransaction.commit();
		}
		else {
			mFilter = savedInstanceState.getString("mFilter");
			mDataHolder = (DataHolder)getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
		}

		// On a first launch mData is still null, so this call starts the first load.
		displayData();

		FloatingActionButton fab = findViewById(R.id.fab);
		// The add button is hidden in picking mode, and also disabled and hidden for a read-only
		// database.
		fab.setVisibility(mChoosingMode ? View.GONE : View.VISIBLE);

		if(DataBase.IsReadOnly()) {
			fab.setEnabled(false);
			fab.hide();
		}
		else {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				Intent intent = new Intent(ActivityCurrencies.this, ActivityEditCurrency.class);

					// Request code 0, so returning from the editor reloads the list.
					startActivityForResult(intent, 0);
				}
			});
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the filter and a reference to the retained fragment, which onCreate reads back by
		// the same keys.
		outState.putString("mFilter", mFilter);

		getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// Only at exactly TRIM_MEMORY_BACKGROUND are the loaded sections dropped. The adapter
		// keeps its own reference, so the visible rows stay. The next displayData, for example
		// after recreation, finds mData null and reloads.
		if(TRIM_MEMORY_BACKGROUND == level) {
			mDataHolder.mData = null;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// With an active subscription, "update rates" starts a quote download thread that reports
		// back through onQuotesUpdated. Otherwise it opens the premium screen with request code 0,
		// which reloads on return.
		int id = item.getItemId();

		if (id == R.id.action_new) {
			Intent intent = new Intent(this, ActivityEditCurrency.class);

			startActivityForResult(intent, 0);
			return true;
		}

		if(id == R.id.update_ex_rates) {
			if(SydezaFinanceApplication.storeManager.isSubscriptionActive()) {
				(new SydezaSync.DownloadQuotesThread(this, false)).start();
			}
			else {
				Intent intent = new Intent(this, ActivityPremiumVersion.class);

				startActivityForResult(intent, 0);
			}
			return true;
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A confirmed calculator result stores the amount as the rate of that currency against the
		// default currency. Missing extras fall back to 1.0 and ID 0. Only a redraw is needed,
		// because the sections do not change.
		if (requestCode == CALCULATOR_DIALOG) {
			if (resultCode == RESULT_OK) {
			double Amount = data.getDoubleExtra("com.sydeza.finance.Amount", 1.0);
			long CurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", 0L);

				DataBase.SetExRate(CurrencyID, DataBase.GetDefaultCurrencyID(), Amount, false);

				mRecyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		else {
			// Any other request code reloads, whatever the result code was.
			updateData();
		}
	}

	/**
	 * Shows the loading view before starting the load; displayData fades it out once the result
	 * arrives.
	 */
	public void updateData() {
		mLoadingView.setVisibility(View.VISIBLE);

		mDataHolder.updateData(mFilter);
	}

	/**
	 * Shows mData when loaded and otherwise starts a load. That load's onPostExecute calls back
	 * here with a non-null list, so the two calls do not loop.
	 */
	public void displayData() {
	Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLoadingView.setVisibility(View.GONE);
			}
		});

		// Fades only when the loading view is showing and there is data to show. The listener
		// hides it at the end of the animation.
		if(mLoadingView.getVisibility() == View.VISIBLE && mDataHolder.mData != null)
			mLoadingView.startAnimation(fadeOut);

		if(mDataHolder.mData != null) {
			((CurrenciesArrayAdapter) mRecyclerView.getAdapter()).setData(mDataHolder.mData);
		}
		else {
			updateData();
		}
	}

	/**
	 * Redraws all rows so the new rates show. A null error means success and gets a short
	 * snackbar; otherwise the error text is shown on a long one.
	 */
	@Override
	public void onQuotesUpdated(String error) {
		mRecyclerView.getAdapter().notifyDataSetChanged();

		if(error == null) {
			Snackbar.make(mRecyclerView,
					getResources().getString(R.string.loc_1228),
					Snackbar.LENGTH_SHORT)
					.show();
		}
		else {
			Snackbar.make(mRecyclerView,
					error,
					Snackbar.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * In picking mode, returns the ID under the currencyID extra with RESULT_OK and finishes.
	 * Otherwise it opens the editor for that ID, and the list reloads on return.
	 */
	public void onCurrencySelected(long CurrencyID) {
	Intent	intent;

		if(mChoosingMode) {
			intent = new Intent();

			intent.putExtra("com.sydeza.finance.currencyID", CurrencyID);
			setResult(RESULT_OK, intent);

			finish();
		}
		else {
			intent = new Intent(this, ActivityEditCurrency.class);

			intent.putExtra("com.sydeza.finance.currencyID", CurrencyID);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * One group of the list. Active chooses the header text, and Currencies holds the rows shown
	 * under it.
	 */
	private static class Section {
		boolean			Active;
		ArrayList<Currency> Currencies;

		Section(boolean _Active) {
			Active = _Active;
			Currencies = new ArrayList<>();
		}
	};

	/**
	 * Flattens sections into rows as a header followed by its currencies. For example, 2 active
	 * and 3 inactive currencies give 7 rows: 0 header, 1-2 active, 3 header, 4-6 inactive.
	 */
	private class CurrenciesArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {
		public ArrayList<Section> mValues;

		CurrenciesArrayAdapter() {
			mValues = new ArrayList<>();
		}

		public void setData(ArrayList<Section> Data) {
			mValues = Data;
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			for(Section section : mValues) {
				if(position <= 0)
					return 0;
				position--;
				if(position < section.Currencies.size())
					return 1;
				position -= section.Currencies.size();
			}

			return 0;
		}

		@Override
		public BaseViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		BaseViewHolder holder;

			if(viewType == 0) {
				holder = new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_basic_group, parent, false));
			}
			else {
				holder = new CurrencyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_currency, parent, false));
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			for(int i = 0; i < mValues.size(); ++i) {
				Section section = mValues.get(i);

				if(position <= 0) {
					holder.bindSection(section);
					return;
				}
				position--;
				if(position < section.Currencies.size()) {
					holder.bindCurrency(section.Currencies.get(position));
					return;
				}
				position -= section.Currencies.size();
			}
		}

		@Override
		public int getItemCount() {
		int ItemCount = 0;

			for(Section section : mValues) {
				ItemCount++;
				ItemCount += section.Currencies.size();
			}

			return ItemCount;
		}
	}

	/**
	 * Both row layouts share the name view id. The bind methods are empty defaults that each
	 * subclass overrides for its own row kind.
	 */
	private class BaseViewHolder extends RecyclerView.ViewHolder {
		protected TextView  mNameText;

		BaseViewHolder(View Row) {
			super(Row);

			mNameText = Row.findViewById(R.id.name);
		}

		public void bindCurrency(Currency currency) {

		}

		public void bindSection(Section section) {

		}
	}

	private class SectionViewHolder extends BaseViewHolder {
		SectionViewHolder(View Row) {
			super(Row);
		}

		@Override
		public void bindSection(Section section) {
			mNameText.setText(getResources().getString(section.Active ? R.string.loc_17025 : R.string.loc_18024));
		}
	}

	/**
	 * mCurrency is set in bindCurrency, and the click, rate button and context-menu handlers all
	 * act on it. A tap before any bind is ignored by the null check in onClick.
	 */
	private class CurrencyViewHolder extends BaseViewHolder
			implements View.OnClickListener,
						View.OnCreateContextMenuListener,
						MenuItem.OnMenuItemClickListener {
		private Currency	mCurrency;

		private TextView  	mCodeText;
		private TextView  	mAmountText;
		private ImageView 	mStatusIcon;
		private View	  	mSeparator;
		private View	  	mActionsLayout;
		private ImageButton	mExrateButton;

		CurrencyViewHolder(View Row) {
			super(Row);

			mActionsLayout = Row.findViewById(R.id.actions_layout);

			mStatusIcon = Row.findViewById(R.id.status_icon);

			mExrateButton = Row.findViewById(R.id.button_ex_rates);

			mCodeText = Row.findViewById(R.id.code);

			mAmountText = Row.findViewById(R.id.amount);

			mSeparator = Row.findViewById(R.id.separator);

			Row.findViewById(R.id.clickable).setOnClickListener(this);
			Row.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);

			// Whether the rate button is enabled is fixed once, at holder creation, from the
			// read-only state.
			mExrateButton.setEnabled(!DataBase.IsReadOnly());
			mExrateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				Intent SetExRateIntent;

					SetExRateIntent = new Intent(ActivityCurrencies.this, ActivityCalculator.class);

					// The current rate against the default currency becomes the calculator's
					// starting amount. The result returns to onActivityResult under
					// CALCULATOR_DIALOG.
					SetExRateIntent.putExtra("com.sydeza.finance.Amount", DataBase.GetExRate(mCurrency.ID(), DataBase.GetDefaultCurrencyID()));
					SetExRateIntent.putExtra("com.sydeza.finance.currencyID", mCurrency.ID());

					startActivityForResult(SetExRateIntent, CALCULATOR_DIALOG);
				}
			});
		}

		@Override
		public void bindCurrency(Currency currency) {
			mCurrency = currency;

			mNameText.setText(mCurrency.Name);

			// && binds tighter than ||, so the actions show for an enabled currency on a writable
			// database outside picking mode, or for the default currency in any case. The
			// separator is shown exactly when the actions are hidden.
			mActionsLayout.setVisibility(!DataBase.IsReadOnly() && !mChoosingMode && currency.Enabled ||
						currency.ID() == DataBase.GetDefaultCurrencyID() ?
							View.VISIBLE : View.GONE);
			mSeparator.setVisibility(mActionsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

			mStatusIcon.setVisibility(currency.ID() == DataBase.GetDefaultCurrencyID() ? View.VISIBLE : View.GONE);

			// The default currency has no rate button or amount, since its rate would be against
			// itself. The amount is formatted in the default currency.
			mExrateButton.setVisibility(currency.ID() != DataBase.GetDefaultCurrencyID() && !mChoosingMode ? View.VISIBLE : View.GONE);

			mAmountText.setVisibility(!mChoosingMode && currency.Enabled && currency.ID() != DataBase.GetDefaultCurrencyID() ? View.VISIBLE : View.GONE);

			mAmountText.setText(DataBase.FormatCurrency(DataBase.GetExRate(currency.ID(), DataBase.GetDefaultCurrencyID()), DataBase.GetDefaultCurrencyID(), true));

			// The code is shown only on rows of disabled currencies.
			mCodeText.setVisibility(!currency.Enabled ? View.VISIBLE : View.GONE);

			mCodeText.setText(currency.Code);
		}

		@Override
		public void onClick(View view) {
			if(mCurrency != null)
				onCurrencySelected(mCurrency.ID());
		}

		@Override
		public void onCreateContextMenu(ContextMenu aMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The menu is built only for a writable database. Set default is left out for the
			// current default, enable and disable swap by state, and delete is left out for a
			// currency whose Default flag is set.
			if(!DataBase.IsReadOnly()) {
				aMenu.setHeaderTitle(mCurrency.Name);

				if(mCurrency.ID() != DataBase.GetDefaultCurrencyID()) {
					aMenu.add(Menu.NONE, R.id.button_set_default, 0, R.string.loc_3005).setOnMenuItemClickListener(this);
				}

				if(mCurrency.Enabled) {
					aMenu.add(Menu.NONE, R.id.button_set_ex_rates, 1, R.string.loc_3003).setOnMenuItemClickListener(this);
					aMenu.add(Menu.NONE, R.id.button_disable, 2, R.string.loc_3007).setOnMenuItemClickListener(this);
				}
				else {
					aMenu.add(Menu.NONE, R.id.button_enable, 2, R.string.loc_3006).setOnMenuItemClickListener(this);
				}
				aMenu.add(Menu.NONE, R.id.button_edit, 3, R.string.loc_5).setOnMenuItemClickListener(this);
				if(!mCurrency.Default && !DataBase.IsReadOnly())
					aMenu.add(Menu.NONE, R.id.button_delete, 4, R.string.loc_6).setOnMenuItemClickListener(this);
			}
		}

		@Override
		public boolean onMenuItemClick(MenuItem aMenuItem) {
			switch(aMenuItem.getItemId()) {
				case R.id.button_delete:
					// Re-checks the same conditions as the menu, then reloads right away so the
					// row leaves the list.
					if(!mCurrency.Default && !DataBase.IsReadOnly()) {
						mDataHolder.DeleteEntry(mCurrency.ID(), mRecyclerView);
						updateData();
					}
					break;
				// Disabling flips the flag, saves in the background, and moves the row locally
				// from section 0 to the top of section 1 without a reload.
				case R.id.button_disable: {
				CurrenciesArrayAdapter  adapter;

					mCurrency.Enabled = false;

					mDataHolder.EditCurrency(mCurrency);

					adapter = (CurrenciesArrayAdapter) mRecyclerView.getAdapter();
					adapter.mValues.get(0).Currencies.remove(mCurrency);
					adapter.mValues.get(1).Currencies.add(0, mCurrency);
					adapter.notifyDataSetChanged();
				}
				break;
				// The reverse move for enabling. Then, with an active subscription, it starts a
				// quote download whose result arrives in onQuotesUpdated.
				case R.id.button_enable: {
				CurrenciesArrayAdapter  adapter;

					mCurrency.Enabled = true;

					mDataHolder.EditCurrency(mCurrency);

					adapter = (CurrenciesArrayAdapter) mRecyclerView.getAdapter();
					adapter.mValues.get(1).Currencies.remove(mCurrency);
					adapter.mValues.get(0).Currencies.add(0, mCurrency);
					adapter.notifyDataSetChanged();

					if(SydezaFinanceApplication.storeManager.isSubscriptionActive()) {
						(new SydezaSync.DownloadQuotesThread(ActivityCurrencies.this, false)).start();
					}
				}
				break;
				case R.id.button_edit: {
				Intent EditCurrencyIntent;

					EditCurrencyIntent = new Intent(ActivityCurrencies.this, ActivityEditCurrency.class);

					EditCurrencyIntent.putExtra("com.sydeza.finance.currencyID", mCurrency.ID());

					startActivityForResult(EditCurrencyIntent, 0);
				}
				break;
				// Redraws every row, because the status icon, actions, rate button and amount all
				// depend on the default ID.
				case R.id.button_set_default: {
					DataBase.SetDefaultCurrencyID(mCurrency.ID());
					mRecyclerView.getAdapter().notifyDataSetChanged();
				}
				break;
				case R.id.button_set_ex_rates: {
				Intent setExRatesIntent;

					setExRatesIntent = new Intent(ActivityCurrencies.this, ActivitySetExRates.class);

					setExRatesIntent.putExtra("com.sydeza.finance.currencyID", mCurrency.ID());

					startActivityForResult(setExRatesIntent, 0);
				}
				break;
			}
			// Returns false for every item, handled or not.
			return false;
		}
	}
}
