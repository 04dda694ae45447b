/*
 * Lists every currency from DataBase.GetCurrencies(false) except the one passed in, each with its
 * exchange rate from that currency, and lets the user edit a rate through the calculator activity.
 * A row tap sends the current rate and the row's currency id to the calculator. onActivityResult
 * reads both back, stores the rate for the pair and redraws the list. The list keeps no rates of
 * its own and reads them again on every bind.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;

import java.util.ArrayList;

/**
 * The rates of the currency in the "currencyID" extra against every other enabled currency. A tap
 * sets one rate with the calculator.
 */
public class ActivitySetExRates extends BaseActivity
{
    /**
     * Request code matched in onActivityResult.
     */
    static final int CALCULATOR_DIALOG = 1;

    /**
     * The currency being edited; 0 if the extra is missing.
     */
    private long mCurrencyID;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_ex_rates);

        mCurrencyID = getIntent().getLongExtra("com.sydeza.finance.currencyID", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_3003);
        toolbar.setSubtitle(DataBase.GetCurrency(mCurrencyID).Name);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The edited currency is left out, since it has no rate against itself.
        ArrayList<Currency> currencies = new ArrayList<>();
        for (Currency currency : DataBase.GetCurrencies(false)) {
            if (currency.ID() != mCurrencyID)
                currencies.add(currency);
        }
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new RatesArrayAdapter(currencies));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALCULATOR_DIALOG && resultCode == RESULT_OK) {
            // The calculator echoes the currency it was opened for.
            DataBase.SetExRate(mCurrencyID, data.getLongExtra("com.sydeza.finance.currencyID", 0),
                    data.getDoubleExtra("com.sydeza.finance.Amount", 1.0), false);
            // A redraw is enough to show the new rate, because bindCurrency reads it from the
            // database each time.
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private class RatesArrayAdapter extends RecyclerView.Adapter<RateViewHolder>
    {
        /**
         * Built once in onCreate and never reloaded while the activity lives.
         */
        private final ArrayList<Currency> mValues;

        RatesArrayAdapter(ArrayList<Currency> values)
        {
            mValues = values;
        }

        @NonNull
        @Override
        public RateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new RateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ex_rate, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RateViewHolder holder, int position)
        {
            holder.bindCurrency(mValues.get(position));
        }

        @Override
        public int getItemCount()
        {
            return mValues.size();
        }
    }

    private class RateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final TextView mNameText;
        private final TextView mAmountText;
        private Currency mCurrency;

        RateViewHolder(View row)
        {
            super(row);
            mNameText = row.findViewById(R.id.name);
            mAmountText = row.findViewById(R.id.amount);
            row.findViewById(R.id.clickable).setOnClickListener(this);
        }

        void bindCurrency(Currency currency)
        {
            // Kept for the tap handler, which needs the currency's id.
            mCurrency = currency;
            mNameText.setText(currency.Name);
            // What one unit of the edited currency is worth in this one.
            mAmountText.setText(DataBase.FormatCurrency(DataBase.GetExRate(mCurrencyID, currency.ID()), currency.ID(), true));
        }

        @Override
        public void onClick(View view)
        {
            // In a read-only database, taps do nothing.
            if (DataBase.IsReadOnly())
                return;
            Intent intent = new Intent(ActivitySetExRates.this, ActivityCalculator.class);
            // The calculator opens with the current rate as its starting value.
            intent.putExtra("com.sydeza.finance.Amount", DataBase.GetExRate(mCurrencyID, mCurrency.ID()));
            // This id comes back in the result and names the other currency of the pair.
            intent.putExtra("com.sydeza.finance.currencyID", mCurrency.ID());
            startActivityForResult(intent, CALCULATOR_DIALOG);
        }
    }
}
