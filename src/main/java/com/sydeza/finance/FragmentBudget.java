/*
 * Loads the budgets that match one budget type and filter on a background task, groups them for a
 * chosen period into up to four titled sections, and shows them as one flat RecyclerView list of
 * title, category and budget rows. updateData starts LoadDataTask, whose onPostExecute calls
 * setData. setData stores the array and calls displayData, which picks each budget's period from
 * mIntervalShift, sums amounts converted to the default currency, sorts the rows and hands the
 * sections to the adapter. The back, forward and interval buttons only change mIntervalShift and
 * redraw the cached array, while edits, deletes and undo reload it. The hosting activity must
 * implement FragmentBudgetListener, which receives drill-down requests from category rows.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Keeps the filter from its arguments, the period offset and the last loaded budgets, and also
 * acts as the click listener for the back, forward and interval buttons.
 */
public class FragmentBudget extends Fragment implements View.OnClickListener  {
    private RecyclerView mRecyclerView;
    private View mLoadingView;
    private View mEmptyView;
    private View mInterval;
    /**
     * Passed to every load. BI_CUSTOM hides the period navigation and blanks the interval label in
     * displayData.
     */
    private int mBudgetType;
    /**
     * 0 lists budgets directly. 1 to 4 group them under the top parent of their category, family,
     * payee or project. Any other value is handled like 0.
     */
    private int mGroupMode;
    /**
     * These four filter ids go to GetBudgets, serve as the root ids for GetTopParent when
     * grouping, and are carried unchanged into drill-down requests.
     */
    private long mCategoryID;
    private long mFamilyID;
    private long mPayeeID;
    private long mProjectID;
    /**
     * 0 selects the current period. A negative value indexes History backwards, and a positive
     * value indexes Forecast from its end, so -2 reads History[2] and +1 reads Forecast[length-2].
     */
    private int mIntervalShift;
    /**
     * The last loaded budgets. Null makes displayData start a load instead of drawing.
     */
    private Budget[] mData;
    private Button mIntervalButton;

    /**
     * Set in onAttach and cleared in onDetach, so category clicks reach the activity only while
     * the fragment is attached.
     */
    FragmentBudgetListener mListener;

    /**
     * The most recent load. updateData cancels it before starting a new one, so only the newest
     * result is meant to reach setData.
     */
    private LoadDataTask mLoadDataTask;

    /**
     * Packs the filter into the argument bundle under the keys that onCreate reads back, so the
     * key strings in both places must match.
     */
    static FragmentBudget newInstance(int type, int groupMode, long categoryId, long familyId, long payeeId, long projectId, int shift) {
        FragmentBudget fragment = new FragmentBudget();
        Bundle arg = new Bundle();
        arg.putInt("BudgetType", type);
        arg.putInt("GroupMode", groupMode);
        arg.putLong("CategoryID", categoryId);
        arg.putLong("FamilyID", familyId);
        arg.putLong("PayeeID", payeeId);
        arg.putLong("ProjectID", projectId);
        arg.putInt("TimeShift", shift);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. The
     * state arrives through the arguments from newInstance.
     */
    public FragmentBudget() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mData and mLoadDataTask across configuration changes, and
        // onActivityCreated relies on that to reuse a load already in progress.
        setRetainInstance(true);
        // A missing type falls back to BI_MONTH and a missing group mode to 0. The missing ids
        // read as 0.
        mBudgetType = getArguments().getInt("BudgetType", Budget.BI_MONTH);
        mGroupMode = getArguments().getInt("GroupMode", 0);
        mCategoryID = getArguments().getLong("CategoryID");
        mFamilyID = getArguments().getLong("FamilyID");
        mPayeeID = getArguments().getLong("PayeeID");
        mProjectID = getArguments().getLong("ProjectID");
        // A saved shift wins over the TimeShift argument, so the period the user moved to survives
        // recreation, while TimeShift only sets the first period shown.
        if (savedInstanceState==null)
            mIntervalShift = getArguments().getInt("TimeShift");
        else
            mIntervalShift = savedInstanceState.getInt("mIntervalShift");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_budget, container, false);

