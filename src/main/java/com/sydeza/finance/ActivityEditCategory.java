/*
 * Edits one category, tag, family member, payee or project, held in a retained DataHolder that
 * loads it on a background task by the intent's ID. When the load completes, setData runs once and
 * displayData redraws after every change; the save runs on a background task and the screen
 * closes. The tree, found by walking parents up to a root, sets the title and limits which parents
 * the picker offers. The picker hides the category itself, and a chosen parent that would create a
 * cycle is refused. For a top-level category, the type radio group switches between the income and
 * expense roots.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Adds or edits a category, tag, family member, payee or project. Category.RootID holds the
 * parent: a category above it, or the root of its tree. Top-level categories of the category tree
 * sit under the income root (2) or the expense root (3), which the pickers show together as root 4.
 */
public class ActivityEditCategory extends BaseActivity implements
        Toolbar.OnMenuItemClickListener,
        View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the icon chooser's answer from the parent
     * picker's.
     */
    static final int SELECT_ICON_DIALOG = 0;
    static final int SELECT_PARENT_DIALOG = 1;

    private FrameLayout mLoadingView;
    private Toolbar mToolbar;

    private FloatingActionButton mSaveButton;
    /**
     * Shows the category's icon; tapping it opens the icon chooser.
     */
    private ImageButton mIcon;
    private EditText mNameText;
    private EditText mParentText;
    private EditText mCommentText;
    /**
     * Visible only for a top-level category.
     */
    private RadioGroup mTypeGroup;

    private DataHolder mDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_category);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.activity_edit_category);
        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());

        mIcon = findViewById(R.id.icon);
        mNameText = findViewById(R.id.name);
        mParentText = findViewById(R.id.parent);
        mCommentText = findViewById(R.id.comment);
        mTypeGroup = findViewById(R.id.type);
        mLoadingView = findViewById(android.R.id.empty);
        mSaveButton = findViewById(R.id.fab);

        // On first launch the holder is added and loads the category; the overlay stays until
        // setData runs.
        if (savedInstanceState == null) {
            mDataHolder = new DataHolder();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(mDataHolder, "DataHolder");
            fragmentTransaction.commit();
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            // After recreation the retained holder still has the category, so the form is redrawn
            // at once.
            mDataHolder = (DataHolder) getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
            displayData();
        }

        mIcon.setOnClickListener(this);
        mParentText.setOnClickListener(this);
        mSaveButton.setOnClickListener(v -> SaveAndClose());
        // Only shown for a top-level category, whose parent is the income or the expense root.
        mTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Example: a category under EXPENSE_ROOT that gets income checked moves to
            // INCOME_ROOT.
            if (mDataHolder.mCategory != null && isTopLevelCategory())
                mDataHolder.mCategory.RootID = checkedId == R.id.income ? DataBase.INCOME_ROOT : DataBase.EXPENSE_ROOT;
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        getSupportFragmentManager().putFragment(savedInstanceState, "DataHolder", mDataHolder);
    }

    @Override
    public void onClick(View v) {
        // Taps before the category has loaded are ignored.
        if (mDataHolder.mCategory == null)
            return;

        switch (v.getId()) {
            case R.id.icon:
                startActivityForResult(new Intent(this, ActivityChooseIconGroup.class), SELECT_ICON_DIALOG);
                break;
            case R.id.parent: {
                // The picker shows the whole tree of this category, without the category itself.
                Intent intent = new Intent(this, ActivityCategoryPicker.class);
                // A category under the income or expense root opens the picker at CATEGORY_ROOT,
                // so both sides are offered.
                intent.putExtra(Utils.ROOT_CATEGORY_ID_MESSAGE, getTreeRootID());
                intent.putExtra(Utils.HIDDEN_CATEGORY_ID_MESSAGE, mDataHolder.mCategory.ID());
                startActivityForResult(intent, SELECT_PARENT_DIALOG);
                break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (mDataHolder.mCategory == null) return false;

        if (item.getItemId() == R.id.action_save) {
            SaveAndClose();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mDataHolder.mCategory == null)
            return;

        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_ICON_DIALOG)
                mDataHolder.mCategory.ImageIndex = data.getIntExtra(Utils.IMAGE_INDEX_MESSAGE, 0);
            if (requestCode == SELECT_PARENT_DIALOG) {
                // Example: with category A above B, choosing B as A's parent walks from B up to A,
                // finds A and is refused, so RootID stays as it was. A new category has ID 0,
                // which the walk never reaches, so any parent is accepted.
                long parentID = data.getLongExtra(Utils.CATEGORY_ID_MESSAGE, 0);
                // "None" makes the category top-level: it goes under the root it already belongs
                // to, so a category keeps being income or expense.
                if (parentID == 0)
                    mDataHolder.mCategory.RootID = getRootID(mDataHolder.mCategory.RootID);
                // A category cannot go below itself or below one of its own sub-categories.
                else if (!isBelow(parentID, mDataHolder.mCategory.ID()))
                    mDataHolder.mCategory.RootID = parentID;
            }
            displayData();
        }
    }

    /**
     * The root at the top of the parents of ID: 2 or 3 for categories, 5, 6, 7 or 11 for the other
     * trees. Root IDs are 1..11; a category that does not exist has RootID 0.
     */
    private static long getRootID(long ID) {
        // Any ID above PROJECT_ROOT is a category, so the walk climbs until it reaches a root.
        // Example: 150 under 120 under EXPENSE_ROOT goes 150, 120, then stops at EXPENSE_ROOT.
        while (ID > DataBase.PROJECT_ROOT)
            ID = DataBase.GetCategory(ID).RootID;
        return ID;
    }

    /**
     * True when ID is parentID itself or lies anywhere below it; the walk goes from ID up through
     * its parents and stops at the first root.
     */
    private static boolean isBelow(long ID, long parentID) {
        for (; ID > DataBase.PROJECT_ROOT; ID = DataBase.GetCategory(ID).RootID)
            if (ID == parentID)
                return true;
        return false;
    }

    private long getTreeRootID() {
        // Income and expense both map to the combined category tree; the other trees keep their
        // own root. The picker and the title use this result.
        long rootID = getRootID(mDataHolder.mCategory.RootID);
        return rootID == DataBase.INCOME_ROOT || rootID == DataBase.EXPENSE_ROOT ? DataBase.CATEGORY_ROOT : rootID;
    }

    private boolean isTopLevelCategory() {
        // Only categories that sit directly under the income or expense root count, not their
        // sub-categories or entries of other trees.
        return mDataHolder.mCategory.RootID == DataBase.INCOME_ROOT || mDataHolder.mCategory.RootID == DataBase.EXPENSE_ROOT;
    }

    /**
     * Runs once, when the holder's load has finished, to apply defaults and fill the fields that
     * displayData leaves alone.
     */
    private void setData() {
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
        if (mLoadingView.getVisibility() == View.VISIBLE) mLoadingView.startAnimation(fadeOut);

        // If nothing was loaded, the overlay still fades, but every handler ignores input.
        if (mDataHolder.mCategory == null)
            return;

        // A new entry goes under the level the caller was showing; in the category tree (root 4)
        // it starts as an expense category.
        if (mDataHolder.mCategory.ID() == 0) {
            // Example: opened from the family list with FAMILY_ROOT, the new entry's RootID is
            // FAMILY_ROOT; with no root passed it becomes EXPENSE_ROOT.
            long rootID = getIntent().getLongExtra(Utils.ROOT_CATEGORY_ID_MESSAGE, DataBase.CATEGORY_ROOT);
            mDataHolder.mCategory.RootID = rootID == DataBase.CATEGORY_ROOT ? DataBase.EXPENSE_ROOT : rootID;
            // New entries take the active user for their access restrictions.
            mDataHolder.mCategory.setAccessRestrictions(false, false, DataBase.GetActiveUserID());
        } else
            mDataHolder.mParentReadOnly = isReadOnly();
        // Name and comment are written only here, so later redraws keep what the user has typed.
        mNameText.setText(mDataHolder.mCategory.Name);
        mCommentText.setText(mDataHolder.mCategory.Comment);
        displayData();
    }

    private void displayData() {
        if (mDataHolder.mCategory == null)
            return;

        // The title follows the tree; income, expense and any unlisted root fall through to the
        // category title.
        long treeRootID = getTreeRootID();
        if (treeRootID == DataBase.FAMILY_ROOT)
            mToolbar.setTitle(R.string.loc_407);
        else if (treeRootID == DataBase.PAYEE_ROOT)
            mToolbar.setTitle(R.string.loc_419);
        else if (treeRootID == DataBase.PROJECT_ROOT)
            mToolbar.setTitle(R.string.loc_427);
        else if (treeRootID == DataBase.TAG_ROOT)
            mToolbar.setTitle(R.string.loc_2018);
        else
            mToolbar.setTitle(R.string.loc_406);

        mToolbar.getMenu().findItem(R.id.action_save).setVisible(!isReadOnly());
        mSaveButton.setVisibility(isReadOnly() ? View.GONE : View.VISIBLE);
        mSaveButton.setEnabled(!isReadOnly());
        // A read-only entry loses both save actions and shows a subtitle instead.
        mToolbar.setSubtitle(isReadOnly() ? getResources().getString(R.string.loc_28) : null);

        // ImageIndex 0 means no icon has been chosen.
        if (mDataHolder.mCategory.ImageIndex == 0)
            mIcon.setImageResource(R.drawable.ic_camera_grey600_36dp);
        else
            mIcon.setImageBitmap(Utils.getImageBitmap(getAssets(), mDataHolder.mCategory.ImageIndex));
        // Directly under a root the parent field stays empty.
        mParentText.setText(mDataHolder.mCategory.RootID > DataBase.PROJECT_ROOT ? DataBase.GetCategory(mDataHolder.mCategory.RootID).Name : "");
        // Checking the group fires its listener, which writes the same root back and so changes
        // nothing.
        mTypeGroup.setVisibility(isTopLevelCategory() ? View.VISIBLE : View.GONE);
        if (isTopLevelCategory())
            mTypeGroup.check(mDataHolder.mCategory.RootID == DataBase.INCOME_ROOT ? R.id.income : R.id.expense);
    }

    /**
     * Once mParentReadOnly is set at load time, the category stays read-only.
     */
    private boolean isReadOnly() {
        if (mDataHolder.mParentReadOnly)
            return true;
        // Used when the snapshot is false: asks the database about the entry as it is now.
        return DataBase.isCategoryReadOnly(mDataHolder.mCategory);
    }

    /**
     * The save runs in the background and finish() follows at once, as in the other editors.
     */
    private void SaveAndClose() {
        if (mDataHolder.mCategory == null)
            return;

        if (!isReadOnly()) {
            // Name and comment are read from their fields only here, just before the background
            // save.
            mDataHolder.mCategory.Name = mNameText.getText().toString();
            mDataHolder.mCategory.Comment = mCommentText.getText().toString();
            mDataHolder.SaveData();
            setResult(RESULT_OK);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Works like the budget editor's holder: retained through configuration changes, it owns the
     * Category and the running load, and the activity uses its public fields directly.
     */
    public static class DataHolder extends Fragment {
        public Category mCategory;
        public boolean mParentReadOnly;

        private ActivityEditCategory mLinkedActivity;
        private LoadDataTask mLoadDataTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (savedInstanceState != null) {
                mCategory = (Category) savedInstanceState.getSerializable("mCategory");
                mParentReadOnly = savedInstanceState.getBoolean("mParentReadOnly");
            } else
                mParentReadOnly = false;
            // The ID comes from the linked activity's intent and is 0 when none was passed.
            if (mCategory == null && mLoadDataTask == null && mLinkedActivity != null) {
                mLoadDataTask = new LoadDataTask();
                mLoadDataTask.execute(mLinkedActivity.getIntent().getLongExtra(Utils.CATEGORY_ID_MESSAGE, 0));
            } else if (mLoadDataTask != null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED && !mLoadDataTask.isCancelled()) {
                // A load that finished while no activity was attached is handed over now.
                mLoadDataTask = null;
                if (mLinkedActivity != null)
                    mLinkedActivity.setData();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // The category is stored as a Serializable in the bundle.
            savedInstanceState.putSerializable("mCategory", mCategory);
            savedInstanceState.putBoolean("mParentReadOnly", mParentReadOnly);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast requires this holder to be added only to ActivityEditCategory.
            mLinkedActivity = (ActivityEditCategory) context;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Clearing the link keeps a load that finishes later from calling into a destroyed
            // activity.
            mLinkedActivity = null;
        }

        class LoadDataTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long... longs) {
                // Runs off the main thread; the activity reads the result only after onPostExecute
                // calls setData.
                mCategory = DataBase.GetCategory(longs[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // With no activity attached, the task reference is left set and the form is not
                // filled.
                if (mLinkedActivity != null && !isCancelled()) {
                    mLoadDataTask = null;
                    mLinkedActivity.setData();
                }
            }
        }

        class SaveDataTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                // ID 0 marks a new entry, which is added under an add-undo step; any other ID is
                // edited under an edit-undo step.
                if (mCategory.ID() == 0) {
                    DataBase.InitUndo(DataBase.UNDO_ADD);
                    DataBase.AddCategory(mCategory);
                } else {
                    DataBase.InitUndo(DataBase.UNDO_EDIT);
                    DataBase.EditCategory(mCategory);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Once the write is done, the auto-sync upload starts from the main thread.
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }

        public void SaveData() {
            new SaveDataTask().execute();
        }
    }
}
