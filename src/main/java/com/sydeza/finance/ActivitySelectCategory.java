/*
 * Lets the user pick a category inside one root tree, given by the intent, and returns its ID
 * together with that root. Each level of the tree is a FragmentCategories in the placeholder.
 * onDrillDown replaces it and records a back-stack entry, and Up pops one level before it cancels
 * the activity. onBackStackChanged sets the subtitle from the visible fragment's "title" argument
 * and reloads that fragment. It is also reused after a successful create. The "noEditing" extra is
 * passed to every level and hides the new action.
 */
package com.sydeza.finance;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import com.sydeza.finance.utils.BaseActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.sydeza.finance.database.DataBase;

/**
 * Picks a category from one root tree and returns it as "com.sydeza.finance.categoryID" (0 for
 * none), along with the root ID. Drilling into a subcategory pushes a new fragment onto the back
 * stack.
 */
public class ActivitySelectCategory extends BaseActivity implements
        FragmentCategories.FragmentCategoriesListener,
        FragmentManager.OnBackStackChangedListener {


    // Input parameters:
    private long mCategoryType; // root category tree
    /**
     * Handed to every fragment level. It is 0 when the caller supplies no extra.
     */
    private long mHiddenCategoryID; // category tree, that should be hidden
    // Output data:
    // com.sydeza.finance.categoryID - ID of selected category, 0 - none selected

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Categories are read from the database, so the activity closes at once when the database
        // is not open.
        if (!DataBase.IsOpened()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_empty_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.textColorSecondaryInverse));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        // Without the extra, the root defaults to CATEGORY_ROOT. Roots not matched below keep the layout's
        // default title.
        mCategoryType =  intent.getLongExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
        mHiddenCategoryID =  intent.getLongExtra("com.sydeza.finance.hiddenCategoryID", 0);

        if (mCategoryType == DataBase.CATEGORY_ROOT)
            getSupportActionBar().setTitle(R.string.loc_1007);
        if (mCategoryType == DataBase.FAMILY_ROOT)
            getSupportActionBar().setTitle(R.string.loc_7005);
        if (mCategoryType == DataBase.PAYEE_ROOT)
            getSupportActionBar().setTitle(R.string.loc_33004);
        if (mCategoryType == DataBase.PROJECT_ROOT)
            getSupportActionBar().setTitle(R.string.loc_57);
        if (mCategoryType == DataBase.TAG_ROOT)
            getSupportActionBar().setTitle(R.string.loc_408);

        // Only a first start adds the root level. After recreation the fragment manager restores
        // the fragments and back stack itself. The back-stack listener is registered on every
        // create because each activity instance is new.
        if (savedInstanceState == null) {
            FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            // Root and starting category are both mCategoryType, so the first level shows the top
            // of the tree.
            FragmentCategories fragmentCategories = FragmentCategories.newInstance(mCategoryType, mCategoryType, intent.getBooleanExtra("com.sydeza.finance.noEditing", false), mHiddenCategoryID);
            fTrans.add(R.id.fragmentPlaceholder, fragmentCategories);
            fTrans.commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Takes the subtitle from the fragment now in the placeholder. After recreation this is
        // the deepest restored level.
        FragmentCategories fragmentCategories = (FragmentCategories) getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragmentCategories != null){
            getSupportActionBar().setSubtitle(fragmentCategories.getArguments().getString("title"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_select_category, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getIntent().getBooleanExtra("com.sydeza.finance.noEditing", false))
            menu.findItem(R.id.action_new).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.action_none:
                onCategorySelected(0);
                break;
            case R.id.action_new: {
                Intent intent = new Intent(this, ActivityEditCategory.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", mCategoryType);
                startActivityForResult(intent, 0);
                break;
            }
            case android.R.id.home:
                // Up steps back one level before it leaves the activity. For example, after two
                // drill-downs the first two Up presses return to the root and the third cancels.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }
                else{
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            // Reuses onBackStackChanged to reload the visible level and refresh its subtitle after
            // a category is created.
            onBackStackChanged();
        }
    }

    @Override
    public void onCategorySelected(long _categoryId) {

        Intent resultIntent = new Intent();
        // Returns the root so the caller can tell which tree the category ID belongs to.
        resultIntent.putExtra("com.sydeza.finance.rootCategoryID", mCategoryType);
        resultIntent.putExtra("com.sydeza.finance.categoryID", _categoryId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onDrillDown(long _rootCategoryId) {

        FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
        // The tree type stays mCategoryType, while the starting category becomes the node drilled
        // into.
        FragmentCategories fragmentCategories = FragmentCategories.newInstance(mCategoryType, _rootCategoryId, getIntent().getBooleanExtra("com.sydeza.finance.noEditing", false), mHiddenCategoryID);
        fTrans.replace(R.id.fragmentPlaceholder, fragmentCategories);
        // The back-stack entry lets Up and Back return to the parent level and fires
        // onBackStackChanged.
        fTrans.addToBackStack(null);
        fTrans.commit();
    }

    @Override
    public void onBackStackChanged() {
        FragmentCategories fragmentCategories = (FragmentCategories) getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (fragmentCategories != null){
            getSupportActionBar().setSubtitle(fragmentCategories.getArguments().getString("title"));
            // Reloads because the data may have changed while this level sat on the back stack,
            // for example after a category was added.
            fragmentCategories.updateData();
        }
    }
}
