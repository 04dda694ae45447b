/*
 * Takes a licence key, typed by the user or passed in the intent, and checks it with
 * DataBase.Activate. If the key is accepted, it is saved in the shared preferences together with
 * the licence flag, the store manager rechecks the licence, and the screen returns RESULT_OK. If
 * it is refused, a message appears and the screen stays open so the key can be corrected.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

/**
 * Activates a licence key, entered here or handed over by the sign-in page's link. The key counts
 * only when the engine accepts it; the licence is then stored as StoreManager checks it.
 */
public class ActivityActivation extends AppCompatActivity {

    private EditText mKeyText;
    private TextView mResultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activation_title);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        mKeyText = findViewById(R.id.key);
        mResultText = findViewById(R.id.result);
        // The key from the intent is filled in only on first creation; after recreation the field
        // keeps what the user has typed since.
        if (savedInstanceState == null && getIntent().hasExtra(Utils.ACTIVATION_KEY))
            mKeyText.setText(getIntent().getStringExtra(Utils.ACTIVATION_KEY));

        findViewById(R.id.button_activate).setOnClickListener(view -> activate());
    }

    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        super.attachBaseContext(Utils.SetLanguage(base, preferences.getString(Utils.APP_LANGUAGE, ""),
                preferences.getString(Utils.APP_LANGUAGE_COUNTRY, "")));
    }

    private void activate() {
        // Surrounding spaces are trimmed before the check, and an empty key is refused without
        // calling DataBase.Activate.
        String key = mKeyText.getText().toString().trim();
        if (!key.isEmpty() && DataBase.Activate(key)) {
            // apply() updates the in-memory preferences at once, so the licence check on the next
            // line can already read the new key and flag.
            SydezaFinanceApplication.Preferences.edit().putString(Utils.ACTIVATION_KEY, key)
                    .putBoolean(Utils.LICENSE, true).apply();
            SydezaFinanceApplication.storeManager.checkLicenseState();
            // Only an accepted key reports RESULT_OK; closing through the toolbar leaves the
            // default cancelled result.
            setResult(RESULT_OK);
            finish();
        } else {
            // The refusal text is hidden until the first refused attempt and stays visible from
            // then on.
            mResultText.setText(R.string.activation_refused);
            mResultText.setVisibility(View.VISIBLE);
        }
    }
}
