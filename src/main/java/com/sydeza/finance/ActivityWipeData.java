/*
 * Deletes the kinds of data the user picks with seven switches. After the user confirms a dialog,
 * a background task passes the switch states, plus a final constant false, to DataBase.WipeData;
 * the cache folder is deleted and the screen closes without waiting for the task.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

import java.io.File;

public class ActivityWipeData extends BaseActivity
{
    /**
     * These switches are read only when the wipe is confirmed, so their state at that moment
     * decides what gets deleted.
     */
    SwitchCompat Accounts;
    SwitchCompat Categories;
    SwitchCompat Transactions;
    SwitchCompat Templates;
    SwitchCompat Loans;
    SwitchCompat Budget;
    SwitchCompat Users;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wipe_data);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_83);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        Accounts = findViewById(R.id.accounts);
        Categories = findViewById(R.id.categories);
        Transactions = findViewById(R.id.transactions);
        Templates = findViewById(R.id.templates);
        Loans = findViewById(R.id.loans);
        Budget = findViewById(R.id.budget);
        Users = findViewById(R.id.users);

        Button wipe_data = findViewById(R.id.wipe_data);
        // Multiplies the button background by red to mark the action as destructive.
        wipe_data.getBackground().setColorFilter(getResources().getColor(R.color.colorRed), PorterDuff.Mode.MULTIPLY);
        wipe_data.setTextColor(getResources().getColor(android.R.color.white));
        wipe_data.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityWipeData.this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.loc_83));
                alertDialogBuilder.setMessage(getResources().getString(R.string.loc_84));
                alertDialogBuilder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The argument order must match WipeData's parameters: accounts,
                        // categories, transactions, templates, loans, budget, users, then the
                        // fixed false.
                        new WipeDataTask().execute(Accounts.isChecked(), Categories.isChecked(), Transactions.isChecked(), Templates.isChecked(), Loans.isChecked(), Budget.isChecked(), Users.isChecked(), false);
                        // The cache is deleted only when a cache path is set.
                        if (DataBase.CacheFolder != null) Utils.deleteRecursive(new File(DataBase.CacheFolder));
                        finish();
                    }
                });
                // A null listener means the negative button only closes the dialog.
                alertDialogBuilder.setNegativeButton(R.string.loc_2, null);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.create().show();
            }
        });
    }

    /**
     * A static nested class holds no reference to the activity, so the task can keep running after
     * finish() closes the screen.
     */
    private static class WipeDataTask extends AsyncTask<Boolean, Void, Void>
    {
        @Override
        protected Void doInBackground(Boolean... params)
        {
            // Reads the eight values by position, in the order they were passed to execute.
            DataBase.WipeData(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
            return null;
        }
    }

}
