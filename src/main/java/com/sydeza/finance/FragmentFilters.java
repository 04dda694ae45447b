/*
 * Lets the user build and edit a list of BudgetFilter entries, each pointing at an account or at
 * an entry under one of the category roots, and shows them as chips that wrap into rows. Filters
 * arrive three ways: the add menu, which opens an account or category picker and gets the choice
 * back in onActivityResult; a pick from the search drop-down in onItemClick; and setData from the
 * host. The first two go through addFilter. Each change to the list ends in displayData, which
 * fills in missing names and images from DataBase, drops filters whose lookup gives ID 0, and
 * rebuilds the rows. The list is kept in the instance state, and the host reads it through
 * getData.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.BudgetFilter;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.DelayAutoCompleteTextView;
import com.sydeza.finance.utils.FilterAutoCompleteAdapter;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class FragmentFilters extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, DelayAutoCompleteTextView.DelayAutoCompleteTextViewListener {
    /**
     * Request codes for startActivityForResult. SELECT_ACCOUNT also equals the id of the first
     * add-menu item, and the menu listener compares the clicked item's id against it.
     */
    private static final int SELECT_ACCOUNT=0;
    private static final int SELECT_CATEGORY=1;
    private DelayAutoCompleteTextView mSearchText;
    private LinearLayout mFiltersLayout;
    /**
     * The search bar and the title bar take turns: onClick shows one and hides the other.
     */
    private LinearLayout mSearchLayout;
    private LinearLayout mTitleLayout;
    /**
     * Filters in display order. displayData writes Name, ImageIndex and backgroundID into these
     * objects and removes entries whose lookup returns ID 0. setData stores the caller's list
     * itself, so getData hands back that same object.
     */
    private ArrayList<BudgetFilter> mFilters;



    /**
     * Build the fragment through this method, because onCreateView reads "Title" from the
     * arguments set here.
     */
    static FragmentFilters newInstance(String title) {
        FragmentFilters f = new FragmentFilters();
        Bundle args = new Bundle();
        args.putString("Title", title);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps mFilters across configuration changes without onCreate running
        // again. The saved state is only used when the fragment is rebuilt from scratch.
        setRetainInstance(true);
        if(savedInstanceState==null)
            mFilters=new ArrayList<>();
        else
        {
            // Unchecked cast of the list that onSaveInstanceState stored under the same key.
            mFilters=(ArrayList<BudgetFilter>) savedInstanceState.getSerializable("mFilters");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filters, container, false);
        ((TextView)v.findViewById(R.id.title)).setText(getArguments().getString("Title"));

        mSearchLayout=v.findViewById(R.id.search_layer);
        mTitleLayout=v.findViewById(R.id.title_layer);
        mSearchText=v.findViewById(R.id.search_text);
        mFiltersLayout=v.findViewById(R.id.linear_layout);
        // Posted so displayData runs after layout, when mFiltersLayout.getWidth() gives the real
        // row width. Run directly here, the width would be 0: remainingWidth would start at 0 and
        // go negative after the first chip, so every chip would get a row of its own.
        mFiltersLayout.post(new Runnable() {
            @Override
            public void run() {
                displayData();
            }
        });
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // The drop-down spans the full width reported by the default display.
        mSearchText.setDropDownWidth(size.x);
        // No text can reach this threshold, so the drop-down never filters while the view is being
        // set up. onStart lowers it to 1.
        mSearchText.setThreshold(Integer.MAX_VALUE);
        mSearchText.setAdapter(new FilterAutoCompleteAdapter(getActivity()));
        mSearchText.setLoadingIndicator(v.findViewById(R.id.progress_bar), v.findViewById(R.id.cancel_button));
        mSearchText.setOnItemClickListener(this);

        v.findViewById(R.id.add_button).setOnClickListener(this);
        v.findViewById(R.id.search_button).setOnClickListener(this);
        v.findViewById(R.id.cancel_button).setOnClickListener(this);

        return v;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ArrayList is serializable, so saving the list also needs BudgetFilter to be
        // serializable.
        outState.putSerializable("mFilters", mFilters);
    }

    @Override
    public void onStart() {
        super.onStart();
        // From here on, one typed character is enough to start a suggestion lookup.
        mSearchText.setThreshold(1);
        mSearchText.setListener(this);
    }

    /**
     * Replaces the list and redraws at once. This uses mFiltersLayout and the activity, so the
     * view must already exist.
     */
    public void setData(ArrayList<BudgetFilter> filters)
    {
        mFilters=filters;
        displayData();
    }

    public ArrayList<BudgetFilter> getData()
    {
        return mFilters;
    }
    /**
     * Rebuilds every chip from scratch on each call. A filter with a null Name is resolved from
     * DataBase by Type and TypeID, and the result is cached in the filter, so later calls skip the
     * lookup. A filter whose lookup gives ID 0 is removed through the iterator, because removing
     * it from mFilters directly inside this loop would throw ConcurrentModificationException.
     */
    public void displayData()
    {
        mFiltersLayout.removeAllViews();
        LayoutInflater inflater= getActivity().getLayoutInflater();
        int remainingWidth=0;
        LinearLayout subLayout=null;
        for(Iterator<BudgetFilter> iterator=mFilters.iterator();iterator.hasNext();)
        {
            BudgetFilter filter=iterator.next();
            View linearLayout=inflater.inflate(R.layout.row_filter, mFiltersLayout, false);
            ImageView icon=linearLayout.findViewById(R.id.icon);
            TextView iconText=linearLayout.findViewById(R.id.icon_text);
            View iconBack=linearLayout.findViewById(R.id.icon_background);
            TextView name=linearLayout.findViewById(R.id.name);
            ImageButton button_delete=linearLayout.findViewById(R.id.button_delete);

            if(filter.Name==null)
            {
                if(filter.Type==BudgetFilter.BF_ACCOUNT)
                {
                    Account account= DataBase.GetAccount(filter.TypeID);
                    if(account.ID()==0) {
                        iterator.remove();
                        continue;
                    }
                    filter.backgroundID=account.ID();
                    filter.ImageIndex=account.ImageIndex;
                    filter.Name=account.Name;
                }
                else
                {
                    // Every Type other than BF_ACCOUNT is resolved as a category.
                    Category category=DataBase.GetCategory(filter.TypeID);
                    if(category.ID()==0) {
                        iterator.remove();
                        continue;
                    }
                    filter.backgroundID=category.ID();
                    filter.ImageIndex=category.ImageIndex;
                    filter.Name=category.Name;
                }
            }
            Utils.setCategoryImage(getContext().getAssets(), icon, iconText, iconBack, filter.ImageIndex, filter.Name, filter.backgroundID);
            name.setText(filter.Name);
            // Measured before it is attached, so its width is known for the row check below.
            linearLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The tag carries the filter to onClick, which removes that object from mFilters.
            button_delete.setTag(filter);
            button_delete.setOnClickListener(this);
            // remainingWidth is the space left in the current row. For a 600px row and chips of
            // 250, 250 and 200, the first two leave 100, so the 200 chip starts a new row. A chip
            // wider than the whole row still gets a row to itself.
            if(subLayout==null||remainingWidth-linearLayout.getMeasuredWidth()<0) {
                subLayout= (LinearLayout)inflater.inflate(R.layout.row_empty, mFiltersLayout, false);
                mFiltersLayout.addView(subLayout);
                // A new row starts with the container's full width.
                remainingWidth=mFiltersLayout.getWidth();
            }
            subLayout.addView(linearLayout);
            remainingWidth-=linearLayout.getMeasuredWidth();
        }
        // Clears leftover search text after every redraw, for example after a suggestion is
        // picked.
        mSearchText.setText("");
    }

    @Override
    public void onClick(final View v) {
        // Focus is cleared before any button action, which also takes it off the search field.
        View focusedView = getActivity().getCurrentFocus();
        if(focusedView!=null)
            focusedView.clearFocus();

        switch (v.getId()) {
            // Item ids 0 to 5 map, in order, to the account picker and then the category, family,
            // payee, project and tag roots. The chosen root is passed to ActivityCategoryPicker as
            // an extra.
            case R.id.add_button:{
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.getMenu().add(0, 0,  0, getResources().getString(R.string.loc_409));
                popupMenu.getMenu().add(0,1, 1, getResources().getString(R.string.loc_406));
                popupMenu.getMenu().add(0,2,2, getResources().getString(R.string.loc_407));
                popupMenu.getMenu().add(0,3,3, getResources().getString(R.string.loc_419));
                popupMenu.getMenu().add(0,4,4, getResources().getString(R.string.loc_427));
                popupMenu.getMenu().add(0,5,5, getResources().getString(R.string.loc_2018));
                popupMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            Intent intent ;
                            if(menuItem.getItemId()==SELECT_ACCOUNT) {
                                intent = new Intent(getActivity(), ActivityChooseAccount.class);
                                startActivityForResult(intent,SELECT_ACCOUNT);
                            }
                            else {
                                intent = new Intent(getActivity(), ActivityCategoryPicker.class);
                                switch (menuItem.getItemId()) {
                                    case 1:
                                        intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
                                        break;
                                    case 2:
                                        intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.FAMILY_ROOT);
                                        break;
                                    case 3:
                                        intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.PAYEE_ROOT);
                                        break;
                                    case 4:
                                        intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.PROJECT_ROOT);
                                        break;
                                    case 5:
                                        intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.TAG_ROOT);
                                        break;
                                }
                                // All category roots share one request code. onActivityResult
                                // reads the root back from the result data.
                                startActivityForResult(intent, SELECT_CATEGORY);
                            }
                            return true;
                        }
                    }
                );
                popupMenu.show();
                break;}
            case R.id.button_delete:
                // The tag is set in displayData. A view with no tag only triggers a redraw.
                BudgetFilter filter=(BudgetFilter)v.getTag();
                if(filter!=null)
                    mFilters.remove(filter);
                displayData();
                break;
            // Swaps the title bar for the search bar and asks for the soft keyboard. If
            // InputMethodManager is null, only the focus moves.
            case R.id.search_button: {
                mSearchLayout.setVisibility(View.VISIBLE);
                mTitleLayout.setVisibility(View.GONE);
                mSearchText.requestFocus();
                InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                if (imm != null) {
                    imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            }
            case R.id.cancel_button:{
                // Cancel works in two steps: while there is text it only clears the text, and a
                // second press on the empty field closes the search bar.
                if (mSearchText.getText().length()==0) {
                    mTitleLayout.setVisibility(View.VISIBLE);
                    mSearchLayout.setVisibility(View.GONE);
                }
                else
                    mSearchText.setText("");
                break;
            }
         }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // FilterAutoCompleteAdapter supplies its suggestions as AutoCompleteItem objects.
        AutoCompleteItem item = (AutoCompleteItem)adapterView.getItemAtPosition(position);
        mSearchText.setText("");
        // A CategoryID of ACCOUNT_ROOT is passed on as the account root, which addFilter maps to
        // BF_ACCOUNT.
        if(item.CategoryID==DataBase.ACCOUNT_ROOT)
            addFilter(item.CategoryID, item.EntryID);
        else
        {
            // For a non-account entry, the root comes from its top parent. If that lookup finds a
            // category, its RootID sets the filter Type; otherwise the item's own CategoryID is
            // used.
            Category category=DataBase.GetCategory(DataBase.GetTopParent(item.EntryID,0));
            if(category.ID()!=0)
                addFilter(category.RootID, item.EntryID);
            else
                addFilter(item.CategoryID, item.EntryID);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            // A missing ID extra defaults to 0, which addFilter ignores. A missing root defaults
            // to CATEGORY_ROOT.
            if (requestCode == SELECT_ACCOUNT)
                addFilter(DataBase.ACCOUNT_ROOT,data.getLongExtra("com.sydeza.finance.accountID", 0L));
            if (requestCode == SELECT_CATEGORY)
                addFilter(data.getLongExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT),data.getLongExtra("com.sydeza.finance.categoryID", 0L));
        }
    }
    /**
     * Adds one filter and redraws. An entryID of 0 is ignored, and so is any entryID that an
     * existing filter already uses as TypeID, whatever that filter's Type. For example, adding
     * account 5 does nothing if a category filter with TypeID 5 exists. The new filter has no
     * Name, so displayData looks it up.
     */
    public void addFilter(long rootCategoryID, long entryID)
    {
        if(entryID==0)
            return;
        for(int i=0;i<mFilters.size();i++)
            if(mFilters.get(i).TypeID==entryID)
                return;
        BudgetFilter filter=new BudgetFilter();
        filter.TypeID=entryID;
        // Maps the root category to the filter Type. Any root not listed gives BF_CATEGORY.
        if(rootCategoryID==DataBase.FAMILY_ROOT) filter.Type=BudgetFilter.BF_FAMILY;
        else if(rootCategoryID==DataBase.PAYEE_ROOT) filter.Type=BudgetFilter.BF_PAYEE;
        else if(rootCategoryID==DataBase.PROJECT_ROOT) filter.Type=BudgetFilter.BF_PROJECT;
        else if(rootCategoryID==DataBase.TAG_ROOT) filter.Type=BudgetFilter.BF_TAG;
        else if(rootCategoryID==DataBase.ACCOUNT_ROOT) filter.Type=BudgetFilter.BF_ACCOUNT;
        else filter.Type=BudgetFilter.BF_CATEGORY;
        mFilters.add(filter);
        displayData();
    }
    /**
     * Has no body, so edits in the search field trigger nothing here.
     */
    @Override
    public void onAutoCompleteTextViewEdit(int id) {

    }
}
