/*
 * Lets the user pick an image index in two steps and returns it to the caller. The user first
 * picks a group, then an icon from it. mGroupIndex is the only navigation state. It is restored
 * from the saved bundle, changed by row taps and the Up button, and read by updateData, which
 * swaps the list adapter and toolbar subtitle to match. A chosen icon, or 0 from the toolbar
 * action, goes through onIconSelected, which sets RESULT_OK with the extra and finishes. Up from
 * the group list finishes with RESULT_CANCELED instead.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import com.sydeza.finance.utils.BaseActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

/**
 * Two-level picker. Group index 0 shows the list of groups, and indices 1..13 show that group's
 * icons. The chosen icon's value is returned as the "com.sydeza.finance.imageIndex" extra.
 */
public class ActivitySelectIcon extends BaseActivity
                                implements AdapterView.OnItemClickListener
{
    /**
     * Image index shown beside each group row, in the same order as mGroupNames. Its 13 entries
     * line up with the 13 names and with cases 1..13 in updateData, so an entry added here needs a
     * matching name and case.
     */
    static final Integer[] mGroupIcons = {173,281,16,338,328,151,122,209,401,420,166,450,508};
    /**
     * Values are image indices passed to Utils.getImageBitmap and returned as the result. The
     * same value may appear in more than one group.
     */
    static final Integer[] accountingIcons = {601,602,603,604,605,606,607,608,609,610,611,612,613,614,615,616,617,618,619,620,624,625,627,628,629,630,631,632,633,634,635,636,638,640,641,642,643,644,645,646,647,648,649,650,651,652,653,657,561,578,581,582,588};
    static final Integer[] officeIcons = {40,43,44,45,47,49,51,52,53,55,107,231,238,239,273,281,282,283,284,285,286,549,550,551,552,553,556,574,159,167,194,227,289,576,577,587,599,637,639,656};
    static final Integer[] multimediaIcons = {7,14,15,16,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,42,46,56,57,58,59,60,61,161,197,215,274,280,589,590,592,593,594,595,597,600,658,659,660,661,662,663,664,665,666,667,668,669,670,671,673,674,675,676,677,681,682,683,684,685,686,690,691,692};
    static final Integer[] industryIcons = {68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,92,93,94,152,185,186,187,190,201,202,203,226,254,331,334,335,336,337,338,339,340,341,342,343,557,579,580,621,622,623,655,678,679,680};
    static final Integer[] transportationIcons = {134,169,185,186,187,188,189,207,220,221,295,296,297,298,299,300,301,302,304,305,307,310,314,315,316,317,320,321,322,323,324,325,326,327,328,329,330,332,333,331,303,318,319};
    static final Integer[] medicineIcons = {67,70,83,136,137,139,141,143,145,146,147,148,149,151,191,217,255,300,339,359,373,374,376,387,388,444,445,499,500,501,502,536,537,538,539,540,541,144,591,598};
    static final Integer[] activitiesIcons = {111,114,115,116,119,120,121,122,126,127,131,135,212,213,301,487,488,489,490,491,496,498,497,511};
    static final Integer[] environmentIcons = {193,207,209,210,211,225,254,255,257,258,260,261,265,266,267,268,270,344,345,346,347,348,349,350,351,516,517,518,519,581,582,596};
    static final Integer[] peopleIcons = {353,354,355,356,357,358,359,360,361,362,363,364,365,366,367,368,369,370,371,372,373,374,375,376,377,378,379,380,381,382,383,384,385,386,387,388,389,390,391,392,393,394,395,396,397,398,399,400,401,402,403,404,405,406,407,408,409,687,688,689};
    static final Integer[] foodIcons = {419,420,421,422,424,425,427,429,430,431,434,435,436,437,438,439,440,441,442,443,426,346,348,349,492,493,494,495,154,155,171,423,428,672};
    static final Integer[] objectsIcons = {166,2,3,5,8,9,10,11,12,13,17,39,40,41,54,55,62,63,64,65,91,97,98,99,101,106,107,108,109,110,133,138,153,156,157,158,160,162,163,164,168,169,179,180,181,182,183,184,192,195,198,200,205,206,216,218,219,222,223,224,228,229,231,233,66,95,100,170,234,583,584,585,586,616,617,626,654};
    static final Integer[] symbolsIcons = {142,352,4,102,103,104,105,242,243,244,245,246,247,248,249,250,251,252,253,271,275,276,277,278,279,290,291,292,293,294,448,450,452,558,559,562,563,564,565,566,567,568,569,570,571,572,471,472,473,474,520,521,522,523,524,525,410,411,414,415,416,417,418};
    static final Integer[] tagsIcons = {505,506,507,508,509,510,512,513,514,515,511,531,532,533,534,535,526,527,528,529,530};


    /**
     * Shows one image per row from an Integer array, each decoded from the activity's assets by
     * Utils.getImageBitmap. The label is either the matching entry of the names array or the row's
     * position.
     */
    private class ImagesArrayAdapter extends ArrayAdapter<Integer>
    {
        private final Context mContext;
        private final Integer[] mValues;
        private final String[]  mNames;

        public ImagesArrayAdapter( Context context, Integer[] _values, String[] _names)
        {
            super(context, R.layout.row_icon, _values);
            mContext = context;
            mValues = _values;
            mNames  = _names;
        }

        /**
         * Reads straight from the array the adapter was built with. onItemClick relies on this to
         * turn a tapped row into the image index it returns.
         */
        @Override
        public Integer getItem(int position)
        {
            return mValues[position];
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent)
        {
            // A recycled row already carries its ViewHolder in its tag, so only a new row is
            // inflated and has its child views looked up once.
            if (convertView==null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_icon, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.icon);
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            // getAssets here is the enclosing activity's, because this adapter is an inner class.
            viewHolder.imageView.setImageBitmap(Utils.getImageBitmap(getAssets(), mValues[position]));
            // Only the group list passes names. Icon groups pass null, so their rows show the
            // position instead; for example the third icon is labelled "2".
            if (mNames!=null)
                viewHolder.nameTextView.setText(mNames[position]);
            else
                viewHolder.nameTextView.setText(String.valueOf(position));
            return convertView;
        }

        private class ViewHolder
        {
            public ImageView imageView;
            public TextView  nameTextView;
        }
    }

    private ListView     mListView;
    /**
     * 0 means the group list is shown, and 1..13 select the icon group whose array and name are at
     * that index minus one.
     */
    private int          mGroupIndex;
    private String[]     mGroupNames;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Leaves before any layout is set if the database is not open. The caller then gets the
        // default cancelled result, and the return keeps the toolbar and list code from running.
        if (!DataBase.IsOpened())
        {
            finish();
            return;
        }

        // Application View
        setContentView(R.layout.activity_listview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.textColorSecondaryInverse));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        View emptyView = findViewById(android.R.id.empty);
        // The lists here are built from fixed arrays and never load, so the empty placeholder
        // stays hidden from the start.
        emptyView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        Resources res = getResources();
        // Order must match mGroupIcons and the cases in updateData. Entry i names group i+1 and
        // also labels row i of the group list.
        mGroupNames = new String[] { res.getString(R.string.loc_500),
                                     res.getString(R.string.loc_501),
                                     res.getString(R.string.loc_502),
                                     res.getString(R.string.loc_503),
                                     res.getString(R.string.loc_504),
                                     res.getString(R.string.loc_505),
                                     res.getString(R.string.loc_506),
                                     res.getString(R.string.loc_507),
                                     res.getString(R.string.loc_508),
                                     res.getString(R.string.loc_509),
                                     res.getString(R.string.loc_510),
                                     res.getString(R.string.loc_511),
                                     res.getString(R.string.loc_512)};
        // Restoring the saved index brings the user back to the same group after recreation rather
        // than to the group list.
        if (savedInstanceState == null)
            mGroupIndex = 0;
        else
            mGroupIndex = savedInstanceState.getInt("GroupIndex");
        // Must run after mListView and mGroupNames are set, since updateData uses both.
        updateData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("GroupIndex", mGroupIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds a toolbar action that returns image index 0 through onIconSelected, the same path
        // an icon tap takes.
        MenuItem noneItem = menu.add( 0, R.id.action_none, 0, getResources().getString(R.string.loc_2030));
        noneItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch( item.getItemId())
        {
            case android.R.id.home:
                // Up works one level at a time: from an icon group it returns to the group list,
                // and only from the group list does it close the picker.
                if (mGroupIndex==0)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                else
                {
                    mGroupIndex = 0;
                    updateData();
                }
                return true;
            case R.id.action_none:
                onIconSelected(0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (mGroupIndex==0)
        {
            // Group rows are 0-based and group indices are 1-based; for example tapping row 4 sets
            // index 5, which shows transportationIcons under the subtitle mGroupNames[4].
            mGroupIndex = position + 1;
            updateData();
        } else
        {
            // In an icon group the adapter's getItem gives the image index itself, not the row
            // position. It is unboxed to int for onIconSelected.
            ImagesArrayAdapter adapter = (ImagesArrayAdapter)parent.getAdapter();
            onIconSelected(adapter.getItem(position));
        }
    }

    public void updateData()
    {
        // The group list has no subtitle. A group shows its name, taken at index minus one to
        // match the 1-based index.
        if (mGroupIndex==0)
            getSupportActionBar().setSubtitle(null);
        else
            getSupportActionBar().setSubtitle(mGroupNames[mGroupIndex-1]);
        // A new adapter is built on every call, so the list scrolls back to the top whenever the
        // level changes.
        switch (mGroupIndex)
        {
            case 1:  mListView.setAdapter(new ImagesArrayAdapter( this, accountingIcons, null)); break;
            case 2:  mListView.setAdapter(new ImagesArrayAdapter( this, officeIcons, null)); break;
            case 3:  mListView.setAdapter(new ImagesArrayAdapter( this, multimediaIcons, null)); break;
            case 4:  mListView.setAdapter(new ImagesArrayAdapter( this, industryIcons, null)); break;
            case 5:  mListView.setAdapter(new ImagesArrayAdapter( this, transportationIcons, null)); break;
            case 6:  mListView.setAdapter(new ImagesArrayAdapter( this, medicineIcons, null)); break;
            case 7:  mListView.setAdapter(new ImagesArrayAdapter( this, activitiesIcons, null)); break;
            case 8:  mListView.setAdapter(new ImagesArrayAdapter( this, environmentIcons, null)); break;
            case 9:  mListView.setAdapter(new ImagesArrayAdapter( this, peopleIcons, null)); break;
            case 10: mListView.setAdapter(new ImagesArrayAdapter( this, foodIcons, null)); break;
            case 11: mListView.setAdapter(new ImagesArrayAdapter( this, objectsIcons, null)); break;
            case 12: mListView.setAdapter(new ImagesArrayAdapter( this, symbolsIcons, null)); break;
            case 13: mListView.setAdapter(new ImagesArrayAdapter( this, tagsIcons, null)); break;
            // Index 0, and any value outside 1..13, shows the group list with names.
            default: mListView.setAdapter(new ImagesArrayAdapter( this, mGroupIcons, mGroupNames)); break;
        }
    }


    /**
     * Returns the index in the "com.sydeza.finance.imageIndex" extra with RESULT_OK and closes the
     * picker.
     */
    public void onIconSelected( int _imageIndex)
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.sydeza.finance.imageIndex", _imageIndex);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
