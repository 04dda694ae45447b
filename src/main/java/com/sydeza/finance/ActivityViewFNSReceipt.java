/*
 * Shows the items of one receipt: a Split is read from the intent as a Serializable extra, and
 * each of its Transactions becomes a row with its name, amount and, when a quantity is present,
 * unit price times quantity.
 */
package com.sydeza.finance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;

public class ActivityViewFNSReceipt extends AppCompatActivity
{
    private RecyclerView mRecyclerView;
    /**
     * Null when the intent has no such extra; the list then stays empty.
     */
    Split mSplit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_fns_receipt);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(R.string.loc_23009);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new TransactionsArrayAdapter());

        mSplit = (Split) getIntent().getSerializableExtra("com.sydeza.finance.splitID");

        displayData();
    }

    public void displayData()
    {
        // With no split, the adapter keeps the empty array it was created with.
        if (mSplit == null)
            return;

        ((TransactionsArrayAdapter) mRecyclerView.getAdapter()).setData(mSplit.Transactions);
    }

    private class TransactionViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView mName;
        private final TextView mAmount;
        private final TextView mQuantity;
        Transaction mTransaction;

        TransactionViewHolder(View itemView)
        {
            super(itemView);

            mName = itemView.findViewById(R.id.name);
            mAmount = itemView.findViewById(R.id.amount);
            mQuantity = itemView.findViewById(R.id.quantity);
        }

        void bindData(Transaction transaction)
        {
            mTransaction = transaction;

            mName.setText(mTransaction.Name);
            mAmount.setText(DataBase.FormatDouble(mTransaction.WithdrawAmount, 2));
            // The quantity must be positive before dividing; with zero or less the quantity text
            // is cleared. Example: WithdrawAmount 150 and Quantity 3 give a price of 50, shown as
            // the price, then " x ", then the quantity, each passed through FormatDouble with 2.
            if (mTransaction.Quantity > 0)
            {
                double price = mTransaction.WithdrawAmount / mTransaction.Quantity;
                mQuantity.setText(DataBase.FormatDouble(price, 2) + " x " + DataBase.FormatDouble(mTransaction.Quantity, 2));
            }
            else
            {
                mQuantity.setText("");
            }
        }
    }

    private class TransactionsArrayAdapter extends RecyclerView.Adapter<TransactionViewHolder>
    {
        public Transaction[] mValues;

        TransactionsArrayAdapter()
        {
            // Starts as an empty array so getItemCount returns 0 before setData is called.
            mValues = new Transaction[0];
        }

        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_receipt_transaction, parent, false);
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, int position)
        {
            holder.bindData(mValues[position]);
        }

        @Override
        public int getItemCount()
        {
            return mValues.length;
        }

        public void setData(Transaction[] transactions)
        {
            // The adapter keeps the array it is given and redraws every row.
            mValues = transactions;
            notifyDataSetChanged();
        }
    }
}
