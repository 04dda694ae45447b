/*
 * Feeds an auto-complete field. The Filter matches entries off the UI thread against getData, and
 * publishResults swaps the found list into mResults on the UI thread. getCount, getItem and
 * getView then read that list, drawing each match with its category icon and name. A subclass can
 * override getData to search other entries and keep the same matching and rows.
 */
package com.sydeza.finance.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sydeza.finance.R;
import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.DataBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggests the descriptions of earlier transactions and templates whose name contains the typed
 * text, ignoring case. Items are AutoCompleteItem.
 */
public class DescriptionAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    /**
     * The current suggestions; each published filter result replaces this list as a whole.
     */
    private List<AutoCompleteItem> mResults = new ArrayList<>();

    public DescriptionAutoCompleteAdapter(Context context) {
        mContext = context;
    }

    /**
     * The entries searched; read again on each filtering, off the UI thread.
     */
    protected AutoCompleteItem[] getData() {
        return DataBase.GetDescriptionAutoCompleteData();
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public AutoCompleteItem getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across filterings.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing row is inflated; a recycled row gets its icon and name set again below.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_auto_complete, parent, false);
        AutoCompleteItem item = getItem(position);
        Utils.setCategoryImage(mContext.getAssets(), convertView.findViewById(R.id.icon),
                convertView.findViewById(R.id.icon_text), convertView.findViewById(R.id.icon_background),
                item.ImageIndex, item.Name, item.EntryID);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.Name);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A cleared text keeps the last suggestions: the list is closed then, and a pick
                // that clears the text (ActivityEditSplit) still reads its item, however soon
                // the filter answers.
                List<AutoCompleteItem> found = constraint == null ? mResults : new ArrayList<>();
                if (constraint != null) {
                    // Both sides are upper-cased with the default locale, so typing "rent" matches
                    // an item named "Monthly Rent".
                    String text = constraint.toString().toUpperCase(Locale.getDefault());
                    for (AutoCompleteItem item : getData()) {
                        // Items with no name are skipped rather than matched.
                        if (item.Name != null && item.Name.toUpperCase(Locale.getDefault()).contains(text))
                            found.add(item);
                    }
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mResults = (List<AutoCompleteItem>) results.values;
                // An empty result is reported as invalidated, any match as a change.
                if (results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The chosen item's Name is the text that goes into the field when a suggestion is
                // picked.
                return ((AutoCompleteItem) resultValue).Name;
            }
        };
    }
}
