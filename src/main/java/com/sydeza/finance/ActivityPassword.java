/*
 * Edits the active user's password and password hint, the automatic lock timeout, and the
 * biometric unlock setting. onCreate loads the values from DataBase on a fresh start, or from the
 * saved Bundle after recreation. displayData renders the isPasswordVisible and LockTimeout fields,
 * and onClick changes those fields and re-renders. saveAndClose writes the password, the hint and
 * the timeout, then finishes. The biometric switch writes its preference at once on every change,
 * with or without saving.
 */
package com.sydeza.finance;

import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

public class ActivityPassword extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{

    private EditText Password;
    private EditText PasswordHint;
    private EditText TimeoutText;
    private ImageView ShowPassword;

    private boolean isPasswordVisible;
    /**
     * Lock timeout in milliseconds, where 0 means none; the popup menu on this screen only ever
     * sets 0, 60000, 600000, 1800000 or 3600000.
     */
    private int LockTimeout;
    private User User;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_16002);
        toolbar.inflateMenu(R.menu.activity_password);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        Password = findViewById(R.id.password);
        PasswordHint = findViewById(R.id.hint);
        TimeoutText = findViewById(R.id.timout);
        ShowPassword = findViewById(R.id.show_password_icon);
        ImageView Icon = findViewById(R.id.icon);
        TextView UserName = findViewById(R.id.user_name);
        SwitchCompat Biometric = findViewById(R.id.biometric);

        Biometric.setVisibility(Utils.hasBiometry(this) ? View.VISIBLE : View.GONE);
        // The stored value is applied before the change listener is attached at the end of
        // onCreate, so this setChecked does not write the preference back.
        Biometric.setChecked(DataBase.Preferences.getBoolean("com.sydeza.finance.BiometricAuthentication", false));

        if (savedInstanceState == null)
        {
            User = DataBase.GetUser(DataBase.GetActiveUserID());
            // A user with ID 0 takes its password and hint from GetAdminPassword and
            // GetAdminPasswordHint rather than from the User object's fields.
            if (User.ID() == 0)
            {
                Password.setText(DataBase.GetAdminPassword());
                PasswordHint.setText(DataBase.GetAdminPasswordHint());
            } else
            {
                Password.setText(User.Password);
                PasswordHint.setText(User.PasswordHint);
            }
            isPasswordVisible = false;
            LockTimeout = DataBase.Preferences.getInt("com.sydeza.finance.LockTimeout", 0);
        } else
        {
            // After recreation the User comes back from the Bundle instead of being read from
            // DataBase again, so it must be Serializable to match putSerializable in
            // onSaveInstanceState.
            User = (User) savedInstanceState.getSerializable("User");
            isPasswordVisible = savedInstanceState.getBoolean("isPasswordVisible");
            LockTimeout = savedInstanceState.getInt("LockTimeout");
        }

        // The header for ID 0 uses a fixed icon and a fixed label string; other users show their
        // image, looked up by ImageIndex, and their name.
        if (User.ID() == 0)
        {
            Icon.setImageResource(R.drawable.ic_account_grey600_36dp);
            UserName.setText(getResources().getString(R.string.loc_26));
        } else
        {
            Icon.setImageBitmap(Utils.getImageBitmap(getAssets(), User.ImageIndex));
            UserName.setText(User.Name);
        }

        displayData();

        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.show_password).setOnClickListener(this);
        TimeoutText.setOnClickListener(this);
        Biometric.setOnCheckedChangeListener((buttonView, isChecked) ->
                DataBase.Preferences.edit().putBoolean("com.sydeza.finance.BiometricAuthentication", isChecked).apply());
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable("User", User);
        savedInstanceState.putBoolean("isPasswordVisible", isPasswordVisible);
        savedInstanceState.putInt("LockTimeout", LockTimeout);
    }

    private void displayData()
    {
        // The whole input type is rebuilt on each call, so TYPE_CLASS_TEXT stays set in both
        // states and only the password variation flips.
        Password.setInputType((
                InputType.TYPE_CLASS_TEXT | (isPasswordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD)
        ));
        ShowPassword.setImageResource(isPasswordVisible ?
                R.drawable.ic_eye_off_grey600_24dp : R.drawable.ic_eye_grey600_24dp);

        // Shows the menu label at or above the stored value: 300000 ms is over 60000 and at most
        // 600000, so it reads "10 min"; anything above 30 minutes, even above 60, reads "60 min".
        if (LockTimeout == 0)
            TimeoutText.setText(getResources().getString(R.string.loc_69));
        else
        if (LockTimeout <= 1 * 60 * 1000)
            TimeoutText.setText("1 min");
        else
        if (LockTimeout <= 10 * 60 * 1000)
            TimeoutText.setText("10 min");
        else
        if (LockTimeout <= 30 * 60 * 1000)
            TimeoutText.setText("30 min");
        else
            TimeoutText.setText("60 min");
    }

    private void saveAndClose()
    {
        // In read-only mode the typed password and hint are not written, but the timeout below is
        // still stored.
        if (!DataBase.IsReadOnly())
            DataBase.SetPassword(Password.getText().toString(), PasswordHint.getText().toString());
        DataBase.Preferences.edit().putInt("com.sydeza.finance.LockTimeout", LockTimeout).apply();

        finish();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.action_save)
        {
            saveAndClose();
            return true;
        }
        // Menu items other than save are not handled here.
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.show_password:
                isPasswordVisible = !isPasswordVisible;
                displayData();
                break;

            case R.id.timout:
                // Each item's ID is its timeout in milliseconds, so the click handler can store
                // getItemId() directly; the order argument sets the display order.
                PopupMenu popup = new PopupMenu(this, v);
                popup.getMenu().add(0, 0, 0, getResources().getString(R.string.loc_69));
                popup.getMenu().add(0, 1 * 60 * 1000, 1, "1 min");
                popup.getMenu().add(0, 10 * 60 * 1000, 2, "10 min");
                popup.getMenu().add(0, 30 * 60 * 1000, 3, "30 min");
                popup.getMenu().add(0, 60 * 60 * 1000, 4, "60 min");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        LockTimeout = item.getItemId();
                        displayData();
                        return true;
                    }
                });
                popup.show();
                break;

            // The floating button and the toolbar save action both end in saveAndClose.
            case R.id.fab:
                saveAndClose();
                break;
        }
    }
}
