/*
 * Tracks what the user has paid for from two sources that isPremiumEnabled joins. One is the
 * purchases the Play billing client reports, kept in the SKU-keyed mOwned map. The other is the
 * mLicensed flag that checkLicenseState works out from stored preferences. Once setup succeeds,
 * the constructor refreshes in-app items, then subscriptions, then the prices of the two yearly
 * subscriptions. Store answers go through onPurchasesUpdated, which records and acknowledges
 * purchases and, when a SKU is new, pushes the subscription to the database and broadcasts
 * PURCHASE_COMPLETED_BROADCAST. AndroidIPNThread ends by calling checkLicenseState on the app's
 * StoreManager.
 */
package com.sydeza.finance.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.database.DataBase;

import org.apache.commons.io.IOUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases and licence state, kept on the Play billing library. What is owned is known only from
 * the store's answers (queryPurchasesAsync, onPurchasesUpdated) and lives in memory: no setting
 * stands for a purchase. A stored licence counts only when the engine confirms its key.
 */
public class StoreManager implements PurchasesUpdatedListener {

    /**
     * Filled asynchronously by querySubscriptions; each stays null until the store answers with
     * its SKU.
     */
    public SkuDetails premiumYearlySubscription;
    public SkuDetails syncYearlySubscription;

    /**
     * The application context, so the long-lived billing client and the broadcasts do not keep an
     * Activity alive.
     */
    private final Context mContext;
    private final BillingClient mBillingClient;
    /**
     * Maps each SKU to the purchase that holds it, so a purchase with several SKUs appears under
     * each. Every read and write synchronizes on the map itself, because billing callbacks and
     * callers share it.
     */
    private final Map<String, Purchase> mOwned = new HashMap<>();
    /**
     * Set only by checkLicenseState, and false until that first runs.
     */
    private boolean mLicensed;