        mLoadingView = view.findViewById(android.R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no sections. displayData fills it once data exists.
        mRecyclerView.setAdapter(new CategoriesArrayAdapter());

        mInterval = view.findViewById(R.id.interval_fragment);

        mIntervalButton = view.findViewById(R.id.button_interval);
        mIntervalButton.setOnClickListener(this);
        view.findViewById(R.id.button_back).setOnClickListener(this);
        view.findViewById(R.id.button_forward).setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the period offset is saved. The budgets come from the retained instance or from a
        // fresh load.
        outState.putInt("mIntervalShift", mIntervalShift);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a retained instance a task may already exist. If it finished without being cancelled,
        // setData has already stored mData, so only the new views need drawing. If it is still
        // running, its onPostExecute will call setData. In both cases the reference is dropped.
        if (mLoadDataTask != null) {
            if (mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED && !mLoadDataTask.isCancelled())
                displayData();
            mLoadDataTask = null;
        }
        else
            displayData();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentBudgetListener, otherwise attaching throws.
        if ( context instanceof FragmentBudgetListener)
            mListener = (FragmentBudgetListener) context;
        else
            throw new ClassCastException(context.toString() + " must implemenet FragmentBudgets.FragmentBudgetsListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the editors or the history screen, whatever its request or result code,
        // triggers a reload.
        updateData();
    }

    /**
     * The four ids are the current filter with one of them replaced by the clicked group's id, and
     * shift lets the new screen open on the same period.
     */
    public interface FragmentBudgetListener {
        void onDrillDown(String name, long categoryId, long familyId, long payeeId, long projectId, int shift);
    }

    /**
     * Expects two values: params[0] is the entry id and params[1] is the kind, where 0 deletes a
     * category and anything else deletes a budget.
     */
    static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {

        DeleteEntryTask() {
        }

        @Override
        protected Void doInBackground(Long... params) {
            DataBase.InitUndo(DataBase.UNDO_DELETE);
            // InitUndo runs before the delete so that DataBase.Undo, called from the Snackbar
            // action, can restore the entry.
            if (params[1]==0)
                DataBase.DeleteCategory(params[0]);
            else
                DataBase.DeleteBudget(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Starts the automatic sync upload on the main thread once the delete has finished.
            SydezaFinanceApplication.UploadAutoSyncData();
        }

    }

    /**
     * Copies the filter into its own fields at construction, so later changes to the fragment do
     * not affect a load in progress. It holds the fragment only weakly, so a pending load does not
     * keep a discarded fragment alive.
     */
    static class LoadDataTask extends AsyncTask<Void, Void, Void> {
        WeakReference<FragmentBudget> mFragment;
        private int mBudgetType;
        private long mCategoryID;
        private long mFamilyID;
        private long mPayeeID;
        private long mProjectID;
        private Budget[] mData;

        LoadDataTask(FragmentBudget fragment, int budgetType, long categoryId, long familyId, long payeeId, long projectID) {
            mFragment = new WeakReference<>(fragment);
            mBudgetType = budgetType;
            mCategoryID = categoryId;
            mFamilyID = familyId;
            mPayeeID = payeeId;
            mProjectID = projectID;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and stores the result for onPostExecute, which runs on the
            // main thread.
            mData = DataBase.GetBudgets(mBudgetType, mCategoryID, mFamilyID, mPayeeID, mProjectID, false, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips delivery if the fragment has been garbage-collected or the task was cancelled,
            // so a superseded load cannot overwrite newer data.
            if (mFragment.get() != null && !isCancelled()) {
                mFragment.get().setData(mData);
            }
        }
    }

    /**
     * Needs onCreateView to have run, because it shows mLoadingView right away, and displayData
     * fades that view out once the data arrives.
     */
    public void updateData() {
        mLoadingView.setVisibility(View.VISIBLE);
        // cancel(true) may also interrupt the worker thread of the older load.
        if (mLoadDataTask != null)
            mLoadDataTask.cancel(true);
        mLoadDataTask = new LoadDataTask(FragmentBudget.this, mBudgetType, mCategoryID, mFamilyID, mPayeeID, mProjectID);
        mLoadDataTask.execute();
    }

    /**
     * Called on the main thread from LoadDataTask.onPostExecute.
     */
    public void setData(Budget[] data) {
        mData = data;
        displayData();
    }

    public void displayData() {
        // A load can finish after the fragment has detached, and with no context there are no
        // resources or animations to use.
        if (getContext()==null)
            return;
        Animation animFadeOut = null;
        // The fade hides the loading view when it ends. It starts only if the view is visible, so
        // redraws from the period buttons do not animate.
        animFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }
        });

        if (mLoadingView.getVisibility()==View.VISIBLE)
            mLoadingView.startAnimation(animFadeOut);

        if (mData != null) {
            // With this preference on, budgets whose current period is not inRange are listed too.
            boolean showAll = DataBase.Preferences.getBoolean("BudgetShowAll",false);

            List<Section> sections = new ArrayList<>();
            // There are two kinds of sections: IsBudget true, which negates the stored amounts for
            // display, and false. The forecast pair receives the BI_FORTNIGHT_ODD budgets.
            Section section = new Section(getResources().getString(R.string.loc_1081), true);
            Section sectionDebets = new Section(getResources().getString(R.string.loc_26508), false);
            Section sectionForecastBudget = new Section(getResources().getString(R.string.loc_1081), true);
            Section sectionForecastDebets = new Section(getResources().getString(R.string.loc_26508), false);

            // These are taken from every budget that has a period at this shift, shown or not, so
            // the interval label can come from a budget that was filtered out.
            Date currentDate = null;
            Date currentEndDate = null;
            boolean hasFortnightOdd = false;
            boolean hasFortnightEven = false;
            for (Budget budget : mData) {
                Section targetSection;
                // Cleared first so that a budget with no period at this shift is left out rather
                // than keeping a period from an earlier shift.
                budget.currentHistory = null;

                // Present
                if (mIntervalShift==0) {
                    // Present period, taken from History[0].
                    budget.currentHistory = budget.History[0];
                }
                // History
                else if (mIntervalShift<0 && -mIntervalShift<budget.History.length) {
                    // For example, a shift of -2 needs History.length of at least 3 and reads
                    // History[2]. A shift further back leaves the budget without a period.
                    budget.currentHistory = budget.History[-mIntervalShift];
                }
                // Future
                else if (mIntervalShift>0 && mIntervalShift<budget.Forecast.length) {
                    // With Forecast.length 3, shift 1 reads Forecast[1] and shift 2 reads
                    // Forecast[0]. Shift 3 or more leaves the budget without a period.
                    budget.currentHistory = budget.Forecast[budget.Forecast.length-mIntervalShift-1];
                }

                if (budget.currentHistory!=null) {
                    currentDate = budget.currentHistory.BeginDate;
                    currentEndDate = budget.currentHistory.EndDate;

                    // The fortnight flags count only budgets that will be shown, and they later
                    // decide whether the interval label is blanked.
                    if (budget.currentHistory.inRange || showAll) {
                        hasFortnightOdd = hasFortnightOdd || budget.Interval == Budget.BI_FORTNIGHT_ODD;
                        hasFortnightEven = hasFortnightEven || budget.Interval == Budget.BI_FORTNIGHT_EVEN;

                        if (budget.IsBudget())
                            targetSection = section;
                        else
                            targetSection = sectionDebets;
                        // BI_FORTNIGHT_ODD budgets go to separate forecast sections. These reuse the
                        // same titles but sit right after their plain counterpart.
                        if (budget.Interval == Budget.BI_FORTNIGHT_ODD) {
                            // Replaces the plain section picked above, so an odd-fortnight budget
                            // lands in exactly one section.
                            if (budget.IsBudget())
                                targetSection = sectionForecastBudget;
                            else
                                targetSection = sectionForecastDebets;
                        }

                        // Intervals BI_CUSTOM and BI_DAY leave the section without dates, which hides the
                        // title's timeline. Otherwise each later budget overwrites Begin and End,
                        // so the last one wins.
                        if (budget.Interval != Budget.BI_CUSTOM && budget.Interval != Budget.BI_DAY) {
                            targetSection.Begin = budget.currentHistory.BeginDate;
                            targetSection.End = budget.currentHistory.EndDate;
                        }

                        // The id to group under. 0 puts the budget straight into the section's
                        // budget list.
                        long mainCategoryID;
                        switch (mGroupMode) {
                            case 0:
                                mainCategoryID = 0;
                                break;
                            case 1:
                                // GetTopParent receives the budget's own id and the filter's root
                                // id, and its result is used as a category id for grouping.
                                mainCategoryID = DataBase.GetTopParent(budget.CategoryID, mCategoryID);
                                break;
                            case 2:
                                mainCategoryID = DataBase.GetTopParent(budget.FamilyID, mFamilyID);
                                break;
                            case 3:
                                mainCategoryID = DataBase.GetTopParent(budget.PayeeID, mPayeeID);
                                break;
                            case 4:
                                mainCategoryID = DataBase.GetTopParent(budget.ProjectID, mProjectID);
                                break;
                            default:
                                mainCategoryID = 0;
                        }

                        // Each amount is multiplied by the rate from the budget's currency to the
                        // default currency, so sections mix currencies in one unit. For example,
                        // -100 at a rate of 2 adds -200.
                        targetSection.Amount = targetSection.Amount + budget.currentHistory.Amount * DataBase.GetExRate(budget.CurrencyID, DataBase.GetDefaultCurrencyID());
                        targetSection.FactAmount = targetSection.FactAmount + budget.currentHistory.FactAmount * DataBase.GetExRate(budget.CurrencyID, DataBase.GetDefaultCurrencyID());
                        if (mainCategoryID == 0) {
                            targetSection.Budgets.add(budget);
                        } else {
                            // Linear search within this section only, so the same group can appear
                            // once in each section it has budgets in.
                            Category existingCategory = null;
                            for (Category category : targetSection.Categories) {
                                if (category.ID() == mainCategoryID) {
                                    existingCategory = category;
                                    break;
                                }
                            }
                            if (existingCategory != null) {
                                existingCategory.Amount = existingCategory.Amount + budget.currentHistory.Amount * DataBase.GetExRate(budget.CurrencyID, DataBase.GetDefaultCurrencyID());
                                existingCategory.FactAmount = existingCategory.FactAmount + budget.currentHistory.FactAmount * DataBase.GetExRate(budget.CurrencyID, DataBase.GetDefaultCurrencyID());
                            } else {
                                // The first budget of a group sets the totals, and later budgets
                                // of that group add to them in the branch above.
                                Category category = DataBase.GetCategory(mainCategoryID);
                                category.Amount = budget.currentHistory.Amount * DataBase.GetExRate(budget.CurrencyID, DataBase.GetDefaultCurrencyID());
                                category.FactAmount = budget.currentHistory.FactAmount * DataBase.GetExRate(budget.CurrencyID, DataBase.GetDefaultCurrencyID());

                                targetSection.Categories.add(category);
                            }
                        }
                    }
                }
            }

            // Both comparators order rows by name, ignoring case. Categories and budgets are
            // sorted separately because the adapter shows all categories of a section before its
            // budgets.
            Comparator<com.sydeza.finance.database.Category> categoryComparator = new Comparator<com.sydeza.finance.database.Category>() {
                @Override
                public int compare(com.sydeza.finance.database.Category o1, com.sydeza.finance.database.Category o2) {
                    return o1.Name.compareToIgnoreCase(o2.Name);
                }
            };

            Comparator<com.sydeza.finance.database.Budget> budgetComparator = new Comparator<com.sydeza.finance.database.Budget>() {

                @Override
                public int compare(com.sydeza.finance.database.Budget o1, com.sydeza.finance.database.Budget o2) {
                    return o1.Name.compareToIgnoreCase(o2.Name);
                }
            };

            Collections.sort(section.Budgets, budgetComparator);
            Collections.sort(sectionDebets.Budgets, budgetComparator);
            Collections.sort(section.Categories, categoryComparator);
            Collections.sort(sectionDebets.Categories, categoryComparator);

            Collections.sort(sectionForecastBudget.Budgets, budgetComparator);
            Collections.sort(sectionForecastDebets.Budgets, budgetComparator);
            Collections.sort(sectionForecastBudget.Categories, categoryComparator);
            Collections.sort(sectionForecastDebets.Categories, categoryComparator);

            // Sections with no rows are dropped. The rest appear as budgets, forecast budgets,
            // debets, forecast debets.
            if (!section.Categories.isEmpty() || !section.Budgets.isEmpty())
                sections.add(section);
            if (!sectionForecastBudget.Categories.isEmpty() || !sectionForecastBudget.Budgets.isEmpty())
                sections.add(sectionForecastBudget);
            if (!sectionDebets.Categories.isEmpty() || !sectionDebets.Budgets.isEmpty())
                sections.add(sectionDebets);
            if (!sectionForecastDebets.Categories.isEmpty() || !sectionForecastDebets.Budgets.isEmpty())
                sections.add(sectionForecastDebets);

            // The empty view appears when nothing qualifies, for example when every budget has no
            // period at this shift or is out of range with showAll off.
            mEmptyView.setVisibility(sections.isEmpty() ? View.VISIBLE : View.GONE);
            // The period navigation is hidden for budget type BI_CUSTOM and when no budgets were loaded.
            mInterval.setVisibility(mBudgetType == Budget.BI_CUSTOM || mData.length == 0 ? View.GONE : View.VISIBLE);
            // The interval label is blank for budget type BI_CUSTOM, and also when both BI_FORTNIGHT_ODD and
            // BI_FORTNIGHT_EVEN budgets are shown. Otherwise it shows the period of the last budget that
            // had one.
            if (currentDate != null && currentEndDate != null && (!hasFortnightEven || !hasFortnightOdd) && mBudgetType != Budget.BI_CUSTOM)
                mIntervalButton.setText(DataBase.FormatInterval(getContext(), currentDate, currentEndDate));
            else
                mIntervalButton.setText(null);

            ((CategoriesArrayAdapter) mRecyclerView.getAdapter()).setData(sections);
        } else {
            // No data yet, so a load starts. Its setData calls back into this method.
            updateData();
        }

    }

