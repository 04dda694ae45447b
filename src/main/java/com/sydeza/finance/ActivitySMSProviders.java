/*
 * Lists the SMS providers kept as a string set under "SMSProvidersList" in
 * SydezaFinanceApplication.Preferences, filtered by a search query and sorted by name, and lets
 * the user enable, edit, delete, add or download them. Each stored string is parsed with new
 * SMSProvider(s), and a changed provider is written back through its toString. displayData
 * rebuilds the whole list from preferences and runs after a query change, a finished download
 * reported through onDataUpdated, a return from the edit screen and a delete. The import switch is
 * tied to the READ_SMS and RECEIVE_SMS runtime permissions and the "SMSImportEnabled" flag in
 * DataBase.Preferences, with requestSmsPermission and onRequestPermissionsResult forming the grant
 * flow.
 */
package com.sydeza.finance;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.SmsBroadcastReceiver;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivitySMSProviders extends BaseActivity implements Toolbar.OnMenuItemClickListener, DataBase.UpdateDataListener
{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
     * that carry this code.
     */
    private static final int SMS_PERMISSION_CODE = 17;

    private RecyclerView mRecyclerView;
    private View mLoadingView;
    private View mEmptyView;
    /**
     * Upper-cased search text that displayData matches as a substring of each upper-cased name and
     * phone number; the empty string matches every provider.
     */
    private String mFilter;
    private SwitchCompat mSMSEnabled;

    /**
     * Set once the request comes from the rationale dialog, so that a denial after it closes the
     * screen instead of asking yet again.
     */
    private boolean secondPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        secondPermissionRequest = false;

        SmsBroadcastReceiver.ClearProviders();

        setContentView(R.layout.activity_sms_providers);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_68);
        toolbar.inflateMenu(R.menu.activity_sms_providers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        toolbar.getMenu().findItem(R.id.action_parse_sms).setVisible(!DataBase.IsReadOnly());

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // The query is upper-cased before it is stored, so matching is case-insensitive,
                // and the list is rebuilt only when the filter actually changes.
                if (!mFilter.equalsIgnoreCase(query.toUpperCase()))
                {
                    mFilter = query.toUpperCase();
                    displayData();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Every keystroke is handled like a submit, so the list narrows as the user types.
                return onQueryTextSubmit(newText);
            }
        });
        mSMSEnabled = findViewById(R.id.sms_import);
        // The switch shows as on only when both permissions are held and the flag is set, so a
        // flag left true after the permissions were revoked still shows as off.
        mSMSEnabled.setChecked(isSmsPermissionGranted() && DataBase.Preferences.getBoolean("SMSImportEnabled", false));
        mSMSEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning the switch on goes through the permission flow, which sets the flag only
                // once the permissions are granted; turning it off clears the flag and also
                // removes "SMSLastDate".
                if (isChecked)
                {
                    requestSmsPermission();
                }
                else
                {
                    DataBase.Preferences.edit().putBoolean("SMSImportEnabled", false).remove("SMSLastDate").apply();
                }
            }
        });
        // The parse action and the import switch are made visible only when the package declares
        // READ_SMS, the parse action only for a writable database. Otherwise they keep their
        // earlier state.
        try
        {
            String[] permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String s : permissions)
            {
                if (s.equals(Manifest.permission.READ_SMS))
                {
                    toolbar.getMenu().findItem(R.id.action_parse_sms).setVisible(!DataBase.IsReadOnly());
                    mSMSEnabled.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        mLoadingView = findViewById(android.R.id.progress);
        mEmptyView = findViewById(android.R.id.empty);

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new ProvidersArrayAdapter());

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ActivitySMSProviders.this, ActivityEditSMSProvider.class);
                startActivityForResult(intent, 0);
            }
        });
        // mFilter must be set before displayData runs, because the filter test calls
        // contains(mFilter) on each provider.
        if (savedInstanceState == null)
        {
            mFilter = "";
        }
        else
        {
            mFilter = savedInstanceState.getString("mFilter");
        }
        displayData();
        // With no provider list stored yet, a download starts with this activity as its
        // DataBase.UpdateDataListener, and a dialog is shown whose positive button starts the
        // permission request.
        if (!SydezaFinanceApplication.Preferences.contains("SMSProvidersList"))
        {
            // Shown here and faded out by displayData once the download reports back through
            // onDataUpdated.
            mLoadingView.setVisibility(View.VISIBLE);
            new DataBase.DownloadProvidersThread(this).start();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.loc_68));
            alertDialogBuilder.setMessage(getResources().getString(R.string.loc_74));
            alertDialogBuilder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    requestSmsPermission();
                }
            });
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.create().show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Keeps the search text across recreation; onCreate reads it back under the same key.
        savedInstanceState.putString("mFilter", mFilter);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Handles the add, download and parse items; any other item returns false so it can be
        // handled elsewhere.
        switch (item.getItemId())
        {
            case R.id.action_new:
                Intent intent = new Intent(this, ActivityEditSMSProvider.class);
                startActivityForResult(intent, 0);
                return true;
            case R.id.action_download:
                mLoadingView.setVisibility(View.VISIBLE);
                new DataBase.DownloadProvidersThread(this).start();
                return true;
            case R.id.action_parse_sms:
                DialogParseSMS.newInstance().show(getSupportFragmentManager(), "dialogParseSMS");
                return true;
        }
        return false;
    }

    @Override
    public void onDataUpdated(String result)
    {
        // A null result means there is no message to show; the list is refreshed either way.
        if (result != null)
        {
            Snackbar.make(mRecyclerView, result, Snackbar.LENGTH_LONG).show();
        }
        displayData();
    }

    /**
     * Starts a fade-out of the loading view if it is visible, then reads, parses, filters and
     * sorts the stored providers, hands the list to the adapter and shows the empty view when
     * nothing matches.
     */
    public void displayData()
    {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The loading view is hidden only after the fade ends, so it disappears smoothly
                // instead of vanishing at once.
                mLoadingView.setVisibility(View.GONE);
            }
        });
        if (mLoadingView.getVisibility() == View.VISIBLE)
        {
            mLoadingView.startAnimation(fadeOut);
        }
        // A missing key gives an empty set, so on a first run the list is empty and the empty view
        // is shown.
        ArrayList<String> providers = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));

        ArrayList<SMSProvider> providersList = new ArrayList<>();

        for(String s:providers)
        {
            SMSProvider smsProvider = new SMSProvider(s);
            // Example: the filter "BANK" matches a provider named "MyBank" because both sides are
            // upper-cased, and an empty filter keeps every provider.
            if (smsProvider.Name.toUpperCase().contains(mFilter) || smsProvider.PhoneNumber.toUpperCase().contains(mFilter))
                providersList.add(smsProvider);
        }

        Collections.sort(providersList, new Comparator<SMSProvider>()
        {
            @Override
            public int compare(SMSProvider left, SMSProvider right)
            {
                // String.compareTo is case-sensitive, so a name such as "bank" sorts after "Zeta".
                return left.Name.compareTo(right.Name);
            }
        });
        ((ProvidersArrayAdapter) mRecyclerView.getAdapter()).setData(providersList);
        mEmptyView.setVisibility(providersList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Refreshes no matter which request code or result code came back, so edits made on the
        // edit screen show up here.
        displayData();
    }

    /**
     * One list row: it keeps the provider it is bound to, which the row tap, the context menu and
     * the checkbox listener all act on.
     */
    private class ProviderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener
    {
        private TextView mName;
        private TextView mComment;
        private final CheckBox mCheckbox;
        private SMSProvider mProvider;

        ProviderViewHolder(View itemView)
        {
            super(itemView);

            mName = itemView.findViewById(R.id.name);
            mComment = itemView.findViewById(R.id.comment);
            mCheckbox = itemView.findViewById(R.id.checkbox);
            itemView.findViewById(R.id.clickable).setOnClickListener(this);
            itemView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        void bindData(SMSProvider smsProvider)
        {
            mProvider = smsProvider;

            mName.setText(mProvider.Name);
            mComment.setText(mProvider.PhoneNumber);
            // The old listener is removed first, so the setChecked call for a reused row does not
            // write the previous provider's state back to preferences.
            mCheckbox.setOnCheckedChangeListener(null);
            mCheckbox.setChecked(mProvider.Enabled);
            mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The stored entry with the same ID is removed and the provider's updated
                    // string is appended; if no entry matches, the provider is added anyway, and
                    // the list is saved as a new set.
                    mProvider.Enabled = isChecked;
                    ArrayList<String> providers = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
                    for (String s:providers)
                    {
                        SMSProvider provider = new SMSProvider(s);
                        if (provider.ID == mProvider.ID)
                        {
                            providers.remove(s);
                            break;
                        }
                    }
                    providers.add(mProvider.toString());
                    SydezaFinanceApplication.Preferences.edit().putStringSet("SMSProvidersList", new ArraySet<>(providers)).apply();
                }
            });
        }

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(ActivitySMSProviders.this, ActivityEditSMSProvider.class);
            // Passes the provider ID to the edit screen; the floating button and the add action
            // start the same screen without this extra.
            intent.putExtra("com.sydeza.finance.providerID", mProvider.ID);
            startActivityForResult(intent, 0);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            menu.setHeaderTitle(mProvider.Name);
            // Adds a single delete item to the row's long-press menu, handled by this holder's
            // onMenuItemClick.
            menu.add(Menu.NONE, R.id.button_delete, 1, R.string.loc_6).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.button_delete:
                {
                    // Removes the first stored entry whose parsed ID matches the bound provider,
                    // saves the remaining set, calls SmsBroadcastReceiver.ClearProviders and
                    // redraws the list.
                    ArrayList<String> providers = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
                    for (String s:providers)
                    {
                        if (new SMSProvider(s).ID == mProvider.ID)
                        {
                            providers.remove(s);
                            break;
                        }
                    }
                    SydezaFinanceApplication.Preferences.edit().putStringSet("SMSProvidersList", new ArraySet<>(providers)).apply();
                    SmsBroadcastReceiver.ClearProviders();
                    displayData();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * setData replaces the whole list and redraws every row; there is no per-item change tracking.
     */
    private class ProvidersArrayAdapter extends RecyclerView.Adapter<ProviderViewHolder>
    {
        public ArrayList<SMSProvider> mValues;

        ProvidersArrayAdapter()
        {
            mValues = new ArrayList<>();
        }

        public void setData(ArrayList<SMSProvider> values)
        {
            mValues = values;
            notifyDataSetChanged();
        }

        @Override
        public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sms_provider, parent, false);
            return new ProviderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProviderViewHolder holder, int position)
        {
            holder.bindData(mValues.get(position));
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every row uses the same layout, so there is a single view type.
            return 0;
        }

        @Override
        public int getItemCount()
        {
            return mValues.size();
        }
    }

    /**
     * Import needs both permissions; holding only one of them counts as not granted.
     */
    public boolean isSmsPermissionGranted()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If both permissions are held, only the flag is set. Otherwise, when the system advises a
     * rationale for either permission, a dialog explains it first; if not, the request is made at
     * once. The outcome arrives in onRequestPermissionsResult.
     */
    private void requestSmsPermission()
    {
        if (!isSmsPermissionGranted())
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.loc_68));
                alertDialogBuilder.setMessage(getResources().getString(R.string.sms_permission));
                alertDialogBuilder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        secondPermissionRequest = true;
                        String[] permissions = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
                        ActivityCompat.requestPermissions(ActivitySMSProviders.this, permissions, SMS_PERMISSION_CODE);
                    }
                });
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.create().show();
            }
            else
            {
                // No explanation needed, we can request the permission.
                String[] permissions = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
                ActivityCompat.requestPermissions(this, permissions, SMS_PERMISSION_CODE);
            }
        }
        else
        {
            DataBase.Preferences.edit().putBoolean("SMSImportEnabled", true).apply();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case SMS_PERMISSION_CODE:
            {
                // Only the first result is checked, which is READ_SMS because it is first in the
                // requested array.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    DataBase.Preferences.edit().putBoolean("SMSImportEnabled", true).apply();
                    // After setting the flag, this registers the receiver and turns the switch on;
                    // turning it on fires its listener, which runs requestSmsPermission again.
                    SmsBroadcastReceiver.RegisterReceiver();
                    if (!mSMSEnabled.isChecked())
                    {
                        mSMSEnabled.setChecked(true);
                    }
                }
                else
                {
                    // A first denial goes back through requestSmsPermission. A denial after the
                    // rationale dialog, or one the system no longer explains (never ask again),
                    // closes the screen.
                    if (secondPermissionRequest || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS))
                    {
                        onBackPressed();
                    }
                    else
                    {
                        requestSmsPermission();
                    }
                }
            }
        }
    }
}
