/*
 * Shows one budget, chosen by the budget ID in the launching intent, as a list of forecast and
 * past periods and as a chart of the period at index zero of its history. A retained DataHolder
 * fragment keeps the loaded Budget across activity re-creation and runs the background load.
 * displayData either draws what the fragment holds or, when it holds nothing, calls updateData,
 * and the finished load calls displayData again through the fragment's linked activity. Reloads
 * are also started by a local broadcast while the activity is resumed and whenever a started
 * activity returns. Deleting runs in the background while the screen closes at once.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.BudgetHistory;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class ActivityBudgetHistory extends BaseActivity implements Toolbar.OnMenuItemClickListener{
    private FrameLayout mLoadingView;
    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    /**
     * Retained fragment that holds the loaded budget; since the same instance is fetched again
     * after re-creation, it is where the data survives.
     */
    private DataHolder mDataHolder;
    private LineChart mChart;

    /**
     * Any broadcast with the update action reloads the budget. It is registered only between
     * onResume and onPause, so only broadcasts sent while the activity is resumed start a reload.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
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

        setContentView(R.layout.activity_budget_history);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.activity_budget_history);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Loading overlay; updateData makes it visible and displayData fades it out once a budget
        // is held.
        mLoadingView = findViewById(android.R.id.empty);

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        HistoryArrayAdapter adapter = new HistoryArrayAdapter();
        mRecyclerView.setAdapter(adapter);

        // The chart is set up bare, with no legend, axes, description, offsets or touch;
        // displayData turns the left axis on later so its limit-line labels can be drawn.
        mChart = findViewById(R.id.chart);
        mChart.getLegend().setEnabled(false);
        mChart.getDescription().setText("");
        mChart.setNoDataText("");
        mChart.setDrawGridBackground(false);
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.getXAxis().setEnabled(false);
        mChart.setViewPortOffsets(0,0,0,0);
        mChart.setTouchEnabled(false);
        mChart.setHardwareAccelerationEnabled(false);

        // On first creation a new DataHolder is added under a tag. After re-creation the retained
        // instance is fetched with the key written in onSaveInstanceState, so both places must use
        // "DataHolder".
        if(savedInstanceState==null){
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            mDataHolder = new DataHolder();
            ft.add(mDataHolder,"DataHolder");
            ft.commit();
        }
        else {
            FragmentManager fm = getSupportFragmentManager();
            mDataHolder = (DataHolder) fm.getFragment(savedInstanceState,"DataHolder");
        }
        // With a fresh fragment mBudget is null, so this starts the load; a retained fragment that
        // already holds a budget is drawn at once.
        displayData();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityBudgetHistory.this, ActivityEditBudget.class);
                // The budget ID is passed on from this activity's own intent and is 0 when that
                // extra is absent, the same as every other use of it here.
                intent.putExtra("com.sydeza.finance.budgetID",getIntent().getLongExtra("com.sydeza.finance.budgetID",0));
                startActivityForResult(intent,0);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the getFragment lookup in onCreate, which restores this same retained
        // fragment.
        getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_BACKGROUND drops the budget; other levels keep it.
        if(TRIM_MEMORY_BACKGROUND==level){
            mDataHolder.mBudget = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background: a budget dropped by onTrimMemory is loaded again, since the
        // rows still shown read it when they are bound.
        if(mDataHolder.mBudget==null)
            displayData();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_delete:
                // The delete runs on the AsyncTask executor, preceded by InitUndo with
                // UNDO_DELETE, and finish closes the screen without waiting for it.
                new DeleteBudgetTask().execute(getIntent().getLongExtra("com.sydeza.finance.budgetID",0));
                finish();
                return true;
            case R.id.action_edit:
                Intent intent = new Intent(this, ActivityEditBudget.class);
                intent.putExtra("com.sydeza.finance.budgetID",getIntent().getLongExtra("com.sydeza.finance.budgetID",0));
                startActivityForResult(intent,0);
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request and result code reloads the budget in the same way.
        updateData();
    }

    /**
     * Static, so the queued delete holds no reference to the finishing activity; args[0] is the
     * budget ID.
     */
    private static class DeleteBudgetTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... args) {
            DataBase.InitUndo(DataBase.UNDO_DELETE);
            DataBase.DeleteBudget(args[0]);
            return null;
        }
    }

    /**
     * Fragment without a view, kept across configuration changes by setRetainInstance so the
     * budget and any running load outlive the activity. mLinkedActivity points at whichever
     * activity is attached at the moment.
     */
    public static class DataHolder extends Fragment {

        public Budget mBudget;

        private LoadDataTask mLoadDataTask;
        private ActivityBudgetHistory mLinkedActivity;
        /**
         * True when the latest load began with no budget held; it tells displayData to scroll to
         * the header above past periods.
         */
        private boolean mForceScroll;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mLinkedActivity = (ActivityBudgetHistory)context;
            // If a load finished while no activity was attached, onPostExecute skipped the display
            // and left the task set. The new activity catches up here once it holds its views (inside
            // its super.onCreate it does not yet, and its own displayData at the end of onCreate
            // shows the loaded budget), and then drops the task.
            if(mLoadDataTask!=null && mLoadDataTask.getStatus()== AsyncTask.Status.FINISHED){
                if(!mLoadDataTask.isCancelled() && mLinkedActivity.mDataHolder!=null) {
                    mLinkedActivity.displayData();
                }
                mLoadDataTask = null;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mLinkedActivity = null;
        }

        /**
         * Cancels any load still tracked before starting a new one. AsyncTask then calls
         * onCancelled instead of onPostExecute for the cancelled task, so only the newest load
         * reaches displayData.
         */
        public void updateData(long id){
            if(mLoadDataTask!=null){
                mLoadDataTask.cancel(true);
            }
            mLoadDataTask = new LoadDataTask();
            mLoadDataTask.execute(id);
        }


        class LoadDataTask extends AsyncTask<Long, Void, Void> {

            @Override
            protected Void doInBackground(Long... args) {
                // Records whether a budget was held before replacing it, which is the case on the
                // first load and after onTrimMemory clears it.
                mForceScroll = mBudget==null;
                // Loads the budget and its history by ID, with fixed values for the remaining
                // arguments.
                mBudget = DataBase.GetBudgetHistory(args[0],true,0, false, 0,0,0,0);
                return null;
            }

            protected void onPostExecute(Void v){
                if(mLinkedActivity != null) {
                    // The task reference is cleared only while an activity is attached. Otherwise
                    // onAttach finds the finished task and the next activity displays its result.
                    mLoadDataTask = null;
                    if(!isCancelled()){
                        mLinkedActivity.displayData();
                    }
                }
            }
        }
    }

    /**
     * Shows the overlay first, so the fade in displayData has something to hide when the load
     * ends.
     */
    public void updateData(){
        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.updateData(getIntent().getLongExtra("com.sydeza.finance.budgetID",0));
    }

    /**
     * Draws the held budget: the title, the list and, when the period at index zero of History is
     * in range, a chart of that period. With no budget it starts a load instead.
     */
    public void displayData(){
        Animation fadeOut = AnimationUtils.loadAnimation(this,R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // The fade is played only if the loading view is showing and a budget is held, and the view
        // is set to GONE when the animation ends. Without a budget it stays for the load below.
        if(mLoadingView.getVisibility() == View.VISIBLE && mDataHolder.mBudget!=null){
            mLoadingView.startAnimation(fadeOut);
        }
        if(mDataHolder.mBudget!=null){
            mChart.clear();
            mToolbar.setTitle(mDataHolder.mBudget.Name);

            // Without history only the title is set, and the cleared chart stays empty.
            if(mDataHolder.mBudget.History == null) return;
            HistoryArrayAdapter adapter = (HistoryArrayAdapter) mRecyclerView.getAdapter();
            adapter.setData(mDataHolder.mBudget);

            if(mDataHolder.mForceScroll){
                LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                // Position mForecast.size()+1 is the header above past periods; with 2 forecast
                // rows that is position 3, so the list opens on the history and not on the
                // forecasts.
                layoutManager.scrollToPositionWithOffset(adapter.mForecast.size()+1,0);
            }

            BudgetHistory lastHistory = mDataHolder.mBudget.History[0];
            // If that period is out of range the list is shown but the chart stays cleared.
            if(!lastHistory.inRange) return;

            // For budgets the amount and forecast are negated before plotting; other kinds are
            // plotted as stored.
            double amount = mDataHolder.mBudget.IsBudget() ? -lastHistory.Amount : lastHistory.Amount;
            double forecastAmount = mDataHolder.mBudget.IsBudget() ? -mDataHolder.mBudget.ForecastAmount : mDataHolder.mBudget.ForecastAmount;
            // Day numbers count whole days since the epoch, so EndDay - (BeginDay - 1) is the
            // inclusive length. Begin day 100 and end day 129 give 30, and the result is never
            // below 1.
            int daysCount = Math.max(1,Long.valueOf((lastHistory.EndDate.getTime()/Utils.MILSEC_PER_DAY-(lastHistory.BeginDate.getTime()/Utils.MILSEC_PER_DAY-1))).intValue());
            // Today on the same scale, with the period's first day as 1 and 0 as the point before
            // it; today at day 109 gives 10.
            int currentDay = Long.valueOf((DataBase.CurrentDate().getTime()/Utils.MILSEC_PER_DAY-(lastHistory.BeginDate.getTime()/Utils.MILSEC_PER_DAY-1))).intValue();

            ArrayList<Entry> ideal = new ArrayList<>();
            // The ideal line runs straight from zero at day 0 to the full amount on the last day.
            ideal.add(new Entry(0,0));
            ideal.add(new Entry(daysCount,Double.valueOf(amount).floatValue()));

            ArrayList<Entry> fact = new ArrayList<>();
            ArrayList<Entry> limit = new ArrayList<>();
            // Creates slots 0 up to the lesser of daysCount and currentDay, so 30 days with
            // currentDay 10 give 11 slots. No slots are created when today is before the period.
            for(int i = 0;i<=daysCount;i++){
                if(i<=currentDay){
                    fact.add(null);
                    limit.add(null);
                }
            }

            // Each transaction's day uses the same scale. Only days 1 through the last slot count,
            // and only the first transaction seen for a day sets its point; later ones that day
            // are skipped.
            for(Transaction t : lastHistory.Transactions){
                int day = Long.valueOf((t.Date.getTime()/Utils.MILSEC_PER_DAY-(lastHistory.BeginDate.getTime()/Utils.MILSEC_PER_DAY-1))).intValue();
                if(day>0 && day < fact.size() && fact.get(day)==null) {
                    // The fact value is the transaction's Remainder, negated for budgets, plus the
                    // amount, and never below 0. The limit is the lower of that and the pro-rata
                    // share: amount 3000 over 30 days gives 1000 on day 10.
                    float factValue = Math.max(0, Double.valueOf((mDataHolder.mBudget.IsBudget() ? -t.Remainder : t.Remainder) + amount).floatValue());
                    fact.set(day, new Entry(day,factValue));
                    limit.set(day, new Entry(day,Math.min(factValue, Double.valueOf(amount / daysCount * day).floatValue())));
                }
            }

            float currentY = 0;
            // Days without a transaction repeat the previous day's value, and day 0 is always 0
            // because no transaction lands there. currentY takes the value at today and stays 0
            // when today is not a slot.
            for(int i=0;i<fact.size();i++){
                if(fact.get(i)==null){
                    fact.set(i,new Entry(i,i>0 ? fact.get(i-1).getY():0));
                }
                if(i==currentDay){
                    currentY = fact.get(i).getY();
                }
            }

            // Days without a transaction get the same limit rule: the lower of the carried fact
            // value and the pro-rata share.
            for(int i=0;i<limit.size();i++){
                if(limit.get(i)==null){
                    limit.set(i,new Entry(i,Math.min(fact.get(i).getY(),Double.valueOf(amount / daysCount * i).floatValue())));
                }
            }

            // The dashed forecast line starts at today's fact value and ends at ForecastAmount on
            // the last day.
            ArrayList<Entry> forecast = new ArrayList<>();
            forecast.add(new Entry(currentDay,currentY));
            forecast.add(new Entry(daysCount,Double.valueOf(forecastAmount).floatValue()));

            LineDataSet idealDataSet = new LineDataSet(ideal,"");
            idealDataSet.setColor(ContextCompat.getColor(this,R.color.textColorSecondaryInverse));
            idealDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            idealDataSet.setLineWidth(1f);
            idealDataSet.setDrawCircles(false);
            idealDataSet.setDrawValues(false);

            LineDataSet forecastDataSet = new LineDataSet(forecast,"");
            forecastDataSet.enableDashedLine(3,3,0);
            forecastDataSet.setColor(ContextCompat.getColor(this,R.color.textColorSecondaryInverse));
            forecastDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            forecastDataSet.setLineWidth(1f);
            forecastDataSet.setDrawCircles(false);
            forecastDataSet.setDrawValues(false);

            LineDataSet factDataSet = new LineDataSet(fact,"");
            factDataSet.setColor(ContextCompat.getColor(this, mDataHolder.mBudget.IsBudget() ?  R.color.colorRedLight : R.color.colorBlueLight));
            factDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            factDataSet.setLineWidth(2f);
            factDataSet.setDrawCircles(false);
            factDataSet.setDrawValues(false);
            factDataSet.setDrawFilled(true);
            factDataSet.setFillColor(ContextCompat.getColor(this, mDataHolder.mBudget.IsBudget() ?  R.color.colorRed : R.color.colorBlue));
            factDataSet.setFillAlpha(255);

            LineDataSet limitDataSet = new LineDataSet(limit,"");
            limitDataSet.setColor(ContextCompat.getColor(this, R.color.colorGreenLight));
            limitDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            limitDataSet.setLineWidth(2f);
            limitDataSet.setDrawCircles(false);
            limitDataSet.setDrawValues(false);
            limitDataSet.setDrawFilled(true);
            limitDataSet.setFillColor(ContextCompat.getColor(this, R.color.colorGreen));
            limitDataSet.setFillAlpha(255);

            LineData lineData = new LineData();
            // The fact and limit series are empty when today is before the period and are then
            // left out; the ideal and forecast lines are always added.
            if((factDataSet.getEntryCount()>0)) lineData.addDataSet(factDataSet);
            if((limitDataSet.getEntryCount()>0)) lineData.addDataSet(limitDataSet);
            lineData.addDataSet(idealDataSet);
            lineData.addDataSet(forecastDataSet);

            // Both limit lines are transparent, so only their currency labels show. The higher
            // value's label sits above its line and the lower one's below, which keeps the two
            // labels apart.
            LimitLine amountLimit = new LimitLine(Double.valueOf(amount).floatValue(), DataBase.FormatCurrency(amount,mDataHolder.mBudget.CurrencyID, true));
            amountLimit.setLabelPosition(amount>forecastAmount ? LimitLine.LimitLabelPosition.RIGHT_TOP : LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            amountLimit.setTextColor(ContextCompat.getColor(this,R.color.textColorPrimaryInverse));
            amountLimit.setLineColor(ContextCompat.getColor(this,android.R.color.transparent));
            amountLimit.setTextSize(16);

            LimitLine forecastLimit = new LimitLine(Double.valueOf(forecastAmount).floatValue(), DataBase.FormatCurrency(forecastAmount,mDataHolder.mBudget.CurrencyID, true));
            forecastLimit.setLabelPosition(amount>forecastAmount ? LimitLine.LimitLabelPosition.RIGHT_BOTTOM : LimitLine.LimitLabelPosition.RIGHT_TOP);
            forecastLimit.setTextColor(ContextCompat.getColor(this,R.color.textColorSecondaryInverse));
            forecastLimit.setLineColor(ContextCompat.getColor(this,android.R.color.transparent));
            forecastLimit.setTextSize(16);

            mChart.getAxisLeft().setSpaceTop(20);
            // Old limit lines are removed first, since otherwise each redraw would add another
            // pair.
            mChart.getAxisLeft().removeAllLimitLines();
            mChart.getAxisLeft().addLimitLine(amountLimit);
            mChart.getAxisLeft().addLimitLine(forecastLimit);
            mChart.getAxisLeft().setEnabled(true);
            mChart.getAxisLeft().setDrawGridLines(false);
            mChart.setData(lineData);
            mChart.animateX(500);

        }
        else{
            // No budget is held, so a load starts, and it calls displayData again when it
            // completes.
            updateData();
        }
    }


    /**
     * Turns the budget into rows: a header, the forecast periods, a second header, then the past
     * periods. With 2 forecast and 3 past periods there are 7 rows: 0 header, 1-2 forecasts, 3
     * header, 4-6 past.
     */
    private class HistoryArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private ArrayList<BudgetHistory> mHistory = new ArrayList<>();
        private ArrayList<BudgetHistory> mForecast = new ArrayList<>();

        public HistoryArrayAdapter() {
        }

        /**
         * Index is set to each period's position in its full array before out-of-range periods are
         * dropped, so the Index sent on click refers to the unfiltered array.
         */
        public void setData(Budget budget){
            mHistory.clear();
            mForecast.clear();
            for(int i = 0;i<budget.History.length;i++){
                budget.History[i].Index = i;
                if(budget.History[i].inRange){
                    mHistory.add(budget.History[i]);
                }
            }
            for(int i = 0;i<budget.Forecast.length;i++){
                budget.Forecast[i].Index = i;
                if(budget.Forecast[i].inRange){
                    mForecast.add(budget.Forecast[i]);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            if(viewType==0){
                return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_basic_group, parent, false));
            }
            else{
                return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_budget_history, parent, false));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 marks the two header rows and 1 marks every period row.
            return position==0 || position-1==mForecast.size() ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
            if(position<=0){
                viewHolder.bindSection(getResources().getString(R.string.loc_26513));
            }
            else if(position-1<mForecast.size()){
                viewHolder.bindHistory(mForecast.get(position-1),true);
            }
            else if(position-1==mForecast.size()){
                viewHolder.bindSection(getResources().getString(R.string.loc_47));
            }
            else{
                // Past rows come after both headers and all forecasts, so position 5 with 2
                // forecasts maps to mHistory index 1.
                viewHolder.bindHistory(mHistory.get(position-mForecast.size()-2),false);
            }
        }

        @Override
        public int getItemCount() {
            return mHistory.size() + mForecast.size() + 2;
        }
    }

    /**
     * Shared holder type for both kinds of row. Both base bind methods do nothing, so each
     * subclass overrides only the bind that fits it, and header rows ignore bindHistory.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder{
        protected TextView mNameText;
        private BaseViewHolder(View view) {
            super(view);
            mNameText = view.findViewById(R.id.name);
        }

        public void bindSection(String name){}

        public void bindHistory(BudgetHistory budgetHistory, boolean isForecast){
        }
    }

    private class SectionViewHolder extends BaseViewHolder{

        private SectionViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindSection(String name) {
            mNameText.setText(name);
        }

    }

    private class HistoryViewHolder extends BaseViewHolder implements View.OnClickListener{
        protected TextView mAmountText;
        private final TextView mFactText;
        private final TextView mPercentText;
        private BudgetHistory mBudgetHistory;
        /**
         * Whether the bound row is a forecast period; the click sends it as a flag.
         */
        private boolean mForecast;

        private HistoryViewHolder(View view) {
            super(view);
            mAmountText = view.findViewById(R.id.goal);
            mFactText = view.findViewById(R.id.fact);
            mPercentText = view.findViewById(R.id.percent);
            View clickable = view.findViewById(R.id.clickable);
            clickable.setOnClickListener(this);
        }

        /**
         * Reads the sign rule from the held budget, so mDataHolder.mBudget must be set whenever a
         * row is bound.
         */
        public void bindHistory(BudgetHistory history, boolean isForecast){
            mBudgetHistory = history;
            mForecast = isForecast;

            double amount = mDataHolder.mBudget.IsBudget() ? -mBudgetHistory.Amount : mBudgetHistory.Amount;
            // The percent is computed only when the signed amount exceeds a tiny threshold,
            // otherwise it is 0. It uses the raw ratio, so a budget with Amount -500 and
            // FactAmount -250 has signed amount 500 and shows 50.
            double percent = amount>1e-13 ? mBudgetHistory.FactAmount/mBudgetHistory.Amount*100 : 0;
            mPercentText.setText(DataBase.FormatDouble(percent,1) + '%');
            mNameText.setText(DataBase.FormatInterval(ActivityBudgetHistory.this,mBudgetHistory.BeginDate,mBudgetHistory.EndDate));
            mAmountText.setText(DataBase.FormatCurrency(mDataHolder.mBudget.IsBudget() ? -mBudgetHistory.Amount : mBudgetHistory.Amount, mDataHolder.mBudget.CurrencyID, true));
            mFactText.setText(DataBase.FormatCurrency(mDataHolder.mBudget.IsBudget() ? -mBudgetHistory.FactAmount : mBudgetHistory.FactAmount, mDataHolder.mBudget.CurrencyID));
            // For budgets the fact turns red once its negated value exceeds the negated amount, as
            // with FactAmount -600 against Amount -500. For other kinds red marks a negative fact,
            // green a fact that has reached the amount, and the primary color anything in between.
            if(mDataHolder.mBudget.IsBudget()){
                mFactText.setTextColor(ContextCompat.getColor(ActivityBudgetHistory.this,-mBudgetHistory.FactAmount>-mBudgetHistory.Amount ? R.color.colorRed : R.color.textColorPrimary));
            }
            else{
                mFactText.setTextColor(ContextCompat.getColor(ActivityBudgetHistory.this,mBudgetHistory.FactAmount<0 ? R.color.colorRed : mBudgetHistory.FactAmount<mBudgetHistory.Amount ? R.color.textColorPrimary : R.color.colorGreen));
            }
        }

        @Override
        public void onClick(View view){
            // mBudgetHistory is set only after a bind. The transactions screen receives the budget
            // ID, the period's array Index, the forecast flag and the formatted interval as its
            // title.
            if(mBudgetHistory!=null){
                Intent intent = new Intent(ActivityBudgetHistory.this, ActivityBudgetTransactions.class);
                intent.putExtra("com.sydeza.finance.budgetID",getIntent().getLongExtra("com.sydeza.finance.budgetID",0));
                intent.putExtra("com.sydeza.finance.budgetHistoryIndex",mBudgetHistory.Index);
                intent.putExtra("com.sydeza.finance.budgetHistoryForecast",mForecast);
                intent.putExtra("com.sydeza.finance.budgetHistoryTitle",DataBase.FormatInterval(ActivityBudgetHistory.this,mBudgetHistory.BeginDate,mBudgetHistory.EndDate));
                startActivityForResult(intent,0);
            }
        }
    }
}
