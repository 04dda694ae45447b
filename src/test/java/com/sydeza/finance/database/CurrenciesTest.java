/*
 * Tests currencies and exchange rates. The default currency is USD; a rate set by hand converts
 * between accounts; inverse and cross rates come from rates set against USD; quotes from a JSON
 * file set rates; and the default currency cannot be deleted. Each test starts from a fresh
 * database with EUR and GBP added.
 */
package com.sydeza.finance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Currencies and exchange rates: set by hand, derived, and fetched as quotes. */
@RunWith(RobolectricTestRunner.class)
public class CurrenciesTest {

    /**
     * IDs filled in by open() before each test.
     */
    private long usd, eur, gbp;

    @Before
    public void open() throws Exception {
        Databases.openNew();
        usd = DataBase.GetDefaultCurrencyID();
        eur = currency("Euro", "EUR");
        gbp = currency("Pound", "GBP");
    }

    private static long currency(String name, String code) {
        Currency currency = DataBase.GetCurrency(0);
        currency.Name = name;
        currency.Code = code;
        return DataBase.AddCurrency(currency);
    }

    @Test
    public void addACurrencySetARateAndConvertBetweenAccounts() {
        assertEquals("USD", DataBase.GetCurrency(usd).Code);
        assertEquals(3, DataBase.GetCurrencies(true).length);
        // Sets 1 EUR = 1.1 USD, so 100 in the euro account converts to 110 in the dollar account.
        DataBase.SetExRate(eur, usd, 1.1, false);
        long euros = AccountsTest.account("Euros", eur, 0);
        long dollars = AccountsTest.account("Dollars", usd, 0);
        assertEquals(110, 100 * DataBase.GetExRateA(euros, dollars), 1e-9);
        // Two decimals and comma grouping: 1234.5 formats as "1,234.50".
        assertEquals("1,234.50", DataBase.FormatCurrency(1234.5, eur));
    }

    @Test
    public void inverseAndCrossRates() {
        DataBase.SetExRate(eur, usd, 1.1, false);
        DataBase.SetExRate(gbp, usd, 1.3, false);
        assertEquals(1 / 1.1, DataBase.GetExRate(usd, eur), 1e-12);
        // The cross rate goes through USD: EUR to GBP is 1.1 / 1.3, about 0.846.
        assertEquals(1.1 / 1.3, DataBase.GetExRate(eur, gbp), 1e-12);
        // Setting the opposite direction replaces the pair: USD to EUR at 0.5 makes EUR to USD 2.
        DataBase.SetExRate(usd, eur, 0.5, false);
        assertEquals(2, DataBase.GetExRate(eur, usd), 1e-12);
        assertEquals(1, DataBase.GetExRate(gbp, gbp), 0);
    }

    @Test
    public void quotesSetTheRatesAgainstTheDefaultCurrency() throws Exception {
        File quotes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "quotes.json");
        // The quotes are based on EUR: USD 1.08 gives EUR to USD 1.08, and GBP to USD is 1.08 /
        // 0.85, about 1.27.
        Files.write(quotes.toPath(), "{\"base\":\"EUR\",\"rates\":{\"USD\":1.08,\"GBP\":0.85}}".getBytes());
        // Returns 2 for the two rates imported; a missing file gives a negative result.
        assertEquals(2, DataBase.ImportQuotes(quotes.toURI().toString()));
        assertEquals(1.08, DataBase.GetExRate(eur, usd), 1e-12);
        assertEquals(1.08 / 0.85, DataBase.GetExRate(gbp, usd), 1e-12);
        assertTrue(DataBase.ImportQuotes(new File(quotes.getParent(), "none.json").toURI().toString()) < 0);
    }

    @Test
    public void theDefaultCurrencyCannotBeDeleted() {
        // Deleting the default returns false, while GBP deletes and leaves two currencies.
        assertEquals(false, DataBase.DeleteCurrency(usd));
        assertTrue(DataBase.DeleteCurrency(gbp));
        assertEquals(2, DataBase.GetCurrencies(true).length);
    }
}