    /**
     * Regrouping is done by reloading from the database, after which displayData groups by the new
     * mode.
     */
    public void setGroupMode(int groupMode) {
        mGroupMode = groupMode;
        updateData();
    }

    public void clearData() {
        // The next displayData call will start a fresh load.
        mData = null;
    }

    public void addBudget() {
        // The new budget's editor receives the fragment's budget type. onActivityResult reloads
        // when it returns.
        Intent edit = new Intent(getActivity(), ActivityEditBudget.class);
        edit.putExtra("com.sydeza.finance.budgetType", mBudgetType);
        startActivityForResult(edit, 0);
    }

    @Override
    public void onClick(View v) {
        // The period buttons only move the offset and redraw the cached budgets without querying
        // the database. The interval button jumps back to the present.
        switch (v.getId()) {
            case R.id.button_back:
                mIntervalShift--;
                displayData();
                break;
            case R.id.button_forward:
                mIntervalShift++;
                displayData();
                break;
            case R.id.button_interval:
                mIntervalShift = 0;
                displayData();
                break;
        }

    }

    public void deleteEntry(final long entryId, int entryType, View anchorView) {
        // Callers pass 0 for a category and 1 for a budget. AsyncTask.execute runs tasks one after
        // another on a shared serial executor, so the reload started next runs after the delete.
        new DeleteEntryTask().execute(entryId, (long) entryType);
        updateData();

        // The Snackbar action restores the entry through the undo record made in DeleteEntryTask
        // and reloads.
        Snackbar.make(anchorView, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs on the main thread inside the click handler.
                        DataBase.Undo();
                        updateData();
                    }
                }).show();
    }

    /**
     * Amount and FactAmount are sums in the default currency. Begin and End hold the period for
     * the title timeline and stay null when no budget supplied dates. IsBudget selects sign
     * flipping and colouring.
     */
    private static class Section {
        String Name;
        double Amount, FactAmount;
        Date Begin, End;
        boolean IsBudget;
        ArrayList<Budget> Budgets;
        ArrayList<com.sydeza.finance.database.Category> Categories;

        Section(String name, boolean isBudget) {
            IsBudget = isBudget;
            Name = name;
            Amount = 0;
            FactAmount = 0;
            Budgets = new ArrayList<>();
            Categories = new ArrayList<>();
        }
    }

    /**
     * Draws a section header with totals and a timeline of the period showing how far today lies
     * within it.
     */
    private class TitleViewHolder extends  BaseViewHolder {
        private TextView mIntervalBegin;
        private TextView mIntervalEnd;
        private View mTodayView;
        private View mProgressStart;
        private View mProgressEnd;
        private View mCenterPart;
        ProgressBar mProgressBarBackground;

        public TitleViewHolder(View view) {
            super(view);
            mProgressBarBackground = view.findViewById(R.id.progress_bar_background);
            // A maximum of 1000 makes progress a per-mille share of the elapsed period.
            mProgressBarBackground.setMax(1000);
            mTodayView = view.findViewById(R.id.today_progress);
            mProgressStart = view.findViewById(R.id.progress_start);
            mProgressEnd = view.findViewById(R.id.progress_end);
            mIntervalBegin = view.findViewById(R.id.interval_begin);
            mIntervalEnd = view.findViewById(R.id.interval_end);
            mCenterPart = view.findViewById(R.id.center_part);
        }

        public void bindSection(Section section) {
            mNameText.setText(section.Name);
            if (section.Begin!=null && section.End!=null) {
                // Budget sections negate the stored values. For example, Amount -500 and
                // FactAmount -200 give goal 500, amount 200 and remainder 300, shown in green
                // because 200 is not above 500.
                double goal = section.IsBudget ? -section.Amount : section.Amount;
                double amount = section.IsBudget ? -section.FactAmount : section.FactAmount;
                double remainder = goal - amount;

                mGoalText.setText(DataBase.FormatCurrency(goal, DataBase.GetDefaultCurrencyID(), true));
                mAmountText.setText(DataBase.FormatCurrency(amount, DataBase.GetDefaultCurrencyID()));
                mRemainderText.setText(DataBase.FormatCurrency(remainder, DataBase.GetDefaultCurrencyID()));

                // For budgets the remainder turns red once spending exceeds the goal. For other
                // sections the amount is red when negative, plain below the goal, and green at or
                // above it.
                if (section.IsBudget)
                    mRemainderText.setTextColor(ContextCompat.getColor(getContext(), amount > goal ? R.color.colorRed : R.color.colorGreen));
                else
                    mAmountText.setTextColor(ContextCompat.getColor(getContext(), amount < 0 ? R.color.colorRed : amount < goal ? R.color.textColorPrimary : R.color.colorGreen));

                mTodayView.setVisibility(View.VISIBLE);

                // Counts days inclusively from whole day numbers. Begin on day 100 and End on day
                // 129 give 30, and today on day 110 gives 11.
                float day_count = Long.valueOf(section.End.getTime() / Utils.MILSEC_PER_DAY
                        - (section.Begin.getTime() / Utils.MILSEC_PER_DAY - 1)).floatValue();

                float today = Long.valueOf(DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY
                        - (section.Begin.getTime() / Utils.MILSEC_PER_DAY - 1)).floatValue();

                mIntervalBegin.setText(DataBase.FormatDate(section.Begin));
                mIntervalEnd.setText(DataBase.FormatDate(section.End));

                // Continuing the example, 1000 * 11 / 30 gives progress 366, and the left and
                // right parts get weights 0.366 and 0.634 so the today marker sits at that point.
                if (day_count>0) {
                    mProgressBarBackground.setProgress(Float.valueOf(1000 * (today / day_count)).intValue());
                    mLeftPart.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, today / day_count));
                    mRightPart.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1 - today / day_count));
                    // The start and centre markers appear once today is on or after the first day.
                    // The end marker appears only when the bar is full, which happens from the
                    // last day on because ProgressBar caps progress at its maximum.
                    mProgressStart.setVisibility(today > 0 ? View.VISIBLE : View.INVISIBLE);
                    mCenterPart.setVisibility(today > 0 ? View.VISIBLE : View.INVISIBLE);
                    mProgressEnd.setVisibility(mProgressBarBackground.getProgress() >= 1000 ? View.VISIBLE : View.INVISIBLE);
                }
                else {
                    // A period of zero or fewer days draws no end or centre marker.
                    mProgressEnd.setVisibility(View.INVISIBLE);
                    mCenterPart.setVisibility(View.INVISIBLE);
                }
            } else {
                // Sections without dates, such as those holding only BI_CUSTOM or BI_DAY budgets,
                // show no timeline.
                mTodayView.setVisibility(View.GONE);
                mProgressEnd.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shares the three progress bars and the icon views between category and budget rows. Each bar
     * runs from 0 to 1000.
     */
    private class BaseBudgetViewHolder extends BaseViewHolder {
        ProgressBar mProgressBar;
        ProgressBar mProgressBarRed;
        ProgressBar mProgressBarBlue;

        View mTodayView;

        protected ImageView mIcon;
        protected TextView mIconText;
        protected View mIconBackground;

        BaseBudgetViewHolder(View view) {
            super(view);
            mTodayView = view.findViewById(R.id.today_progress);
            mIcon = view.findViewById(R.id.icon);
            mIconText = view.findViewById(R.id.icon_text);
            mIconBackground = view.findViewById(R.id.icon_background);
            mProgressBarRed = view.findViewById(R.id.progress_bar_red);
            mProgressBarBlue = view.findViewById(R.id.progress_bar_blue);
            mProgressBar = view.findViewById(R.id.progress_bar);
            mProgressBar.setMax(1000);
            mProgressBarRed.setMax(1000);
            mProgressBarBlue.setMax(1000);
        }
    }

    /**
     * The bind methods are empty defaults, so the adapter can call any of them on any holder. Each
     * subclass overrides only the one that matches its view type.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView mNameText;
        TextView mGoalText;
        protected TextView mAmountText;
        TextView mRemainderText;

        View mLeftPart;
        View mRightPart;

        BaseViewHolder(View view) {
            super(view);

            mNameText = view.findViewById(R.id.name);
            mGoalText = view.findViewById(R.id.goal);
            mAmountText = view.findViewById(R.id.amount);
            mRemainderText = view.findViewById(R.id.remainder);

            mLeftPart = view.findViewById(R.id.left_part);
            mRightPart = view.findViewById(R.id.right_part);
        }

        public void bindSection(Section data) {
        }

        public void bindCategory(Section section, com.sydeza.finance.database.Category data) {
        }

        public void bindBudget(Budget data) {
        }
    }

    /**
     * Flattens the sections into one list in which each title is followed by that section's
     * categories and then its budgets.
     */
    private class CategoriesArrayAdapter extends RecyclerView.Adapter<BaseViewHolder>
    {
        public List<Section> mValues = new ArrayList<>();

        /**
         * Walks the sections and subtracts each block. With section A holding 2 categories and 1
         * budget, and B holding 3 budgets, position 0 is A's title, 1 and 2 are categories, 3 is a
         * budget, 4 is B's title and 5 to 7 are budgets. A position past the end yields 0.
         */
        @Override
        public int getItemViewType(int position) {
            for (Section section : mValues) {
                if (position<=0)
                    return 0;

                position--;
                if (position<section.Categories.size())
                    return 1;

                position = position - section.Categories.size();
                if (position<section.Budgets.size())
                    return 2;

                position = position - section.Budgets.size();
            }
            return 0;
        }

        CategoriesArrayAdapter() {
        }

        public void setData(List<Section> data)
        {
            mValues = data;
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 uses the title layout. Types 1 and 2 share the row layout and differ
            // only in the holder class.
            if (viewType==0)
                return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_budget_title, parent, false));
            else if (viewType==1)
                return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_budget, parent, false));
            else
                return new BudgetViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_budget, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Repeats the walk of getItemViewType, so both must stay in step or a holder would
            // receive a bind call it ignores.
            for (Section section : mValues) {
                if (position<=0) {
                    holder.bindSection(section);
                    return;
                }

                position--;
                if (position<section.Categories.size()) {
                    holder.bindCategory(section, section.Categories.get(position));
                    return;
                }

                position = position - section.Categories.size();
                if (position<section.Budgets.size()) {
                    holder.bindBudget(section.Budgets.get(position));
                    return;
                }

                position = position - section.Budgets.size();
            }
        }

        @Override
        public int getItemCount() {
            // One title per section plus its rows. The example above gives 1 + 3 + 1 + 3 = 8.
            int count = 0;
            for (Section section : mValues) {
                count++;
                count = count + section.Categories.size() + section.Budgets.size();
            }

            return count;
        }
    }

    /**
     * Shows one grouped total. Clicking it drills down with the group's id in place of the
     * matching filter id.
     */
    private class CategoryViewHolder extends BaseBudgetViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        private com.sydeza.finance.database.Category mCategory;

        CategoryViewHolder(View view) {
            super(view);
            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        public void bindCategory(Section section, com.sydeza.finance.database.Category category) {
            mCategory = category;
            // The red bar is used for budget sections and the blue bar for the others.
            mProgressBarRed.setVisibility(section.IsBudget ? View.VISIBLE : View.INVISIBLE);
            mProgressBarBlue.setVisibility(section.IsBudget ? View.INVISIBLE : View.VISIBLE);

            // Totals here are in the default currency because displayData converted them when
            // summing.
            Utils.setCategoryImage(getContext().getAssets(), mIcon, mIconText, mIconBackground, category.ImageIndex, category.Name, category.ID());
            mNameText.setText(mCategory.Name);
            double goal = section.IsBudget ? -category.Amount : category.Amount;
            double amount = section.IsBudget ? -category.FactAmount : category.FactAmount;
            double remainder = goal - amount;

            mGoalText.setText(DataBase.FormatCurrency(goal, DataBase.GetDefaultCurrencyID(), true));
            mAmountText.setText(DataBase.FormatCurrency(amount, DataBase.GetDefaultCurrencyID()));
            mRemainderText.setText(DataBase.FormatCurrency(remainder, DataBase.GetDefaultCurrencyID()));

            if (section.IsBudget)
                mRemainderText.setTextColor(ContextCompat.getColor(getContext(), amount > goal ? R.color.colorRed : R.color.colorGreen));
            else
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), amount < 0 ? R.color.colorRed : amount < goal ? R.color.textColorPrimary : R.color.colorGreen));

            // The -1 defaults fail the check below, so sections without dates fall to the plain
            // progress branch.
            float day_count = -1;
            float today = -1;
            float progress = 0;
            if (section.Begin!=null && section.End!=null) {
                day_count = Long.valueOf(section.End.getTime() / Utils.MILSEC_PER_DAY
                        - (section.Begin.getTime() / Utils.MILSEC_PER_DAY - 1)).floatValue();

                today = Long.valueOf(DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY
                        - (section.Begin.getTime() / Utils.MILSEC_PER_DAY - 1)).floatValue();

                // Progress is spending as per mille of the goal, and 0 when the goal is not
                // positive. A goal of 500 with 200 spent gives 400.
                progress = goal>1e-13 ? Double.valueOf(amount / goal * 1000).floatValue() : 0;
            }

            // For category rows the marker depends on the fragment's budget type rather than on a
            // budget interval. Types BI_CUSTOM and BI_DAY never show it.
            if (day_count>0 && today>0 && today<day_count && mBudgetType != Budget.BI_DAY && mBudgetType != Budget.BI_CUSTOM) {
                // The main bar shows the smaller of spending and elapsed time, and the coloured
                // bar below shows the full spending. With 400 spent and 366 elapsed, the main bar
                // shows 366 and the red bar 400.
                mProgressBar.setProgress(Float.valueOf(Math.min(progress, 1000 * (today / day_count))).intValue());
                mTodayView.setVisibility(View.VISIBLE);
                if (day_count>0) {
                    mLeftPart.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, today / day_count));
                    mRightPart.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1 - today / day_count));
                }
                if (section.IsBudget)
                    mProgressBarRed.setProgress(Float.valueOf(progress).intValue());
                else
                    mProgressBarBlue.setProgress(Float.valueOf(progress).intValue());
            }
            else {
                // Outside the period, or for day and custom types, the marker is hidden, the main
                // bar shows spending alone and the coloured bars are cleared.
                mTodayView.setVisibility(View.INVISIBLE);
                mProgressBar.setProgress(Float.valueOf(progress).intValue());
                mProgressBarRed.setProgress(0);
                mProgressBarBlue.setProgress(0);
            }
        }

        @Override
        public void onClick(View v) {
            // Id 0 is skipped. Group mode 0 creates no category rows, so it has no case here.
            if (mCategory!=null && mCategory.ID()!=0) {
                switch (mGroupMode) {
                    case 1:
                        mListener.onDrillDown(mCategory.Name, mCategory.ID(), mFamilyID, mPayeeID, mProjectID, mIntervalShift);
                        break;
                    case 2:
                        mListener.onDrillDown(mCategory.Name, mCategoryID, mCategory.ID(), mPayeeID, mProjectID, mIntervalShift);
                        break;
                    case 3:
                        mListener.onDrillDown(mCategory.Name, mCategoryID, mFamilyID, mCategory.ID(), mProjectID, mIntervalShift);
                        break;
                    case 4:
                        mListener.onDrillDown(mCategory.Name, mCategoryID, mFamilyID, mPayeeID, mCategory.ID(), mIntervalShift);
                        break;
                }
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built only for rows bound to a category with a non-zero id.
            if (mCategory!=null && mCategory.ID()!=0) {
                menu.setHeaderTitle(mCategory.Name);
                menu.add(0, R.id.button_edit, 2, R.string.loc_5).setOnMenuItemClickListener(this);
                menu.add(0, R.id.button_delete, 3, R.string.loc_6).setOnMenuItemClickListener(this);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mCategory!=null && mCategory.ID()!=0) {
                switch (item.getItemId()) {
                    case R.id.button_edit:
                        Intent edit = new Intent(FragmentBudget.this.getContext(), ActivityEditCategory.class);
                        edit.putExtra("com.sydeza.finance.categoryID", mCategory.ID());
                        startActivityForResult(edit, 0);
                        return true;
                    case R.id.button_delete:
                        // For a read-only category, Delete does nothing but still reports the item
                        // as handled.
                        if (!DataBase.isCategoryReadOnly(mCategory)) {
                            deleteEntry(mCategory.ID(), 0, mRecyclerView);
                        }
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Shows one budget's own period in its own currency. A click opens its history, and the
     * context menu offers edit, copy and delete.
     */
    private class BudgetViewHolder extends BaseBudgetViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener  {
        private Budget mBudget;

        BudgetViewHolder(View view) {
            super(view);
            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        public void bindBudget(Budget budget) {
            mBudget = budget;
            mProgressBarRed.setVisibility(mBudget.IsBudget() ? View.VISIBLE : View.INVISIBLE);
            mProgressBarBlue.setVisibility(mBudget.IsBudget() ? View.INVISIBLE : View.VISIBLE);

            mNameText.setText(budget.Name);
            // Budget rows hide the icon background.
            mIconBackground.setVisibility(View.INVISIBLE);

            // A budget without a period at this shift keeps only its name and bar visibility from
            // this bind.
            if (mBudget.currentHistory==null)
                return;

            double goal = mBudget.IsBudget() ? -budget.currentHistory.Amount : budget.currentHistory.Amount;
            double amount = mBudget.IsBudget() ? -budget.currentHistory.FactAmount : budget.currentHistory.FactAmount;
            double remainder = goal - amount;

            // Unlike title and category rows, amounts here are formatted in the budget's own
            // currency because they are not converted.
            mGoalText.setText(DataBase.FormatCurrency(goal, mBudget.CurrencyID, true));
            mAmountText.setText(DataBase.FormatCurrency(amount, mBudget.CurrencyID));
            mRemainderText.setText(DataBase.FormatCurrency(remainder, mBudget.CurrencyID));
            if (mBudget.IsBudget())
                mRemainderText.setTextColor(ContextCompat.getColor(getContext(), amount > goal ? R.color.colorRed : R.color.colorGreen));
            else
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), amount < 0 ? R.color.colorRed : amount < goal ? R.color.textColorPrimary : R.color.colorGreen));

            // Uses the same inclusive day count as the title, but over the budget's own current
            // period.
            float day_count = Long.valueOf(mBudget.currentHistory.EndDate.getTime() / Utils.MILSEC_PER_DAY
                    - (mBudget.currentHistory.BeginDate.getTime() / Utils.MILSEC_PER_DAY - 1)).floatValue();

            float today = Long.valueOf(DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY
                    - (mBudget.currentHistory.BeginDate.getTime() / Utils.MILSEC_PER_DAY - 1)).floatValue();

            float progress = goal>1e-13 ? Double.valueOf(amount / goal * 1000).floatValue() : 0;

            // The today marker and the split bars appear only while today lies strictly inside the
            // period. Intervals BI_CUSTOM and BI_DAY never show it.
            if (day_count>0 && today>0 && today<day_count && mBudget.Interval != Budget.BI_DAY && mBudget.Interval != Budget.BI_CUSTOM) {
                // Same split as for category rows, except that day and custom intervals are
                // checked on the budget itself rather than on the fragment's budget type.
                mProgressBar.setProgress(Float.valueOf(Math.min(progress, 1000 * (today / day_count))).intValue());
                mTodayView.setVisibility(View.VISIBLE);
                if (day_count>0) {
                    mLeftPart.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, today / day_count));
                    mRightPart.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1 - today / day_count));
                }
                if (mBudget.IsBudget())
                    mProgressBarRed.setProgress(Float.valueOf(progress).intValue());
                else
                    mProgressBarBlue.setProgress(Float.valueOf(progress).intValue());
            }
            else {
                mTodayView.setVisibility(View.INVISIBLE);
                mProgressBar.setProgress(Float.valueOf(progress).intValue());
                mProgressBarRed.setProgress(0);
                mProgressBarBlue.setProgress(0);
            }
        }

        @Override
        public void onClick(View v) {
            // The history screen's result comes back to onActivityResult, which reloads.
            Intent edit = new Intent(getContext(), ActivityBudgetHistory.class);
            edit.putExtra("com.sydeza.finance.budgetID", mBudget.ID());
            startActivityForResult(edit, 0);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(mBudget.Name);
            menu.add(0, R.id.button_edit, 2, R.string.loc_5).setOnMenuItemClickListener(this);
            menu.add(0, R.id.button_copy, 3, R.string.loc_10).setOnMenuItemClickListener(this);
            MenuItem deleteMenu = menu.add(0, R.id.button_delete, 4, R.string.loc_6);
            deleteMenu.setOnMenuItemClickListener(this);
            // The item stays in the menu, but it is disabled for read-only budgets.
            deleteMenu.setEnabled(!DataBase.isBudgetReadOnly(mBudget));
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.button_edit:
                    Intent edit = new Intent(FragmentBudget.this.getContext(), ActivityEditBudget.class);
                    edit.putExtra("com.sydeza.finance.budgetID", mBudget.ID());
                    startActivityForResult(edit, 0);
                    return true;
                case R.id.button_copy:
                    Intent copy = new Intent(FragmentBudget.this.getContext(), ActivityEditBudget.class);
                    copy.putExtra("com.sydeza.finance.budgetID", mBudget.ID());
                    // The copy flag makes the editor start from this budget's values.
                    copy.putExtra("com.sydeza.finance.copyEntry", true);
                    startActivityForResult(copy, 0);
                    return true;
                case R.id.button_delete:
                    // Kind 1 makes DeleteEntryTask call DeleteBudget.
                    deleteEntry(mBudget.ID(), 1, mRecyclerView);
                    return true;
            }
            return false;
        }
    }


}
