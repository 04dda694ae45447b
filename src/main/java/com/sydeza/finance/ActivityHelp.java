/*
 * Shows a help screen whose rows open web pages in an external viewer through ACTION_VIEW intents,
 * plus a row that starts ActivityAbout. attachBaseContext applies the language and country stored
 * in the application-wide preferences before any resources load. If none are stored, it passes
 * empty strings.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.utils.Utils;

import java.util.Locale;

public class ActivityHelp extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		// Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.help_sync).setOnClickListener(this);
		findViewById(R.id.help_sms).setOnClickListener(this);
		findViewById(R.id.help_fns).setOnClickListener(this);
		findViewById(R.id.help_contacts).setOnClickListener(this);
		findViewById(R.id.homepage).setOnClickListener(this);
		findViewById(R.id.about).setOnClickListener(this);

	}

	@Override
	protected void attachBaseContext(Context base) {
		// This runs before onCreate, so the layout and strings load from the context wrapped with
		// the chosen locale.
		SharedPreferences preferences = SydezaFinanceApplication.Preferences;
		super.attachBaseContext(Utils.SetLanguage(base, preferences.getString("ApplicationLanguage", ""),
				preferences.getString("ApplicationLanguageCountry", "")));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.help_contacts:
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Utils.getSupportURL())));
				break;
			case R.id.help_fns:
				// The address is switched when the upper-cased default locale text contains RU or
				// UA anywhere, so both ru_RU and uk_UA take the second address.
				String url = "https://community.vendor-one.example/knowledge-base/articles";
				if(Locale.getDefault().toString().toUpperCase().contains("RU") ||
						Locale.getDefault().toString().toUpperCase().contains("UA"))
					url = "https://community.vendor-two.example/knowledge-base/article/import_fns_json";
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
				break;
			case R.id.help_sms:
				// Both help pages are built by appending an article path to the support base
				// address.
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Utils.getSupportURL() + "knowledge-base/article/sms_recognition_android")));
				break;
			case R.id.help_sync:
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Utils.getSupportURL() + "knowledge-base/article/sync_mobile")));
				break;
			case R.id.homepage:
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Utils.getSiteUrl())));
				break;
			case R.id.about:
				Intent intent = new Intent(this, ActivityAbout.class);
				// Opens the about screen with request code 0.
				startActivityForResult(intent, 0);
		}
	}
}