    public StoreManager(Context context) {
        mContext = context.getApplicationContext();
        // The library requires enablePendingPurchases before build. Pending purchases then reach
        // onPurchasesUpdated, which skips them until they turn PURCHASED.
        mBillingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                // On a failed setup nothing is queried, and onBillingServiceDisconnected starts no
                // new connection.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                // In-app items first, then subscriptions. Each query clears and refills only its
                // own kind, so the two calls do not undo each other.
                updatePurchases(BillingClient.SkuType.INAPP);
                updatePurchases(BillingClient.SkuType.SUBS);
                querySubscriptions();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void querySubscriptions() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS)
                .setSkusList(Arrays.asList(Utils.PREMIUM_YEARLY_SUBSCRIPTION_SKU, Utils.SYNC_YEARLY_SUBSCRIPTION_SKU)).build();
        // A null list leaves both fields as they were; the response code is not otherwise checked.
        mBillingClient.querySkuDetailsAsync(params, (result, list) -> {
            if (list == null) return;
            for (SkuDetails details : list) {
                if (details.getSku().equals(Utils.PREMIUM_YEARLY_SUBSCRIPTION_SKU)) premiumYearlySubscription = details;
                if (details.getSku().equals(Utils.SYNC_YEARLY_SUBSCRIPTION_SKU)) syncYearlySubscription = details;
            }
        });
    }

    /** Asks the store again what the user owns of one kind ("inapp" or "subs"). */
    public void updatePurchases(String skuType) {
        // Does nothing while the client is not connected, for example before
        // onBillingSetupFinished has run.
        if (!mBillingClient.isReady()) return;
        mBillingClient.queryPurchasesAsync(skuType, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            synchronized (mOwned) {
                // Dropping this kind before re-adding its current purchases removes the ones the
                // store no longer reports. A failed query, checked just above, keeps the old
                // entries.
                mOwned.values().removeIf(p -> skuType.equals(skuTypeOf(p)));
            }
            // Reuses the update path, so refreshed purchases are acknowledged too. Because this
            // kind was just cleared, every owned SKU counts as new, so a refresh that finds any
            // purchase also runs updateSubscription and sends the completed broadcast.
            onPurchasesUpdated(result, purchases);
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        boolean completed = false;
        for (Purchase purchase : purchases) {
            // Pending and other states are not recorded, so they never enable premium.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            synchronized (mOwned) {
                // put returns null for a SKU that was not held before, and one such SKU is enough
                // to mark the batch completed.
                for (String sku : purchase.getSkus()) completed |= mOwned.put(sku, purchase) == null;
            }
            // The acknowledgement result is ignored; a purchase still unacknowledged is asked for
            // again the next time a query returns it.
            if (!purchase.isAcknowledged() && mBillingClient.isReady()) {
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> { });
            }
        }
        if (completed) {
            updateSubscription();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Utils.PURCHASE_COMPLETED_BROADCAST));
        }
    }

    private static String skuTypeOf(Purchase purchase) {
        // Only a purchase holding PREMIUM_VERSION_SKU counts as in-app. Any other purchase is
        // treated as a subscription when updatePurchases clears one kind.
        return purchase.getSkus().contains(Utils.PREMIUM_VERSION_SKU) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
    }

    private boolean owns(String... skus) {
        synchronized (mOwned) {
            // True as soon as any one of the given SKUs is held.
            for (String sku : skus) if (mOwned.containsKey(sku)) return true;
        }
        return false;
    }

    /** Returns the billing response code; 0 (OK) means the store's purchase flow was shown. */
    public int startPurchase(Activity activity, SkuDetails product) {
        // The outcome of the flow itself arrives later through onPurchasesUpdated, and product has
        // to be SkuDetails fetched from the store.
        return mBillingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(product).build()).getResponseCode();
    }

    /** A stored licence counts only while it has not expired and the engine accepts its key. */
    public void checkLicenseState() {
        SharedPreferences prefs = SydezaFinanceApplication.Preferences;
        String key = prefs.getString(Utils.ACTIVATION_KEY, null);
        long expires = prefs.getLong(Utils.LICENSE_EXPIRE_DATE, 0);
        // An expires of 0 means no expiry was stored. Activate runs last, so the engine sees the
        // key only after the other checks pass. For example, an expiry one day in the past makes
        // the result false without calling Activate.
        mLicensed = prefs.contains(Utils.LICENSE) && key != null && (expires == 0 || expires > new Date().getTime())
                && DataBase.Activate(key);
        if (!mLicensed) {
            // A rejected licence loses its flag and its expiry, but ACTIVATION_KEY stays stored.
            prefs.edit().remove(Utils.LICENSE).remove(Utils.LICENSE_EXPIRE_DATE).apply();
        }
    }

    public boolean isSubscriptionActive() {
        // Any of the four subscription SKUs counts, the sync ones included.
        return subscriptionID() != null;
    }

    public boolean isPremiumEnabled() {
        // Premium is enabled by the licence, the one-time item, or any held subscription, so a
        // sync subscription alone also enables it through isSubscriptionActive.
        return mLicensed || owns(Utils.PREMIUM_VERSION_SKU, Utils.PREMIUM_MONTHLY_SUBSCRIPTION_SKU, Utils.PREMIUM_YEARLY_SUBSCRIPTION_SKU)
                || isSubscriptionActive();
    }

    public boolean isProVersion() {
        return isPremiumEnabled();
    }

    /** The SKU of the subscription the user holds, or null. */
    public String subscriptionID() {
        // SKUs are checked in this order and the first one held wins, so someone holding both a
        // premium and a sync subscription gets the premium SKU.
        for (String sku : new String[]{Utils.PREMIUM_YEARLY_SUBSCRIPTION_SKU, Utils.PREMIUM_MONTHLY_SUBSCRIPTION_SKU,
                Utils.SYNC_YEARLY_SUBSCRIPTION_SKU, Utils.SYNC_MONTHLY_SUBSCRIPTION_SKU}) {
            if (owns(sku)) return sku;
        }
        return null;
    }

    /** The end of the current period of the subscription held, or null. */
    public Date subscriptionExpirationDate() {
        String sku = subscriptionID();
        if (sku == null) return null;
        Purchase purchase;
        synchronized (mOwned) {
            purchase = mOwned.get(sku);
        }
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(purchase.getPurchaseTime());
        // Steps forward from the purchase time by whole months, or by years when the SKU text
        // contains "year", until the date is after now. For example, a monthly purchase made two
        // months and five days ago is stepped three times and ends about 25 days ahead.
        int field = sku.contains("year") ? Calendar.YEAR : Calendar.MONTH;
        while (!end.getTime().after(new Date())) end.add(field, 1);
        return end.getTime();
    }

    /** Hands the subscription on to the open database's sync settings (after the sync account changes). */
    public void updateSubscription() {
        // Runs only with a writable open database and a held subscription, and passes the SKU with
        // the expiry computed from its purchase.
        if (DataBase.IsOpened() && !DataBase.IsReadOnly() && subscriptionID() != null) {
            DataBase.syncSetSubscription(subscriptionID(), subscriptionExpirationDate());
        }
    }

    /**
     * Asks the licence server whether this device holds a licence paid outside the store. A key it
     * returns still has to pass the engine's activation, as any key entered by hand.
     */
    public static class AndroidIPNThread extends Thread {
        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                // Android rejects network calls on the main thread, so this must run through
                // start().
                connection = (HttpURLConnection) new URL(Utils.serverURL("https://www.finance-vendor.example/android-ipn")).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    // The request body is the UTF-8 bytes of the stored
                    // "com.sydeza.finance.HadrwareID" preference.
                    out.write(SydezaFinanceApplication.Preferences.getString("com.sydeza.finance.HadrwareID", "").getBytes("UTF-8"));
                }
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The whole trimmed response body is taken as the key. An empty body or a key
                    // the engine refuses leaves everything unchanged.
                    String key = IOUtils.toString(connection.getInputStream(), "UTF-8").trim();
                    if (!key.isEmpty() && DataBase.Activate(key)) {
                        // The key is saved before checkLicenseState runs, because that method
                        // reads the licence only from preferences. No expiry is written here, so a
                        // stored LICENSE_EXPIRE_DATE still applies.
                        SydezaFinanceApplication.Preferences.edit().putString(Utils.ACTIVATION_KEY, key)
                                .putBoolean(Utils.LICENSE, true).apply();
                        SydezaFinanceApplication.storeManager.checkLicenseState();
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged, and the licence state stays as it was.
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
}
