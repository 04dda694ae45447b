/*
 * Offers premium and sync subscriptions for purchase. It shows their prices from the application's
 * StoreManager, a time-limited offer read from a JSON preference, and buttons for purchase, web
 * pages, login and activation. Which section shows depends on isPremiumEnabled and
 * isSubscriptionActive: without premium the premium section shows, with premium but no active
 * subscription the sync section shows, and otherwise neither does. A local broadcast receiver
 * closes the screen when a purchase completes. It is registered in onResume and removed in
 * onPause, so it only acts while the screen is in the foreground.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.StoreManager;
import com.sydeza.finance.utils.Utils;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPremiumVersion extends AppCompatActivity implements View.OnClickListener
{
    TextView PremiumYearlyTitle;
    TextView PremiumYearlyPrice;
    TextView SyncYearlyTitle;
    TextView SyncYearlyPrice;
    TextView OfferText;
    TextView OfferDiscount;

    // Handler for received broadcasts
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finish();
        }
    };

    @Override
    protected void onResume()
    {
        // Paired with the unregister call in onPause; a completion broadcast sent while the screen
        // is paused is not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.sydeza.finance.PurchaseCompletedBroadcast"));
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium_version);

        // The products can be null; the null checks below then leave those views with their layout
        // text, and startPurchase ignores the button.
        StoreManager storeManager = SydezaFinanceApplication.storeManager;

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title and the close button label both switch on isPremiumEnabled.
        toolbar.setTitle(storeManager.isPremiumEnabled() ? R.string.loc_96 : R.string.loc_1065);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setNavigationIcon(R.drawable.ic_close_grey600_24dp);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        Button close = findViewById(R.id.button_close);
        close.setText(storeManager.isPremiumEnabled() ? R.string.loc_8 : R.string.loc_9007);

        PremiumYearlyTitle = findViewById(R.id.premium_yearly_title);
        PremiumYearlyPrice = findViewById(R.id.premium_yearly_price);
        SyncYearlyTitle = findViewById(R.id.sync_yearly_title);
        SyncYearlyPrice = findViewById(R.id.sync_yearly_price);
        OfferText = findViewById(R.id.offer);
        OfferDiscount = findViewById(R.id.discount);

        if (storeManager.premiumYearlySubscription != null)
        {
            PremiumYearlyTitle.setText(storeManager.premiumYearlySubscription.getDescription());
            PremiumYearlyPrice.setText(storeManager.premiumYearlySubscription.getPrice());
        }
        if (storeManager.syncYearlySubscription != null)
        {
            SyncYearlyTitle.setText(storeManager.syncYearlySubscription.getDescription());
            SyncYearlyPrice.setText(storeManager.syncYearlySubscription.getPrice());
        }

        try
        {
            // The offer JSON needs string keys start, finish, title and discount. A missing key or
            // a bad date throws, and the catch below leaves the offer views in their layout state.
            String paymentOffer = SydezaFinanceApplication.Preferences.getString("com.sydeza.finance.current_offer", null);
            if (paymentOffer != null && !storeManager.isPremiumEnabled())
            {
                JSONObject offer = new JSONObject(paymentOffer);
                String StartDate = offer.getString("start");
                String FinishDate = offer.getString("finish");
                // Dates in dd.MM.yyyy format parse to midnight GMT at the start of that day, so
                // the offer is shown from the start day up to, but not including, the finish day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date start = dateFormat.parse(StartDate);
                Date finish = dateFormat.parse(FinishDate);

                // Both bounds are strict comparisons against the current time.
                if (start.before(new Date()) && finish.after(new Date()))
                {
                    OfferText.setText(offer.getString("title"));
                    OfferDiscount.setText(offer.getString("discount"));
                    OfferText.setVisibility(View.VISIBLE);
                    OfferDiscount.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (JSONException | ParseException e)
        {
            e.printStackTrace();
        }

        findViewById(R.id.premium_view).setVisibility(
                storeManager.isPremiumEnabled() ? View.GONE : View.VISIBLE);
        // The sync section shows only to premium users without an active subscription; the premium
        // section above shows only to non-premium users, so both are never visible together.
        findViewById(R.id.sync_view).setVisibility(
                storeManager.isPremiumEnabled()
                        && !storeManager.isSubscriptionActive() ? View.VISIBLE : View.GONE);

        findViewById(R.id.buy_yearly_premium).setOnClickListener(this);
        findViewById(R.id.buy_yearly_sync).setOnClickListener(this);
        findViewById(R.id.button_privacy).setOnClickListener(this);
        findViewById(R.id.button_terms).setOnClickListener(this);
        findViewById(R.id.button_login).setOnClickListener(this);
        findViewById(R.id.button_activate).setOnClickListener(this);
        findViewById(R.id.alternate_purchase).setOnClickListener(this);
        close.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // attachBaseContext runs before onCreate, so every resource loaded later uses the language
        // stored in preferences; empty strings are passed when none is stored.
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        super.attachBaseContext(Utils.SetLanguage(newBase,
                preferences.getString("ApplicationLanguage", ""),
                preferences.getString("ApplicationLanguageCountry", "")));
    }

    /**
     * Does nothing when the product details are null. Any response code other than 0 from
     * storeManager.startPurchase is shown in a snackbar, with the code in parentheses.
     */
    void startPurchase(@Nullable SkuDetails product)
    {
        if (product != null)
        {
            int responseCode = SydezaFinanceApplication.storeManager.startPurchase(this, product);
            if (responseCode != 0)
                Snackbar.make(findViewById(R.id.linear_layout),
                        getResources().getString(R.string.loc_9018) + " (" + responseCode + ")",
                        Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.button_login)
        {
            // The activate parameter is joined with '&', which needs cloudAuthURL to already carry
            // a query string; the screen closes once the browser is opened.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(SydezaSync.cloudAuthURL().toString() + "&activate=1")));
            finish();
        } else if (view.getId() == R.id.button_terms)
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.finance-vendor.example/terms-of-service.html")));
        else if (view.getId() == R.id.button_privacy)
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.finance-vendor.example/privacy-policy.html")));
        else if (view.getId() == R.id.button_activate)
            startActivity(new Intent(this, ActivityActivation.class));
        else if (view.getId() == R.id.button_close)
            onBackPressed();
        else if (view.getId() == R.id.buy_yearly_premium)
            startPurchase(SydezaFinanceApplication.storeManager.premiumYearlySubscription);
        else if (view.getId() == R.id.buy_yearly_sync)
            startPurchase(SydezaFinanceApplication.storeManager.syncYearlySubscription);
        else if (view.getId() == R.id.alternate_purchase)
        {
            // Opens the site address from Utils.getSiteUrl in the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getSiteUrl())));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the toolbar home action by finishing directly, without going through
        // onBackPressed.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
}
