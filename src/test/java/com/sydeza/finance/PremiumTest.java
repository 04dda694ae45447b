/*
 * Drives the purchase and licence paths of the app under Robolectric while nothing has been
 * bought. The premium screen shows the plan read from SkuDetails, but a buy does not complete. An
 * entered activation key is refused, and the downloaded sale offer reaches the screen.
 * Exchange-rate quotes open the premium screen until TestApp.purchase records a sync subscription.
 * Every test reads the shared SydezaFinanceApplication.storeManager and Preferences, so what one
 * step stores is what the next assertion checks.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.SkuDetails;
import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.StoreManager;
import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Builds the activity through create, start and resume with an explicit intent, so each test
     * gets a new screen in the state the user first sees.
     */
    private static ActivityPremiumVersion openPremiumScreen() {
        return Robolectric.buildActivity(ActivityPremiumVersion.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityPremiumVersion.class)).setup().get();
    }

    @Test
    public void unpaidThePlansShowAndABuyDoesNotComplete() throws Exception {
        // SkuDetails parses its JSON argument in the constructor, which can throw, hence the
        // test's throws clause. The plan is set before the screen is built so the assertions below
        // can find its description and price on it.
        SydezaFinanceApplication.storeManager.premiumYearlySubscription = new SkuDetails("{\"productId\":\""
                + Utils.PREMIUM_YEARLY_SUBSCRIPTION_SKU + "\",\"type\":\"subs\",\"price\":\"9.99\",\"description\":\"Premium, one year\"}");
        ActivityPremiumVersion screen = openPremiumScreen();
        View root = screen.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.premium_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sync_view).getVisibility());
        assertEquals("Premium, one year", text(root, R.id.premium_yearly_title));
        assertEquals("9.99", text(root, R.id.premium_yearly_price));

        screen.findViewById(R.id.buy_yearly_premium).performClick();
        // Runs whatever the click left queued on the main looper, so the snackbar exists before
        // its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The purchase could not be started (-1)", text(root, com.google.android.material.R.id.snackbar_text));
        assertFalse(screen.isFinishing());
        assertFalse(SydezaFinanceApplication.storeManager.isPremiumEnabled());
    }

    @Test
    public void aLicenceKeyIsRefused() {
        ActivityPremiumVersion screen = openPremiumScreen();
        screen.findViewById(R.id.button_activate).performClick();
        // getNextStartedActivity hands back the intent the premium screen started; building
        // ActivityActivation from it reproduces that launch with the same extras.
        ActivityActivation activation = Robolectric.buildActivity(ActivityActivation.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) activation.findViewById(R.id.key)).setText("ABCD-EFGH-IJKL-MNOP");
        activation.findViewById(R.id.button_activate).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal is reported on the activation screen itself, which stays open, and neither
        // the stored licence nor the premium state changes.
        assertEquals(View.VISIBLE, activation.findViewById(R.id.result).getVisibility());
        assertEquals(activation.getString(R.string.activation_refused), text(activation.getWindow().getDecorView(), R.id.result));
        assertFalse(activation.isFinishing());
        assertFalse(SydezaFinanceApplication.Preferences.contains(Utils.LICENSE));
        assertFalse(SydezaFinanceApplication.storeManager.isPremiumEnabled());
    }

    @Test
    public void theSaleOfferIsDownloadedAndShown() throws Exception {
        // Calling run() directly performs the download on the test thread, so the offer is stored
        // before the screen that shows it is built.
        new SydezaFinanceApplication.DownloadSaleThread().run();
        ActivityPremiumVersion screen = openPremiumScreen();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.offer).getVisibility());
        assertEquals("Premium for less: sale on all plans", text(screen.getWindow().getDecorView(), R.id.offer));
        assertEquals("-30%", text(screen.getWindow().getDecorView(), R.id.discount));
    }

    @Test
    public void quotesNeedASubscription() throws Exception {
        TestApp.openNewDataBase("home");
        Currency euro = new Currency();
        euro.Name = "Euro";
        euro.Code = "EUR";
        euro.Enabled = true;
        euro.UpdateExRates = true;
        long euroID = DataBase.AddCurrency(euro);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCurrencies.class);
        intent.putExtra(Utils.NO_EDITING_MESSAGE, false);
        ActivityCurrencies currencies = Robolectric.buildActivity(ActivityCurrencies.class, intent).setup().get();
        Menu menu = ((Toolbar) currencies.findViewById(R.id.toolbar)).getMenu();
        // Without a subscription the update item starts ActivityPremiumVersion, as the next
        // assertion checks, and the rate stays as it was.
        menu.performIdentifierAction(R.id.update_ex_rates, 0);
        assertEquals(ActivityPremiumVersion.class.getName(),
                shadowOf(currencies).getNextStartedActivity().getComponent().getClassName());
        double before = DataBase.GetExRate(euroID, DataBase.GetDefaultCurrencyID());
        // The rate must differ from 1 / 0.92 (about 1.0870) at first; otherwise the wait below
        // would end at once and prove nothing.
        assertNotEquals(1 / 0.92, before, 1e-6);

        // Records a sync subscription, after which the same menu item is expected to fetch quotes
        // instead of opening the premium screen.
        TestApp.purchase(Utils.SYNC_YEARLY_SUBSCRIPTION_SKU);
        menu.performIdentifierAction(R.id.update_ex_rates, 0);
        // The update finishes off the test thread, so the loop polls every 100 ms, at most 100
        // times (about 10 seconds), and stops as soon as the stored rate changes.
        for (int i = 0; i < 100 && DataBase.GetExRate(euroID, DataBase.GetDefaultCurrencyID()) == before; i++)
            Thread.sleep(100);
        assertEquals(1 / 0.92, DataBase.GetExRate(euroID, DataBase.GetDefaultCurrencyID()), 1e-6);
    }

    @Test
    public void quotesAreRefusedWithoutASubscription() throws Exception {
        TestApp.openNewDataBase("home");
        String[] answer = new String[1];
        // The callback receives the error text, and the one-element array lets the lambda store it
        // where the test can read it; run() executes here, and idling delivers anything it posted.
        new SydezaSync.DownloadQuotesThread(error -> answer[0] = error, false).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rate updates need an active subscription", answer[0]);
        // A refused download records no LAST_EXRATE_UPDATE time.
        assertFalse(DataBase.Preferences.contains(Utils.LAST_EXRATE_UPDATE));
    }

    @Test
    public void unpaidEveryGateIsClosed() {
        StoreManager store = SydezaFinanceApplication.storeManager;
        // commit() writes synchronously, so the flag and key are in place before checkLicenseState
        // reads them.
        SydezaFinanceApplication.Preferences.edit().putBoolean(Utils.LICENSE, true)
                .putString(Utils.ACTIVATION_KEY, "ABCD-EFGH-IJKL-MNOP").commit();
        // With no purchase behind them, the stored flag and key must unlock nothing: every gate
        // below stays closed and the LICENSE entry is removed.
        store.checkLicenseState();
        assertFalse(store.isProVersion());
        assertFalse(store.isPremiumEnabled());
        assertFalse(store.isSubscriptionActive());
        assertNull(store.subscriptionID());
        assertFalse(SydezaFinanceApplication.Preferences.contains(Utils.LICENSE));
    }
}
