/*
 * Shows the loans as a sectioned list. An AsyncTask loads every loan, and displayData then filters
 * them by the drill-down ids and the text filter. It also sums remainders in the default currency
 * per section and per group, and gives the sections to the RecyclerView adapter. mData is the
 * cache: when it is null, displayData starts a load, and the task's onPostExecute calls
 * displayData again with the result. Group mode and filter survive recreation through the saved
 * state, while the drill-down ids come only from the arguments. Clicks go to the host activity,
 * which must implement FragmentLoansListener.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The loan list in two sections, loans given and loans taken, grouped by the top category, family,
 * payee or project under the drill-down ids (group mode 1-4), or one row per loan (mode 0).
 */
public class FragmentLoans extends Fragment {
    /**
     * 0 gives one row per loan; 1 to 4 group by category, family, payee or project, following the
     * switch in displayData.
     */
    private int mGroupMode;
    /**
     * Kept as typed; displayData trims and upper-cases a copy before matching.
     */
    private String mFilter;
    /**
     * Drill-down ids; 0 puts no limit on that dimension.
     */
    private long mCategoryID;
    private long mFamilyID;
    private long mPayeeID;
    private long mProjectID;
    /**
     * Every loan from the last load, before any filtering; null until a load finishes, or after
     * clearData.
     */
    private Loan[] mData;
    /**
     * The load in progress, or null; updateData cancels it before starting a new one.
     */
    private LoadDataTask mLoadDataTask;

    private View mLoadingView;
    private View mEmptyView;
    private RecyclerView mRecyclerView;

    /**
     * The attached activity, set in onAttach and cleared in onDetach.
     */
    FragmentLoansListener mListener;

    static FragmentLoans newInstance(String title, int groupMode, String filter, long categoryID, long familyID, long payeeID, long projectID) {
        FragmentLoans fragment = new FragmentLoans();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("GroupMode", groupMode);
        args.putString("Filter", filter);
        args.putLong("CategoryID", categoryID);
        args.putLong("FamilyID", familyID);
        args.putLong("PayeeID", payeeID);
        args.putLong("ProjectID", projectID);
        fragment.setArguments(args);
        return fragment;
    }

    public interface FragmentLoansListener {
        void onDataUpdated();

        void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID);

