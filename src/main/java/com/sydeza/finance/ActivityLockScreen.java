/*
 * Shows a lock screen that keeps the app covered until the active user's password is typed again
 * or a biometric prompt succeeds. Either success removes the inactivity time stamp preference and
 * finishes the activity, which uncovers the screen beneath it. The close button closes the
 * database instead, clears the stored last file, user and time stamp, and opens the file browser.
 * The user is read from the database on first creation and restored from the saved-state bundle
 * after that, so onCreate and onSaveInstanceState must agree on the "User" key.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.Executor;

public class ActivityLockScreen extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Typed password. It is cleared after every wrong entry.
	 */
	private EditText	Password;
	/**
	 * User whose password is checked. For ID 0 its Password and PasswordHint are replaced with the
	 * admin values.
	 */
	private User		User;
	private BiometricPrompt		biometricPrompt;
	private BiometricPrompt.PromptInfo	promptInfo;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_screen);

		Executor executor = ContextCompat.getMainExecutor(this);

		// The callback below overrides only success, so a failed or cancelled prompt simply leaves
		// the password form usable.
		promptInfo = new BiometricPrompt.PromptInfo.Builder()
				 .setTitle("Sydeza Finance")
				 .setSubtitle(getResources().getString(R.string.loc_90))
				 .setNegativeButtonText(getResources().getString(R.string.loc_2))
				 .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				 .build();

		Password = findViewById(R.id.password);
		TextView Hint = findViewById(R.id.hint);
		TextView FileName = findViewById(R.id.file_name);
		ImageView accountIcon = findViewById(R.id.icon);
		TextView accountName = findViewById(R.id.user_name);

		findViewById(R.id.user_account).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);

		// This visibility also decides whether the prompt starts by itself at the end of onCreate.
		findViewById(R.id.biometric).setVisibility(Utils.hasBiometry(this) && DataBase.Preferences.getBoolean("com.sydeza.finance.BiometricAuthentication", false) ? View.VISIBLE : View.GONE);

		if (savedInstanceState == null)
		{
			User = DataBase.GetUser(DataBase.GetActiveUserID());
			// Copying the admin password onto the user lets onClick compare against User.Password
			// without a special case for ID 0.
			if (User.ID() == 0)
			{
				User.Password = DataBase.GetAdminPassword();
				User.PasswordHint = DataBase.GetAdminPasswordHint();
			}
		}
		else
			User = (User) savedInstanceState.getSerializable("User");

		String FileNameText = DataBase.FileName;
		// Strips a ".PFD" extension in any letter case, e.g. "Budget.pfd" becomes "Budget". A null
		// name is passed to setText unchanged.
		if (FileNameText != null && FileNameText.toUpperCase().endsWith(".PFD"))
			FileNameText = FileNameText.substring(0, FileNameText.length() - 4);
		FileName.setText(FileNameText);
		if (User.ID() == 0)
		{
			Hint.setText(DataBase.GetAdminPasswordHint());
			accountIcon.setImageResource(R.drawable.ic_account_grey600_36dp);
			accountName.setText(getResources().getString(R.string.loc_26));
		}
		else
		{
			Hint.setText(User.PasswordHint);
			accountIcon.setImageBitmap(Utils.getImageBitmap(getAssets(), User.ImageIndex));
			accountName.setText(User.Name);
		}

		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.button_close).setOnClickListener(this);

		// biometricPrompt is assigned further down, but it is only read when the button is
		// clicked, after onCreate has returned.
		findViewById(R.id.biometric).setOnClickListener(view -> biometricPrompt.authenticate(promptInfo));

		biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback()
		{
			@Override
			public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result)
			{
				super.onAuthenticationSucceeded(result);
				SydezaFinanceApplication.Preferences.edit().remove("com.sydeza.finance.InactiveTimeStamp").apply();
				finish();
			}
		});

		// Runs on every onCreate, including recreation after rotation, so the prompt shows again
		// each time.
		if (findViewById(R.id.biometric).getVisibility() == View.VISIBLE)
			biometricPrompt.authenticate(promptInfo);
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putSerializable( "User", User );
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		SharedPreferences prefs = SydezaFinanceApplication.Preferences;
		// Wraps the base context with the stored language and country before any resources are
		// read, so the prompt texts use that language.
		super.attachBaseContext(Utils.SetLanguage(base, prefs.getString("ApplicationLanguage", ""), prefs.getString("ApplicationLanguageCountry", "")));
	}

	@Override
	public void onBackPressed()
	{
		// Back sends the whole task to the background instead of finishing, so the lock cannot be
		// dismissed this way.
		moveTaskToBack(true);
	}

	@Override
	public void onClick( View v )
	{
		if (v.getId() == R.id.button_close)
		{
			DataBase.Close();
			// Removes the keys for the last database file, last user and inactivity time stamp, so
			// none of them is kept after the file is closed.
			SydezaFinanceApplication.Preferences
					.edit()
					.remove("com.sydeza.finance.LastDataBaseFile")
					.remove("LastUserID")
					.remove("com.sydeza.finance.InactiveTimeStamp")
					.apply();

			Intent intent = new Intent(this, ActivityFileBrowser.class);
			// If a file browser is already in the task, the activities above it, this one
			// included, are removed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if (v.getId() == R.id.button_ok)
		{
			// Exact, case-sensitive comparison. User.Password must not be null.
			if (User.Password.equals(Password.getText().toString()))
			{
				SydezaFinanceApplication.Preferences.edit().remove("com.sydeza.finance.InactiveTimeStamp").apply();
				finish();
			}
			else
			{
				Snackbar.make(Password, getResources().getString(R.string.loc_1058), Snackbar.LENGTH_SHORT).show();
				Password.setText("");
			}
		}
	}
}
