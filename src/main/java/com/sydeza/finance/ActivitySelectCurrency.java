/*
 * Lists the app's currencies in an expandable list split into enabled and disabled groups, so the
 * user can pick one (returned as the activity result) or manage them through a context menu.
 * Loading runs in LoadDataTask off the UI thread, filtered by the search query, and ends in
 * displayData, which fills CurrenciesExpandableListAdapter. A retained DataHolder fragment keeps
 * the loaded lists and any running load or quote-download task when the activity is recreated.
 * onCreate relinks a running load, and onPostCreate either shows the held lists again or starts a
 * load. Returning from any started activity reloads the list, and a finished quote download
 * redraws the shown rates.
 */
package com.sydeza.finance;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import com.sydeza.finance.utils.BaseActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.SydezaSync;

import java.util.ArrayList;

/**
 * Implements the child click that picks or edits a currency, and the quote listener that
 * SydezaSync calls when a rate download ends.
 */
public class ActivitySelectCurrency extends BaseActivity
        implements ExpandableListView.OnChildClickListener, SydezaSync.UpdateQuotesListener {

    private LinearLayout mLoadingView;

    private ExpandableListView mListView;
    /**
     * Read from the launching intent and true when the extra is absent; when true, a tapped
     * currency is returned to the caller, otherwise it opens in the editor.
     */
    private boolean NoEditing;
    /**
     * The retained fragment that owns the loaded lists and the background tasks, so they outlive
     * this activity instance.
     */
    private DataHolder mDataHolder;

    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step reads from DataBase, so without an open database the activity closes
        // before inflating any layout.
        if (!DataBase.IsOpened()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_expandable_listview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoadingView = findViewById(android.R.id.empty);

        mListView = findViewById(android.R.id.list);
        // The adapter starts with two empty lists, so only the two group headers show until
        // displayData fills it.
        mListView.setAdapter(new CurrenciesExpandableListAdapter());
        mListView.setOnChildClickListener(this);
        registerForContextMenu(mListView);

        NoEditing = getIntent().getBooleanExtra("com.sydeza.finance.noEditing", true);

        // First launch: a fresh DataHolder is added by tag, and onPostCreate then finds no held
        // lists and starts the first load.
        if (savedInstanceState == null) {
            FragmentTransaction fTrans = getFragmentManager().beginTransaction();
            mDataHolder = new DataHolder();
            fTrans.add(mDataHolder, "DataHolder");
            fTrans.commit();
        } else {
            // After recreation the retained fragment instance comes back through the saved bundle.
            // A load still running gets this activity as its new target. With no load, the loading
            // view is hidden at once and onPostCreate chooses between the held lists and a fresh
            // load.
            mDataHolder = (DataHolder) getFragmentManager().getFragment(savedInstanceState, "DataHolder");
            if (mDataHolder.mLoadDataTask != null) {
                mDataHolder.mLoadDataTask.LinkActivity(this);
            } else {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Held lists are shown again instead of reloading. The list state is restored only after
        // displayData has filled the adapter, so the saved positions have rows to land on. A load
        // still running was relinked in onCreate and shows its own result: the held lists are
        // stale then, and displaying them would drop the task.
        if (mDataHolder.mLoadDataTask == null && mDataHolder.mActiveCurrencies != null && mDataHolder.mOtherCurrencies != null) {
            displayData(mDataHolder.mActiveCurrencies, mDataHolder.mOtherCurrencies);
            if (savedInstanceState != null) {
                Parcelable listViewState = savedInstanceState.getParcelable("ListViewState");
                if (listViewState != null) {
                    mListView.onRestoreInstanceState(listViewState);
                    mListView.setSelectionFromTop(savedInstanceState.getInt("ListPosition"), savedInstanceState.getInt("ItemPosition"));
                }
            }
        } else if (mDataHolder.mLoadDataTask == null) {
            loadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Besides the fragment reference, the list's own state, the first visible row and that
        // row's pixel offset are saved so onPostCreate can restore the exact scroll. For example,
        // row 5 scrolled 30 pixels off the top saves 5 and -30, which are restored by
        // setSelectionFromTop(5, -30). With no child view the offset is 0.
        super.onSaveInstanceState(outState);
        getFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
        outState.putParcelable("ListViewState", mListView.onSaveInstanceState());
        outState.putInt("ListPosition", mListView.getFirstVisiblePosition());
        View itemView = mListView.getChildAt(0);
        outState.putInt("ItemPosition", (itemView == null) ? 0 : itemView.getTop());
    }

    @Override
    protected void onDestroy() {
        // mDataHolder is still null here when onCreate returned early with no database open.
        if (mDataHolder != null) {
            // Unlinking keeps the load task from calling into this destroyed activity. It keeps
            // running inside the retained fragment.
            if (mDataHolder.mLoadDataTask != null) {
                mDataHolder.mLoadDataTask.LinkActivity(null);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_currencies, menu);

        // mSearchView exists only from here on, so loadData() called earlier falls back to an
        // empty filter.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                loadData(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change of the query text reloads at once. loadData cancels the previous
                // load, so only the result for the latest text is displayed.
                return onQueryTextSubmit(newText);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up returns RESULT_CANCELED, so the caller gets no currency ID.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_new: {
                // Creating a currency needs premium; without it the premium screen opens. Both
                // screens return through onActivityResult, which reloads the list.
                if (SydezaFinanceApplication.storeManager.isPremiumEnabled()) {
                    Intent intent = new Intent(this, ActivityEditCurrency.class);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(this, ActivityPremiumVersion.class);
                    startActivityForResult(intent, 0);
                }
                break;
            }
            case R.id.update_ex_rates: {
                updateExRates();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only currency rows get a menu, so long-pressing a group header adds nothing.
        if (v.getId() == android.R.id.list) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            final int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
                CurrenciesExpandableListAdapter adapter = (CurrenciesExpandableListAdapter) mListView.getExpandableListAdapter();
                Currency currency = (Currency) adapter.getChild(group, child);
                menu.setHeaderTitle(currency.Name);

                // Items depend on the currency: set-default unless it already has the default ID,
                // exchange rates and disable only when enabled, enable when disabled, edit always,
                // and delete unless its Default flag is set. The order values 0 to 4 keep the
                // items in a fixed order whichever subset is added.
                if (currency.ID() != DataBase.GetDefaultCurrencyID()) {
                    menu.add(Menu.NONE, R.id.buttonSetDefault, 0, R.string.loc_3005);
                }
                if (currency.Enabled) {
                    menu.add(Menu.NONE, R.id.buttonSetExRates, 1, R.string.loc_3003);
                    menu.add(Menu.NONE, R.id.buttonDisable, 2, R.string.loc_3007);
                } else {
                    menu.add(Menu.NONE, R.id.buttonEnable, 2, R.string.loc_3006);
                }
                menu.add(Menu.NONE, R.id.buttonEdit, 3, R.string.loc_5);
                if (!currency.Default) {
                    menu.add(Menu.NONE, R.id.buttonDelete, 4, R.string.loc_6);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The currency is looked up again from the packed position of the long-pressed row, the
        // same adapter entry the menu was built for.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
            CurrenciesExpandableListAdapter adapter = (CurrenciesExpandableListAdapter) mListView.getExpandableListAdapter();
            Currency currency = (Currency) adapter.getChild(group, child);

            switch (item.getItemId()) {
                case R.id.buttonSetDefault: {
                    DataBase.SetDefaultCurrencyID(currency.ID());
                    // A redraw is enough here because getChildView reads the default ID from
                    // DataBase on every bind, so the marker and the rate comments move to the new
                    // default.
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.buttonDelete: {
                    if (!currency.Default) {
                        // The adapter lists are the same ArrayList objects DataHolder holds,
                        // because displayData passes them to both. Editing them here therefore
                        // keeps the held lists current across recreation without a reload.
                        // Removing from both lists does no harm: a currency sits in only one, and
                        // remove on the other changes nothing.
                        DataBase.InitUndo(DataBase.UNDO_DELETE);
                        DataBase.DeleteCurrency(currency.ID());
                        adapter.mActiveCurrencies.remove(currency);
                        adapter.mOtherCurrencies.remove(currency);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case R.id.buttonDisable: {
                    currency.Enabled = false;
                    DataBase.InitUndo(DataBase.UNDO_EDIT);
                    DataBase.EditCurrency(currency);
                    adapter.mActiveCurrencies.remove(currency);
                    // A newly disabled currency goes to the top of the second group, while a newly
                    // enabled one is appended to the end of the first. The next reload lists them
                    // in the order DataBase.GetCurrencies returns.
                    adapter.mOtherCurrencies.add(0, currency);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.buttonEnable: {
                    currency.Enabled = true;
                    DataBase.InitUndo(DataBase.UNDO_EDIT);
                    DataBase.EditCurrency(currency);
                    adapter.mActiveCurrencies.add(currency);
                    adapter.mOtherCurrencies.remove(currency);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.buttonEdit: {
                    // The edit and exchange-rate screens receive the currency ID, and
                    // onActivityResult reloads the list when they return.
                    Intent intent = new Intent(this, ActivityEditCurrency.class);
                    intent.putExtra("com.sydeza.finance.currencyID", currency.ID());
                    startActivityForResult(intent, 0);
                    break;
                }
                case R.id.buttonSetExRates: {
                    Intent intent = new Intent(this, ActivitySetExRates.class);
                    intent.putExtra("com.sydeza.finance.currencyID", currency.ID());
                    startActivityForResult(intent, 0);
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs on the UI thread, called by LoadDataTask from onPostExecute or LinkActivity, and by
     * onPostCreate for held lists. Clearing mLoadDataTask marks that no load is running. Storing
     * the lists in DataHolder lets a recreated activity show them without reloading.
     */
    public void displayData(ArrayList<Currency> _activeCurrencies, ArrayList<Currency> _otherCurrencies) {
        mDataHolder.mLoadDataTask = null;
        mDataHolder.mActiveCurrencies = _activeCurrencies;
        mDataHolder.mOtherCurrencies = _otherCurrencies;

        CurrenciesExpandableListAdapter adapter = (CurrenciesExpandableListAdapter) mListView.getExpandableListAdapter();
        adapter.setData(_activeCurrencies, _otherCurrencies);

        // Both groups are expanded after every display, so no matching currency is hidden in a
        // collapsed group.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            mListView.expandGroup(i);
        }

        // The loading view is set to GONE only when the fade ends, so it stays visible while
        // fading.
        Animation animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mLoadingView.startAnimation(animationFadeOut);
    }

    /**
     * Reloads with the text currently in the search box, so the filter still applies after
     * returning from another screen.
     */
    public void loadData() {
        if (mSearchView != null) {
            loadData(mSearchView.getQuery().toString());
        } else {
            loadData("");
        }
    }

    public void loadData(String _filter) {
        // A running load is cancelled, with thread interruption, before the new one starts. Its
        // result is never shown, because onPostExecute and LinkActivity both check isCancelled.
        if (mDataHolder.mLoadDataTask != null) {
            mDataHolder.mLoadDataTask.cancel(true);
        }

        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.mLoadDataTask = new LoadDataTask(this, _filter);
        mDataHolder.mLoadDataTask.execute();
    }

    public void onCurrencySelected(long _currencyId) {
        // With NoEditing the chosen ID goes back to the caller as RESULT_OK and this screen
        // closes. Otherwise the currency opens in the editor and the list reloads on return.
        if (NoEditing) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("com.sydeza.finance.currencyID", _currencyId);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            Intent intent = new Intent(this, ActivityEditCurrency.class);
            intent.putExtra("com.sydeza.finance.currencyID", _currencyId);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The tapped row's currency comes from the adapter, and returning true marks the click as
        // handled.
        Currency currency = (Currency) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        onCurrencySelected(currency.ID());
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return reloads, whatever the result code, because the child screen may have changed
        // currencies or rates.
        loadData();
    }

    /**
     * Shows two fixed groups: group 0 holds enabled currencies and group 1 the rest. setData
     * replaces its lists, and the context-menu actions edit them in place.
     */
    private class CurrenciesExpandableListAdapter extends BaseExpandableListAdapter {
        private ArrayList<Currency> mActiveCurrencies = new ArrayList<>();
        private ArrayList<Currency> mOtherCurrencies = new ArrayList<>();

        /**
         * One holder type serves both row kinds; group rows fill only nameTextView.
         */
        private class ViewHolder {
            public ImageView imageView;
            public TextView nameTextView;
            public TextView commentTextView;
        }

        public CurrenciesExpandableListAdapter() {
        }

        public void setData(ArrayList<Currency> _activeCurrencies, ArrayList<Currency> _otherCurrencies) {
            mActiveCurrencies = _activeCurrencies;
            mOtherCurrencies = _otherCurrencies;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return (groupPosition == 0) ? mActiveCurrencies.size() : mOtherCurrencies.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Groups carry no data object; getGroupView picks the header title from the position
            // alone.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return (groupPosition == 0) ? mActiveCurrencies.get(childPosition) : mOtherCurrencies.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if( convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_basic_group, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                // The amount field of the group layout is hidden but keeps its space, since
                // INVISIBLE is used rather than GONE.
                convertView.findViewById(R.id.amount).setVisibility(View.INVISIBLE);
                convertView.setTag(viewHolder);
            }

            convertView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            if (groupPosition == 0) {
                viewHolder.nameTextView.setText(getResources().getString(R.string.loc_17025));
            } else {
                viewHolder.nameTextView.setText(getResources().getString(R.string.loc_18024));
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            if( convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_currency, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.imageView);
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                viewHolder.commentTextView = convertView.findViewById(R.id.comment);
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            Currency currency = (Currency) getChild(groupPosition, childPosition);

            viewHolder.nameTextView.setText(currency.Name);
            // Every field is set on each bind because row views are recycled. A row that last
            // showed the default currency would otherwise keep its marker and accent color.
            if (currency.ID() == DataBase.GetDefaultCurrencyID()) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.commentTextView.setText("");
                viewHolder.nameTextView.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.nameTextView.setTextColor(getResources().getColor(R.color.textColorPrimary));
                if (currency.Enabled) {
                    // An enabled, non-default currency shows its exchange rate to the default
                    // currency, formatted in the default currency; a disabled one shows only its
                    // code. Rates are read from DataBase at bind time, so notifyDataSetChanged is
                    // enough to show new ones.
                    viewHolder.commentTextView.setText(DataBase.FormatCurrency(DataBase.GetExRate(currency.ID(), DataBase.GetDefaultCurrencyID()), DataBase.GetDefaultCurrencyID(), true));
                } else {
                    viewHolder.commentTextView.setText(currency.Code);
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Only one quote download runs at a time: a request made while mUpdateCurrenciesTask is set is
     * ignored until onQuotesUpdated clears it. The thread is kept in DataHolder, so it still
     * counts as running after recreation.
     */
    private void updateExRates() {
        if (mDataHolder.mUpdateCurrenciesTask == null) {
            mDataHolder.mUpdateCurrenciesTask = new SydezaSync.DownloadQuotesThread(this, false);
            mDataHolder.mUpdateCurrenciesTask.start();
        }
    }

    @Override
    public void onQuotesUpdated(String _error) {
        mDataHolder.mUpdateCurrenciesTask = null;
        CurrenciesExpandableListAdapter adapter = (CurrenciesExpandableListAdapter) mListView.getExpandableListAdapter();
        adapter.notifyDataSetChanged();

        if (_error == null) {
            Toast.makeText(this, getResources().getString(R.string.loc_27003), Toast.LENGTH_LONG).show();
        } else if (!_error.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.loc_27006) + _error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.loc_1228), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads all currencies off the UI thread and sorts the ones matching mFilter into the enabled
     * and other lists. doInBackground writes the lists, and the UI thread reads them only after
     * the task has finished.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * The activity that receives the result; null while no activity is attached, such as
         * between onDestroy and the next onCreate.
         */
        ActivitySelectCurrency mLinkedActivity;

        private String mFilter;
        private ArrayList<Currency> mActiveCurrencies;
        private ArrayList<Currency> mOtherCurrencies;

        public LoadDataTask(ActivitySelectCurrency _activity, String _filter) {
            mLinkedActivity = _activity;
            // The filter is upper-cased and trimmed once, and matching upper-cases the name and
            // code too, so search ignores case. For example, "  eur " becomes "EUR" and matches
            // the code "EUR" or any name containing "EUR".
            mFilter = _filter.toUpperCase().trim();
        }

        /**
         * If the task finished while no activity was linked, onPostExecute had nowhere to deliver,
         * so the newly linked activity gets the result here instead.
         */
        public void LinkActivity(ActivitySelectCurrency _activity) {
            mLinkedActivity = _activity;
            if (mLinkedActivity != null && getStatus() == Status.FINISHED && !isCancelled()) {
                mLinkedActivity.displayData(mActiveCurrencies, mOtherCurrencies);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            mActiveCurrencies = new ArrayList<>();
            mOtherCurrencies = new ArrayList<>();

            Currency[] currencies = DataBase.GetCurrencies(true);

            for (Currency currency : currencies) {
                // Cancellation is checked for each currency, so a superseded load stops early, and
                // its partial lists are never displayed.
                if (isCancelled()) {
                    break;
                }
                // An empty filter keeps every currency.
                if (mFilter.isEmpty() || currency.Name.toUpperCase().contains(mFilter) || currency.Code.toUpperCase().contains(mFilter)) {
                    if (currency.Enabled) {
                        mActiveCurrencies.add(currency);
                    } else {
                        mOtherCurrencies.add(currency);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void _result) {
            if (mLinkedActivity != null && !isCancelled()) {
                mLinkedActivity.displayData(mActiveCurrencies, mOtherCurrencies);
            }
        }
    }

    /**
     * A fragment with no UI that setRetainInstance(true) keeps across configuration changes. It is
     * public and static so the framework can re-create it through its no-argument constructor.
     */
    public static class DataHolder extends Fragment {
        /**
         * The last displayed lists, shared with the adapter; null until the first load ends.
         */
        private ArrayList<Currency> mActiveCurrencies;
        private ArrayList<Currency> mOtherCurrencies;
        public LoadDataTask mLoadDataTask;
        public SydezaSync.DownloadQuotesThread mUpdateCurrenciesTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
