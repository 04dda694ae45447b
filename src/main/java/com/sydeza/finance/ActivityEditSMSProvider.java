/*
 * Edits one SMS provider and its templates, both stored as strings in two SharedPreferences string
 * sets and linked by the provider's ID. On first creation the provider is found in
 * "SMSProvidersList" by the providerID extra, and its templates are collected from
 * "SMSTemplatesList" by ProviderID. Recreation restores mProvider and mTemplates from the saved
 * state instead. displayTemplates rebuilds one row per template after every change, and each row's
 * listeners write straight into their SMSTemplate. SaveAndClose checks the date and time formats,
 * assigns IDs, replaces this provider's entries in both sets, writes them together and calls
 * SmsBroadcastReceiver.ClearProviders.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;

import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.SMSTemplate;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.SmsBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adds an SMS provider, or edits the one in the optional "providerID" extra, with its templates.
 * Both are kept as JSON strings in the string sets "SMSProvidersList" and "SMSTemplatesList".
 */
public class ActivityEditSMSProvider extends BaseActivity implements Toolbar.OnMenuItemClickListener
{
    // Template types as SmsBroadcastReceiver reads them: -1 ignore, 0 purchase, 1 top up,
    // 2 transfer, 3 by the amount's sign.
    private static final int[] TYPE_NAMES = {R.string.sms_type_ignore, R.string.sms_type_purchase,
            R.string.sms_type_top_up, R.string.sms_type_transfer, R.string.sms_type_by_sign};

    /**
     * A new provider keeps ID 0 until SaveAndClose gives it a fresh ID.
     */
    private SMSProvider mProvider;
    /**
     * The templates as edited; changes live only here until SaveAndClose writes them back.
     */
    private ArrayList<SMSTemplate> mTemplates;

