/*
 * Robolectric tests cover the currencies screen, its editor and the exchange rate screen. setUp
 * opens a new database, keeps its default currency as dollar (shown as US Dollar), and adds Euro
 * and Pound with their codes as symbols. Opened with no extras, the screen picks a currency and
 * returns it; openCurrencies passes NO_EDITING_MESSAGE as false, and a tap then opens the editor.
 * Tests check the list, whose names include the Active and All headers, and what DataBase stores,
 * including rates entered through the calculator and their effect on the overview total.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CurrenciesTest {

    /**
     * dollar is whichever currency the new database has as default; euro and pound are the IDs
     * AddCurrency returned.
     */
    private long dollar;
    private long euro;
    private long pound;

    @Before
    public void setUp() throws Exception {
        Screens.setUp();
        TestApp.openNewDataBase("home");
        dollar = DataBase.GetDefaultCurrencyID();
        euro = addCurrency("Euro", "EUR");
        pound = addCurrency("Pound", "GBP");
    }

    private static long addCurrency(String name, String code) {
        // The record for ID 0 is filled as a new currency, and AddCurrency returns its ID; the
        // symbol equals the code, so rows show amounts like GBP1.00.
        Currency currency = DataBase.GetCurrency(0);
        currency.Name = name;
        currency.Code = code;
        currency.Symbol = code;
        return DataBase.AddCurrency(currency);
    }

    /** The currencies screen as the drawer opens it. */
    private static ActivityCurrencies openCurrencies() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCurrencies.class);
        // With this extra false a tap opens the currency in its editor instead of returning it, as
        // editACurrency needs.
        intent.putExtra(Utils.NO_EDITING_MESSAGE, false);
        ActivityCurrencies screen = Robolectric.buildActivity(ActivityCurrencies.class, intent).setup().get();
        idle();
        return screen;
    }

    private static ViewGroup list(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    /** The names the rows of a list show, each followed by '|'. */
    private static String names(ViewGroup list) {
        // Every row, the Active and All headers included, must have a name view or the cast and
        // getText throw; only names are read, not rates.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()).append('|');
        return names.toString();
    }

    @Test
    public void listSearchAndPickACurrency() {
        // As the account editor asks for a currency: no extras, so the screen picks.
        ActivityCurrencies screen = Robolectric.buildActivity(ActivityCurrencies.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCurrencies.class)).setup().get();
        idle();
        // Enabled currencies are listed by name under Active; All is empty because none is
        // disabled.
        assertEquals("Active|Euro|Pound|US Dollar|All|", names(list(screen)));

        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // "gb" is in no name but matches Pound through its code GBP.
        search.setQuery("gb", false);
        idle();
        assertEquals("Active|Pound|All|", names(list(screen)));

        // In pick mode the tap finishes the screen with RESULT_OK and the currency ID as an extra.
        tap(list(screen), "Pound");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(pound, shadowOf(screen).getResultIntent().getLongExtra("com.sydeza.finance.currencyID", 0));
    }

    @Test
    public void addACurrency() {
        ActivityCurrencies screen = openCurrencies();
        screen.findViewById(R.id.fab).performClick();
        ActivityEditCurrency editor = open(screen, ActivityEditCurrency.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Yen");
        ((EditText) editor.findViewById(R.id.code)).setText("JPY");
        ((EditText) editor.findViewById(R.id.symbol)).setText("Y");
        editor.findViewById(R.id.format).performClick();
        // Item 0 of the format popup is chosen; the saved currency then has 0 decimals.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        editor.findViewById(R.id.fab).performClick();
        answer(screen, editor);

        Currency yen = find("JPY");
        assertEquals("Yen", yen.Name);
        assertEquals(0, yen.Decimals);
        assertTrue(yen.Enabled);
        // A new currency's row shows a rate of 1.00 in the default currency.
        assertTrue(shown(row(list(screen), "Yen")).contains("$1.00"));
    }

    @Test
    public void editACurrency() {
        ActivityCurrencies screen = openCurrencies();
        tap(list(screen), "Euro");
        ActivityEditCurrency editor = open(screen, ActivityEditCurrency.class);
        EditText name = editor.findViewById(R.id.name);
        assertEquals("Euro", name.getText().toString());
        name.setText("Euro area");
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        answer(screen, editor);

        assertEquals("Euro area", DataBase.GetCurrency(euro).Name);
        assertEquals("EUR", DataBase.GetCurrency(euro).Code);
        assertNotNull(row(list(screen), "Euro area"));
    }

    @Test
    public void makeACurrencyTheDefault() {
        ActivityCurrencies screen = openCurrencies();
        contextMenu(list(screen), "Euro", R.id.button_set_default);

        assertEquals(euro, DataBase.GetDefaultCurrencyID());
        // The status icon marks only the default row, so Euro shows it and US Dollar no longer
        // does.
        assertEquals(View.VISIBLE, row(list(screen), "Euro").findViewById(R.id.status_icon).getVisibility());
        assertEquals(View.GONE, row(list(screen), "US Dollar").findViewById(R.id.status_icon).getVisibility());
    }

    @Test
    public void disableAndEnableACurrency() {
        ActivityCurrencies screen = openCurrencies();
        contextMenu(list(screen), "Pound", R.id.button_disable);
        assertFalse(DataBase.GetCurrency(pound).Enabled);
        // Disabling moves Pound under All, where its row shows the code GBP instead of a rate.
        assertEquals("Active|Euro|US Dollar|All|Pound|", names(list(screen)));
        assertTrue(shown(row(list(screen), "Pound")).contains("GBP"));

        contextMenu(list(screen), "Pound", R.id.button_enable);
        assertTrue(DataBase.GetCurrency(pound).Enabled);
        // Re-enabled, Pound returns to Active ahead of Euro, so the active order is not by name
        // alone, and its row shows a rate again.
        assertEquals("Active|Pound|Euro|US Dollar|All|", names(list(screen)));
        assertTrue(shown(row(list(screen), "Pound")).contains("$1.00"));
    }

    @Test
    public void deleteACurrencyAndUndo() {
        ActivityCurrencies screen = openCurrencies();
        contextMenu(list(screen), "Pound", R.id.button_delete);
        // The deleted ID now gives a record with ID 0; undo from the snackbar brings back the same
        // ID.
        assertEquals(0, DataBase.GetCurrency(pound).ID());
        assertFalse(shown(list(screen)).contains("Pound"));

        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals("Pound", DataBase.GetCurrency(pound).Name);
        assertNotNull(row(list(screen), "Pound"));
    }

    @Test
    public void aRateSetWithTheCalculatorConvertsTheOverview() {
        // The record for ID 0 is filled as a new account holding 100 in euro, so the overview
        // total can be checked once a rate exists.
        Account cash = DataBase.GetAccount(0);
        cash.Name = "Cash";
        cash.CurrencyID = euro;
        cash.InitialBalance = 100;
        DataBase.AddAccount(cash);
        ActivityCurrencies screen = openCurrencies();
        row(list(screen), "Euro").findViewById(R.id.button_ex_rates).performClick();
        calculate(screen, "1.1");

        assertEquals(1.1, DataBase.GetExRate(euro, dollar), 1e-9);
        assertTrue(shown(row(list(screen), "Euro")).contains("$1.10"));
        ActivityMain overview = Robolectric.buildActivity(ActivityMain.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)).setup().get();
        idle();
        // The overview converts the account's 100 at 1.1, giving $110.00.
        assertEquals("$110.00", ((TextView) overview.findViewById(R.id.ending_amount)).getText().toString());
    }

    @Test
    public void allRatesOfACurrencyOnTheRatesScreen() {
        ActivityCurrencies screen = openCurrencies();
        contextMenu(list(screen), "Euro", R.id.button_set_ex_rates);
        ActivitySetExRates rates = open(screen, ActivitySetExRates.class);
        // The rates screen lists every currency but Euro with its rate from Euro, each 1.00 before
        // anything is set, in that currency's symbol.
        assertEquals("Pound|GBP1.00|US Dollar|$1.00|", shown(list(rates)));

        tap(list(rates), "Pound");
        calculate(rates, "0.85");
        tap(list(rates), "US Dollar");
        // Each tap opens the calculator for that row; afterwards Euro holds 0.85 to Pound and 1.1
        // to dollar, shown as GBP0.85 and $1.10.
        calculate(rates, "1.1");

        assertEquals(0.85, DataBase.GetExRate(euro, pound), 1e-9);
        assertEquals(1.1, DataBase.GetExRate(euro, dollar), 1e-9);
        assertEquals("Pound|GBP0.85|US Dollar|$1.10|", shown(list(rates)));
    }

    private static Currency find(String code) {
        for (Currency currency : DataBase.GetCurrencies(true))
            if (currency.Code.equals(code))
                return currency;
        // Throwing AssertionError fails the test with the missing code named.
        throw new AssertionError("no currency " + code);
    }
}
