/*
 * Reuses everything of DescriptionAutoCompleteAdapter except where the suggestions come from: its
 * getData override hands the parent the array that DataBase.GetAutoCompleteData() returns.
 */
package com.sydeza.finance.utils;

import android.content.Context;

import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.DataBase;

/**
 * Suggests the accounts and categories (with family, payees, projects and tags) whose name
 * contains the typed text, for the budget filters.
 */
public class FilterAutoCompleteAdapter extends DescriptionAutoCompleteAdapter {

    public FilterAutoCompleteAdapter(Context context) {
        super(context);
    }

    @Override
    protected AutoCompleteItem[] getData() {
        return DataBase.GetAutoCompleteData();
    }
}
