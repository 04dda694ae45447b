/*
 * Copies the content behind the intent's Uri into a cache file, parses it into splits and lists
 * them, each with a checkbox; the import menu action then writes the checked splits that are not
 * yet stored, with their transactions, into the chosen account. mSplits and mChecked are parallel
 * arrays shared by the activity and its row holder: index i of one always describes index i of the
 * other, and loadData rebuilds both together. The account comes from the saved state or the
 * default account. When no account is set, importing first opens the account chooser, and its
 * result only updates mAccountID and the display.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lists the receipts of a JSON file (the Uri in the intent's data) and imports the chosen ones
 * into an account as splits. Receipts already in the database are marked and left out.
 */
public class ActivityImportJSON extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{
    /**
     * Request code for the account chooser, used both by a tap on the account field and by an
     * import with no account; onActivityResult matches on it.
     */
    static final int SELECT_ACCOUNT_DIALOG = 0;

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private EditText mAccountText;
    /**
     * Starts empty so the adapter's count and displayData work before any parse, or when the parse
     * fails.
     */
    private Split[] mSplits = new Split[0];
    /**
     * Parallel to mSplits; each row's checkbox writes the entry at its own index.
     */
    private boolean[] mChecked = new boolean[0];
    /**
     * 0 means no account is chosen, which shows a blank field and makes an import open the chooser
     * instead.
     */
    private long mAccountID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_json);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.import_json_title);
        toolbar.inflateMenu(R.menu.activity_import_json);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        mEmptyView = findViewById(android.R.id.empty);
        mAccountText = findViewById(R.id.account);
        mAccountText.setOnClickListener(this);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new ReceiptsArrayAdapter());

        // On first start this is the default account; after recreation it is the account chosen
        // before.
        mAccountID = savedInstanceState == null ? DataBase.GetDefaultAccountID() : savedInstanceState.getLong("AccountID");
        // loadData re-reads the file and resets every check, so the saved checks can only be
        // applied after it.
        loadData();
        // Saved checks replace the defaults only when the counts match; if 4 were saved but the
        // file now parses to 5 receipts, the 5 fresh defaults stay.
        if (savedInstanceState != null && savedInstanceState.getBooleanArray("Checked").length == mChecked.length)
            mChecked = savedInstanceState.getBooleanArray("Checked");
        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("AccountID", mAccountID);
        // Saved with the account so that recreation keeps the user's selection.
        savedInstanceState.putBooleanArray("Checked", mChecked);
    }

    /**
     * The engine reads a file path, so the Uri's content is copied into the cache first. Receipts
     * not yet in the database start checked.
     */
    private void loadData()
    {
        // A single fixed cache file, overwritten on every load.
        File file = new File(getCacheDir(), "import.json");
        try (InputStream inputStream = getContentResolver().openInputStream(getIntent().getData());
             OutputStream outputStream = new FileOutputStream(file))
        {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) > 0) outputStream.write(buffer, 0, len);
            Split[] splits = DataBase.ParseJSONFile(file.getAbsolutePath());
            // A null result from the parser is treated as a file with no receipts.
            mSplits = splits == null ? new Split[0] : splits;
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, whether opening the Uri, copying or parsing, leaves an empty list, and
            // displayData then shows the empty view.
            mSplits = new Split[0];
        }
        // Rebuilt after every load, so its length always matches mSplits.
        mChecked = new boolean[mSplits.length];
        for (int i = 0; i < mSplits.length; i++)
            mChecked[i] = !mSplits[i].isExists;
    }

    private void displayData()
    {
        mAccountText.setText(mAccountID == 0 ? "" : DataBase.GetAccountName(mAccountID));
        mEmptyView.setVisibility(mSplits.length == 0 ? View.VISIBLE : View.GONE);
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The checked receipts become splits of the chosen account, one undo step for all. Each item
     * is added as a transaction of its split, as the split editor stores them.
     */
    private void importReceipts()
    {
        // Without an account nothing is imported; the user chooses one and then taps import again.
        if (mAccountID == 0)
        {
            startActivityForResult(new Intent(this, ActivityChooseAccount.class), SELECT_ACCOUNT_DIALOG);
            return;
        }
        int count = 0;
        for (int i = 0; i < mSplits.length; i++)
        {
            Split split = mSplits[i];
            // Existing receipts are skipped even if their flag is somehow set.
            if (!mChecked[i] || split.isExists)
                continue;
            // The undo step opens just before the first real add, so a run with nothing to add
            // opens none and all adds of one run share it.
            if (count++ == 0)
                DataBase.InitUndo(DataBase.UNDO_ADD);
            split.AccountID = mAccountID;
            long splitID = DataBase.AddSplit(split);
            for (Transaction transaction : split.Transactions)
            {
                transaction.SplitID = splitID;
                transaction.WithdrawAccountID = mAccountID;
                // Each transaction takes the split's new id, the chosen account and the split's
                // date.
                transaction.Date = split.Date;
                DataBase.AddTransaction(transaction);
            }
        }
        // Sync is started only when something was written.
        if (count > 0)
            SydezaFinanceApplication.UploadAutoSyncData();
        // The count is shown even when it is 0.
        Snackbar.make(mRecyclerView, getResources().getString(R.string.import_json_done, count), Snackbar.LENGTH_LONG).show();
        // Parsing again makes the flags and checks reflect the database after the import.
        loadData();
        displayData();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.action_import)
        {
            importReceipts();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.account)
            startActivityForResult(new Intent(this, ActivityChooseAccount.class), SELECT_ACCOUNT_DIALOG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_ACCOUNT_DIALOG && resultCode == RESULT_OK)
        {
            // If the extra is missing, the previous account is kept.
            mAccountID = data.getLongExtra("com.sydeza.finance.accountID", mAccountID);
            displayData();
        }
    }

    private class ReceiptViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final CheckBox mCheckBox;
        private final TextView mName;
        private final TextView mComment;
        private final TextView mAmount;
        /**
         * Set on every bind, so a recycled holder acts on the row it currently shows.
         */
        private int mPosition;

        ReceiptViewHolder(View itemView)
        {
            super(itemView);
            mCheckBox = itemView.findViewById(R.id.checkbox);
            mName = itemView.findViewById(R.id.name);
            mComment = itemView.findViewById(R.id.comment);
            mAmount = itemView.findViewById(R.id.amount);
            mCheckBox.setOnClickListener(this);
            itemView.findViewById(R.id.clickable).setOnClickListener(this);
        }

        void bindData(int position)
        {
            mPosition = position;
            Split split = mSplits[position];
            // The row total is the sum of the WithdrawAmount of all the split's transactions.
            double amount = 0;
            for (Transaction transaction : split.Transactions)
                amount += transaction.WithdrawAmount;

            // Without a name, the receipt is labelled by its date.
            mName.setText(split.Name == null || split.Name.isEmpty() ? DataBase.FormatDate(split.Date) : split.Name);
            mComment.setText(split.isExists ? getResources().getString(R.string.import_json_exists)
                    : DataBase.FormatDate(split.Date) + ", " + getResources().getString(R.string.import_json_items, split.Transactions.length));
            mAmount.setText(DataBase.FormatDouble(amount, 2));
            mCheckBox.setChecked(mChecked[position]);
            // Existing receipts cannot be checked.
            mCheckBox.setEnabled(!split.isExists);
        }

        @Override
        public void onClick(View v)
        {
            // The checkbox stores its new state; a tap anywhere else on the row opens the receipt
            // view with this split.
            if (v.getId() == R.id.checkbox)
                mChecked[mPosition] = mCheckBox.isChecked();
            else
            {
                Intent intent = new Intent(ActivityImportJSON.this, ActivityViewFNSReceipt.class);
                intent.putExtra("com.sydeza.finance.splitID", mSplits[mPosition]);
                startActivity(intent);
            }
        }
    }

    private class ReceiptsArrayAdapter extends RecyclerView.Adapter<ReceiptViewHolder>
    {
        @Override
        public ReceiptViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ReceiptViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_import_json, parent, false));
        }

        @Override
        public void onBindViewHolder(ReceiptViewHolder holder, int position)
        {
            holder.bindData(position);
        }

        @Override
        public int getItemCount()
        {
            // The count follows mSplits, so notifyDataSetChanged after a reload picks up the new
            // length.
            return mSplits.length;
        }
    }
}