        void onLoanSelected(long loanID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mData, so a rotation redisplays without reloading.
        setRetainInstance(true);
        // The drill-down ids never change for this fragment, so they are always read from the
        // arguments and never saved.
        mCategoryID = getArguments().getLong("CategoryID");
        mFamilyID = getArguments().getLong("FamilyID");
        mPayeeID = getArguments().getLong("PayeeID");
        mProjectID = getArguments().getLong("ProjectID");
        if (savedInstanceState == null) {
            mGroupMode = getArguments().getInt("GroupMode");
            // The empty default keeps mFilter non-null, which updateData(String) and displayData
            // need because they call methods on it.
            mFilter = getArguments().getString("Filter", "");
        } else {
            mGroupMode = savedInstanceState.getInt("mGroupMode");
            mFilter = savedInstanceState.getString("mFilter", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loans, container, false);
        mLoadingView = view.findViewById(android.R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no sections; displayData fills it.
        mRecyclerView.setAdapter(new LoansArrayAdapter());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By now the views exist, so displayData gets past its null check and either shows mData
        // or starts a load.
        displayData();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mGroupMode", mGroupMode);
        outState.putString("mFilter", mFilter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Casts the context to the listener; any other host fails at attach time rather than at
        // the first click.
        if (context instanceof FragmentLoansListener)
            mListener = (FragmentLoansListener) context;
        else
            throw new ClassCastException(context.toString() + " must implement FragmentLoans.FragmentLoansListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from the edit screen started by addLoan may have changed loans, so the list
        // reloads whatever the result code, and the host is told.
        updateData();
        mListener.onDataUpdated();
    }

    /**
     * Static, with a weak reference, so a running load does not keep the fragment alive; a result
     * for a collected fragment is dropped.
     */
    static class LoadDataTask extends AsyncTask<Boolean, Void, Loan[]> {
        WeakReference<FragmentLoans> mFragment;

        LoadDataTask(FragmentLoans fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected Loan[] doInBackground(Boolean... all) {
            // The four zero ids ask for loans of every category, family, payee and project; the
            // flag comes from the ShowAllLoans preference, and drill-down filtering happens later
            // in displayData.
            return DataBase.GetLoans(0, 0, 0, 0, all[0]);
        }

        @Override
        protected void onPostExecute(Loan[] loans) {
            // A cancelled task's result is thrown away, so an older load cannot overwrite the data
            // of a newer one.
            if (mFragment.get() != null && !isCancelled()) {
                mFragment.get().mLoadDataTask = null;
                mFragment.get().mData = loans;
                mFragment.get().displayData();
            }
        }
    }

    public void updateData() {
        // Before onCreateView there is no progress view to show and nothing is loaded; displayData
        // will start the load later.
        if (!isAdded() || mLoadingView == null)
            return;
        mLoadingView.setVisibility(View.VISIBLE);
        if (mLoadDataTask != null)
            mLoadDataTask.cancel(true);
        mLoadDataTask = new LoadDataTask(this);
        // The preference counts as true when it was never set.
        mLoadDataTask.execute(DataBase.Preferences.getBoolean("com.sydeza.finance.ShowAllLoans", true));
    }

    /**
     * The text filter works on the loaded loans, so a new filter only redisplays.
     */
    public void updateData(String filter) {
        // Null is ignored, and so is a change only in letter case, since matching upper-cases both
        // sides; no reload is needed because filtering works on mData.
        if (filter == null || mFilter.equalsIgnoreCase(filter))
            return;
        mFilter = filter;
        displayData();
    }

    public void setGroupMode(int groupMode) {
        mGroupMode = groupMode;
        displayData();
    }

    public void clearData() {
        // A load in progress will set mData anyway, so it is left alone; otherwise the next
        // displayData reloads.
        if (mLoadDataTask == null)
            mData = null;
    }

    public void addLoan() {
        startActivityForResult(new Intent(getActivity(), ActivityEditLoan.class), 0);
    }

    /**
     * True when the entry is the drill-down id itself or lies below it, or when there is no
     * drill-down id.
     */
    private static boolean isUnder(long id, long rootID) {
        // The cheap comparisons come first, so GetTopParent is asked only when a drill-down id is
        // set and differs from the entry's own id.
        return rootID == 0 || id == rootID || DataBase.GetTopParent(id, rootID) != 0;
    }

    private boolean matchesFilter(Loan loan, String filter) {
        // The filter arrives trimmed and upper-cased from displayData, so a blank filter matches
        // every loan.
        if (filter.isEmpty())
            return true;
        // A loan matches when its name, comment, account name or any of its four category names
        // contains the filter; each text is upper-cased before the contains test.
        String[] texts = {loan.Name, loan.Comment, DataBase.GetAccountName(loan.AccountID),
                DataBase.GetCategoryName(loan.CategoryID), DataBase.GetCategoryName(loan.FamilyID),
                DataBase.GetCategoryName(loan.PayeeID), DataBase.GetCategoryName(loan.ProjectID)};
        for (String text : texts) {
            // Null texts are skipped instead of failing the match.
            if (text != null && text.toUpperCase().contains(filter))
                return true;
        }
        return false;
    }

    public void displayData() {
        // Does nothing until the view exists and the fragment has a context.
        if (getContext() == null || mLoadingView == null)
            return;
        if (mData == null) {
            // No data yet: start a load; onPostExecute calls back here with the result.
            updateData();
            return;
        }
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) { mLoadingView.setVisibility(View.GONE); }
        });
        // The fade runs only when the progress view is showing, and its listener hides the view at
        // the end.
        if (mLoadingView.getVisibility() == View.VISIBLE)
            mLoadingView.startAnimation(fadeOut);

        String filter = mFilter.trim().toUpperCase();
        long defaultCurrency = DataBase.GetDefaultCurrencyID();
        Section given = new Section(getResources().getString(R.string.loans_given));
        Section taken = new Section(getResources().getString(R.string.loans_taken));
        for (Loan loan : mData) {
            // A loan is shown only when each of its four ids lies under the matching drill-down id
            // and the text filter matches.
            if (!isUnder(loan.CategoryID, mCategoryID) || !isUnder(loan.FamilyID, mFamilyID) ||
                    !isUnder(loan.PayeeID, mPayeeID) || !isUnder(loan.ProjectID, mProjectID) ||
                    !matchesFilter(loan, filter))
                continue;
            // Example: a taken loan with Remainder -500 and GetExRate 2 adds 1000 to the taken
            // section and to its group.
            Section section = loan.IsCredit ? taken : given;
            // Credit loans are stored with negative amounts and shown positive, as on the loan's
            // own screen.
            double remainder = (loan.IsCredit ? -loan.Remainder : loan.Remainder) * DataBase.GetExRate(loan.CurrencyID, defaultCurrency);
            section.Amount += remainder;

            long groupID;
            switch (mGroupMode) {
                case 1: groupID = DataBase.GetTopParent(loan.CategoryID, mCategoryID); break;
                case 2: groupID = DataBase.GetTopParent(loan.FamilyID, mFamilyID); break;
                case 3: groupID = DataBase.GetTopParent(loan.PayeeID, mPayeeID); break;
                case 4: groupID = DataBase.GetTopParent(loan.ProjectID, mProjectID); break;
                default: groupID = 0;
            }
            // A group id of 0, which is always the case in mode 0, gives the loan its own row
            // instead of a group.
            if (groupID == 0) {
                section.Loans.add(loan);
                continue;
            }
            // A linear search keeps one Category per group id within a section; the same group can
            // appear in both sections, each with its own total.
            Category group = null;
            for (Category category : section.Categories) {
                if (category.ID() == groupID) {
                    group = category;
                    break;
                }
            }
            if (group == null) {
                // The category's Amount is reset because this object becomes the group's running
                // total.
                group = DataBase.GetCategory(groupID);
                group.Amount = 0;
                section.Categories.add(group);
            }
            group.Amount += remainder;
        }

        List<Section> sections = new ArrayList<>();
        for (Section section : new Section[]{given, taken}) {
            // Loans and groups are each sorted by name, ignoring case; the adapter puts the groups
            // before the loans in each section.
            Collections.sort(section.Loans, new Comparator<Loan>() {
                @Override public int compare(Loan l, Loan r) { return l.Name.compareToIgnoreCase(r.Name); }
            });
            Collections.sort(section.Categories, new Comparator<Category>() {
                @Override public int compare(Category l, Category r) { return l.Name.compareToIgnoreCase(r.Name); }
            });
            // A section with nothing in it gets no header.
            if (!section.Loans.isEmpty() || !section.Categories.isEmpty())
                sections.add(section);
        }
        mEmptyView.setVisibility(sections.isEmpty() ? View.VISIBLE : View.GONE);
        ((LoansArrayAdapter) mRecyclerView.getAdapter()).setData(sections);
    }

    /**
     * Amount is the section's remainder in the default currency.
     */
    private static class Section {
        String Name;
        double Amount;
        ArrayList<Category> Categories = new ArrayList<>();
        ArrayList<Loan> Loans = new ArrayList<>();

        Section(String name) {
            Name = name;
        }
    }

    private class LoansArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * There is no flat row list; positions are mapped onto sections on every call.
         */
        private List<Section> mValues = new ArrayList<>();

        void setData(List<Section> data) {
            mValues = data;
            notifyDataSetChanged();
        }

        // Each section is a header row, then its group rows, then its loans.
        @Override
        public int getItemViewType(int position) {
            // Example: given with 2 groups and 1 loan, then taken with 3 loans, gives a header at
            // 0, groups at 1 and 2, a loan at 3, a header at 4 and loans at 5 to 7.
            for (Section section : mValues) {
                if (position == 0)
                    return 0;
                position--;
                if (position < section.Categories.size())
                    return 1;
                position -= section.Categories.size();
                if (position < section.Loans.size())
                    return 2;
                position -= section.Loans.size();
            }
            // Reached only for a position past the end.
            return 0;
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0)
                return new HeaderViewHolder(inflater.inflate(R.layout.row_transaction_header, parent, false));
            if (viewType == 1)
                return new CategoryViewHolder(inflater.inflate(R.layout.row_transaction_category, parent, false));
            return new LoanViewHolder(inflater.inflate(R.layout.row_loan, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // Walks the same layout as getItemViewType, so each holder receives the bind call that
            // its subclass overrides.
            for (Section section : mValues) {
                if (position == 0) {
                    holder.bindSection(section);
                    return;
                }
                position--;
                if (position < section.Categories.size()) {
                    holder.bindCategory(section, section.Categories.get(position));
                    return;
                }
                position -= section.Categories.size();
                if (position < section.Loans.size()) {
                    holder.bindLoan(section.Loans.get(position));
                    return;
                }
                position -= section.Loans.size();
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;
            for (Section section : mValues)
                count += 1 + section.Categories.size() + section.Loans.size();
            return count;
        }
    }

    /**
     * Holds the two views that all three row layouts share; the bind methods do nothing here and
     * each subclass overrides only its own.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView mNameText;
        protected TextView mAmountText;

        BaseViewHolder(View itemView) {
            super(itemView);
            mNameText = itemView.findViewById(R.id.name);
            mAmountText = itemView.findViewById(R.id.amount);
        }

        void bindSection(Section section) {
        }

        void bindCategory(Section section, Category category) {
        }

        void bindLoan(Loan loan) {
        }
    }

    private class HeaderViewHolder extends BaseViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindSection(Section section) {
            mNameText.setText(section.Name);
            mAmountText.setText(DataBase.FormatCurrency(section.Amount, DataBase.GetDefaultCurrencyID(), true));
        }
    }

    private class CategoryViewHolder extends BaseViewHolder implements View.OnClickListener {
        private final ImageView mIcon;
        private final TextView mIconText;
        private final View mIconBackground;
        private final TextView mCommentText;
        private final TextView mPercentText;
        private Category mCategory;

        CategoryViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.icon);
            mIconText = itemView.findViewById(R.id.icon_text);
            mIconBackground = itemView.findViewById(R.id.icon_background);
            mCommentText = itemView.findViewById(R.id.comment);
            mPercentText = itemView.findViewById(R.id.percent);
            itemView.findViewById(R.id.clickable).setOnClickListener(this);
        }

        @Override
        void bindCategory(Section section, Category category) {
            mCategory = category;
            Utils.setCategoryImage(getContext().getAssets(), mIcon, mIconText, mIconBackground,
                    category.ImageIndex, category.Name, category.ID());
            mNameText.setText(category.Name);
            mCommentText.setText(category.Comment);
            mCommentText.setVisibility(category.Comment.isEmpty() ? View.GONE : View.VISIBLE);
            // The group's share of its section total; a total within 1E-13 of zero shows 0 instead
            // of dividing by it. Example: a group of 250 in a section of 1000 shows 25.0%.
            double percent = Math.abs(section.Amount) > 1E-13 ? category.Amount / section.Amount * 100.0 : 0.0;
            mPercentText.setText(DataBase.FormatDouble(percent, 1) + "%");
            mAmountText.setText(DataBase.FormatCurrency(category.Amount, DataBase.GetDefaultCurrencyID()));
        }

        @Override
        public void onClick(View v) {
            // Drilling down replaces only the id of the current group mode.
            switch (mGroupMode) {
                case 1: mListener.onDrillDown(mCategory.Name, mCategory.ID(), mFamilyID, mPayeeID, mProjectID); break;
                case 2: mListener.onDrillDown(mCategory.Name, mCategoryID, mCategory.ID(), mPayeeID, mProjectID); break;
                case 3: mListener.onDrillDown(mCategory.Name, mCategoryID, mFamilyID, mCategory.ID(), mProjectID); break;
                case 4: mListener.onDrillDown(mCategory.Name, mCategoryID, mFamilyID, mPayeeID, mCategory.ID()); break;
            }
        }
    }

    private class LoanViewHolder extends BaseViewHolder implements View.OnClickListener {
        private final TextView mCommentText;
        private final ProgressBar mProgressBar;
        private Loan mLoan;

        LoanViewHolder(View itemView) {
            super(itemView);
            mCommentText = itemView.findViewById(R.id.comment);
            mProgressBar = itemView.findViewById(R.id.progress_bar);
            // The progress is a percentage of RepayAmount already paid.
            mProgressBar.setMax(100);
            itemView.findViewById(R.id.clickable).setOnClickListener(this);
        }

        @Override
        void bindLoan(Loan loan) {
            mLoan = loan;
            // Credit loans are stored with negative amounts, so the signs are flipped for display,
            // as in displayData.
            double paid = loan.IsCredit ? -loan.Paid : loan.Paid;
            double remainder = loan.IsCredit ? -loan.Remainder : loan.Remainder;
            double repay = loan.IsCredit ? -loan.RepayAmount : loan.RepayAmount;
            mNameText.setText(loan.Name);
            mCommentText.setText(DataBase.FormatDate(loan.InitialDate) + " - " + DataBase.FormatDate(loan.ExpireDate));
            mAmountText.setText(DataBase.FormatCurrency(remainder, loan.CurrencyID, true));
            // An unpaid remainder after the end date is shown in red.
            mAmountText.setTextColor(ContextCompat.getColor(getContext(),
                    remainder > Utils.MinAmount && loan.ExpireDate.before(DataBase.CurrentDate()) ? R.color.colorRed : R.color.textColorPrimary));
            // Example: 300 paid of a repay amount of 1200 gives 25; the cast truncates, so 99.9
            // shows as 99, and a zero repay amount shows 0.
            mProgressBar.setProgress(Math.abs(repay) > 1e-13 ? (int) (paid / repay * 100.0) : 0);
        }

        @Override
        public void onClick(View v) {
            // The host opens the loan; mListener is set only while the fragment is attached.
            mListener.onLoanSelected(mLoan.ID());
        }
    }
}