    private EditText mNameText;
    private EditText mPhoneText;
    private EditText mDateFormatText;
    private EditText mTimeFormatText;
    private EditText mDecimalSeparatorText;
    private EditText mThousandSeparatorText;
    private SwitchCompat mEnabledSwitch;
    private LinearLayout mTemplatesLayout;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sms_provider);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_68);
        toolbar.inflateMenu(R.menu.activity_edit_sms_provider);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mNameText = findViewById(R.id.name);
        mPhoneText = findViewById(R.id.phone);
        mDateFormatText = findViewById(R.id.date_format);
        mTimeFormatText = findViewById(R.id.time_format);
        mDecimalSeparatorText = findViewById(R.id.decimal_separator);
        mThousandSeparatorText = findViewById(R.id.thousand_separator);
        mEnabledSwitch = findViewById(R.id.enabled);
        mTemplatesLayout = findViewById(R.id.templates);

        if (savedInstanceState == null) {
            // With no extra, providerID is 0 and the screen starts with a blank provider and no
            // templates.
            long providerID = getIntent().getLongExtra("com.sydeza.finance.providerID", 0);
            mProvider = new SMSProvider();
            mTemplates = new ArrayList<>();
            if (providerID != 0) {
                // Each stored string is parsed and compared by ID. If none matches, the blank
                // provider stays with ID 0 and is saved as a new one.
                for (String s : SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>())) {
                    SMSProvider provider = new SMSProvider(s);
                    if (provider.ID == providerID)
                        mProvider = provider;
                }
                // Templates are gathered across the whole set in the order the stored set yields
                // them.
                for (String s : SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>())) {
                    SMSTemplate template = new SMSTemplate(s);
                    if (template.ProviderID == providerID)
                        mTemplates.add(template);
                }
            }
            mNameText.setText(mProvider.Name);
            mPhoneText.setText(mProvider.PhoneNumber);
            mDateFormatText.setText(mProvider.DateFormat);
            mTimeFormatText.setText(mProvider.TimeFormat);
            mDecimalSeparatorText.setText(mProvider.DecimalSeparator);
            mThousandSeparatorText.setText(mProvider.ThousandSeparator);
            mEnabledSwitch.setChecked(mProvider.Enabled);
        }
        else {
            mProvider = (SMSProvider) savedInstanceState.getSerializable("mProvider");
            mTemplates = (ArrayList<SMSTemplate>) savedInstanceState.getSerializable("mTemplates");
        }

        // A new template is appended and drawn before its text dialog opens; cancelling that
        // dialog leaves it in the list with its default text.
        findViewById(R.id.add_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SMSTemplate template = new SMSTemplate();
                mTemplates.add(template);
                displayTemplates();
                editTemplateText(template);
            }
        });
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SaveAndClose();
            }
        });
        displayTemplates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mProvider", mProvider);
        outState.putSerializable("mTemplates", mTemplates);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.action_save) {
            SaveAndClose();
            return true;
        }
        return false;
    }

    private void displayTemplates()
    {
        // Rows are rebuilt from scratch on each call. Each listener captures its template object,
        // so an edit changes the list entry directly.
        mTemplatesLayout.removeAllViews();
        for (final SMSTemplate template : mTemplates) {
            View row = LayoutInflater.from(this).inflate(R.layout.row_sms_template, mTemplatesLayout, false);
            TextView nameText = row.findViewById(R.id.name);
            nameText.setText(template.Text);
            nameText.setOnClickListener(v -> editTemplateText(template));
            TextView typeText = row.findViewById(R.id.comment);
            // Type + 1 is the index, clamped to the array. Example: Type -1 shows row 0, Type 3
            // shows row 4, a stray 7 shows row 4 and -5 shows row 0.
            typeText.setText(TYPE_NAMES[Math.max(0, Math.min(template.Type + 1, TYPE_NAMES.length - 1))]);
            typeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    PopupMenu popup = new PopupMenu(ActivityEditSMSProvider.this, v);
                    // Menu item ID i stands for Type i - 1, so item 0 stores -1.
                    for (int i = 0; i < TYPE_NAMES.length; i++)
                        popup.getMenu().add(0, i, i, TYPE_NAMES[i]);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            template.Type = item.getItemId() - 1;
                            displayTemplates();
                            return true;
                        }
                    });
                    popup.show();
                }
            });
            CheckBox checkBox = row.findViewById(R.id.checkbox);
            checkBox.setChecked(template.Enabled);
            // The checkbox writes Enabled directly and needs no redraw.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> template.Enabled = isChecked);
            row.findViewById(R.id.button_delete).setOnClickListener(v -> {
                // The entry is removed from mTemplates and the rows are redrawn; its stored string
                // goes away only when SaveAndClose replaces the provider's templates.
                mTemplates.remove(template);
                displayTemplates();
            });
            mTemplatesLayout.addView(row);
        }
    }

    /**
     * The template text: words, and the tokens %SUM%, %DATE%, %TIME%, %ACCOUNT%, %DESCRIPTION%
     * and *.
     */
    private void editTemplateText(final SMSTemplate template)
    {
        final EditText text = new EditText(this);
        text.setText(template.Text);
        new AlertDialog.Builder(this)
                .setTitle(R.string.sms_template)
                .setView(text)
                .setPositiveButton(R.string.loc_1, (dialog, which) -> {
                    // The trimmed text is stored only on the positive button; the negative button
                    // changes nothing.
                    template.Text = text.getText().toString().trim();
                    displayTemplates();
                })
                .setNegativeButton(R.string.loc_2, null)
                .show();
    }

    /**
     * The SimpleDateFormat constructor throws IllegalArgumentException for a pattern it cannot
     * parse, which is the only failure caught here.
     */
    private static boolean isValidFormat(String format)
    {
        try {
            new SimpleDateFormat(format);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void SaveAndClose()
    {
        String thousandSeparator = mThousandSeparatorText.getText().toString();
        mProvider.Name = mNameText.getText().toString().trim();
        mProvider.PhoneNumber = mPhoneText.getText().toString().trim();
        mProvider.DateFormat = mDateFormatText.getText().toString().trim();
        mProvider.TimeFormat = mTimeFormatText.getText().toString().trim();
        // Unlike the other text fields, the decimal separator is stored untrimmed.
        mProvider.DecimalSeparator = mDecimalSeparatorText.getText().toString();
        // A space is a valid thousand separator, so the text is not trimmed.
        mProvider.ThousandSeparator = thousandSeparator.isEmpty() ? null : thousandSeparator;
        mProvider.Enabled = mEnabledSwitch.isChecked();
        // All fields are copied into mProvider before validation, so a rejected save keeps them
        // for the next try. Only the first bad format gets an error, and the screen stays open.
        if (!isValidFormat(mProvider.DateFormat)) {
            mDateFormatText.setError(getResources().getString(R.string.invalid_format));
            return;
        }
        if (!isValidFormat(mProvider.TimeFormat)) {
            mTimeFormatText.setError(getResources().getString(R.string.invalid_format));
            return;
        }

        // Both stored sets are copied into lists that can be edited; the lists become new sets on
        // write.
        ArrayList<String> providers = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
        ArrayList<String> templates = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>()));
        // New entries get an ID above every stored one and no lower than the current time, so
        // they do not meet the IDs of a downloaded catalogue.
        long nextID = System.currentTimeMillis();
        // Example: if a stored template's ID is the current time T plus 4, nextID becomes T + 5;
        // with no stored entries it is T.
        for (String s : providers)
            nextID = Math.max(nextID, new SMSProvider(s).ID + 1);
        for (String s : templates)
            nextID = Math.max(nextID, new SMSTemplate(s).ID + 1);
        // A provider that is already stored keeps its ID.
        if (mProvider.ID == 0)
            mProvider.ID = nextID++;

        // Walking backwards lets entries be removed without skipping the next one. Every stored
        // string with this provider's ID goes, and the edited one is added in its place.
        for (int i = providers.size() - 1; i >= 0; i--) {
            if (new SMSProvider(providers.get(i)).ID == mProvider.ID)
                providers.remove(i);
        }
        providers.add(mProvider.toString());
        // The provider's templates are replaced by the edited list.
        for (int i = templates.size() - 1; i >= 0; i--) {
            if (new SMSTemplate(templates.get(i)).ProviderID == mProvider.ID)
                templates.remove(i);
        }
        // Templates not yet stored take consecutive IDs after the provider's. Every template is
        // bound to the provider's ID and stored again.
        for (SMSTemplate template : mTemplates) {
            if (template.ID == 0)
                template.ID = nextID++;
            template.ProviderID = mProvider.ID;
            templates.add(template.toString());
        }
        // Both sets go into one editor and one apply(), so the pair is written together.
        SydezaFinanceApplication.Preferences.edit()
                .putStringSet("SMSProvidersList", new ArraySet<>(providers))
                .putStringSet("SMSTemplatesList", new ArraySet<>(templates))
                .apply();
        // ClearProviders is called only after the new sets have been handed to the preferences.
        SmsBroadcastReceiver.ClearProviders();
        setResult(RESULT_OK);
        finish();
    }
}
