/*
 * Exercises accounts and account groups directly on DataBase, with a fresh database for every test
 * from Databases.openNew. The account helper fills the blank entry GetAccount(0) returns and adds
 * it, returning the new ID; CurrenciesTest reuses it. Tests cover editing, ordering, deletes that
 * take transactions with them and come back by undo, access limits that depend on the active user,
 * and the defaults of ID 0 entries. Undo tests call InitUndo before the delete, so the delete is
 * recorded.
 */
package com.sydeza.finance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Accounts and account groups through the engine, as the account screens call it. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void open() throws Exception {
        Databases.openNew();
    }

    /**
     * Starts from the blank account of ID 0, so only name, currency and initial balance differ
     * from the defaults.
     */
    static long account(String name, long currencyID, double initialBalance) {
        Account account = DataBase.GetAccount(0);
        account.Name = name;
        account.CurrencyID = currencyID;
        account.InitialBalance = initialBalance;
        return DataBase.AddAccount(account);
    }

    @Test
    public void addEditAndDeleteAnAccount() {
        long id = account("Cash", DataBase.GetDefaultCurrencyID(), 100);
        Account[] accounts = DataBase.GetAccounts(false, false);
        assertEquals(1, accounts.length);
        // With no transactions, the balance equals the initial balance of 100.
        assertEquals(100, accounts[0].Balance, 1e-9);
        Account account = DataBase.GetAccount(id);
        account.Name = "Wallet";
        DataBase.EditAccount(account);
        assertEquals("Wallet", DataBase.GetAccountName(id));
        DataBase.InitUndo(DataBase.UNDO_DELETE);
        assertTrue(DataBase.DeleteAccount(id));
        assertEquals(0, DataBase.GetAccounts(true, true).length);
        // Looking up a deleted ID yields a blank account with ID 0, not null.
        assertEquals(0, DataBase.GetAccount(id).ID());
    }

    @Test
    public void addEditAndDeleteAGroup() {
        AccountGroup group = DataBase.GetAccountGroup(0);
        group.Name = "Bank";
        long groupID = DataBase.AddAccountGroup(group);
        Account account = DataBase.GetAccount(account("Card", DataBase.GetDefaultCurrencyID(), 0));
        account.GroupID = groupID;
        DataBase.EditAccount(account);
        group = DataBase.GetAccountGroup(groupID);
        group.Name = "Banks";
        DataBase.EditAccountGroup(group);
        assertEquals("Banks", DataBase.GetAccountGroups()[0].Name);
        // Deleting a group that holds an account leaves the account in no group, GroupID 0.
        assertTrue(DataBase.DeleteAccountGroup(groupID));
        assertEquals(0, DataBase.GetAccountGroups().length);
        assertEquals(0, DataBase.GetAccount(account.ID()).GroupID);
    }

    @Test
    public void arrangeGroupsAndAccounts() {
        long a = account("A", DataBase.GetDefaultCurrencyID(), 0);
        long b = account("B", DataBase.GetDefaultCurrencyID(), 0);
        AccountGroup group = DataBase.GetAccountGroup(0);
        group.Name = "G1";
        long g1 = DataBase.AddAccountGroup(group);
        group.Name = "G2";
        long g2 = DataBase.AddAccountGroup(group);
        // Groups and accounts share one order: g2 0, b 1, g1 2, a 3. So g2 leads the groups, b
        // leads the accounts, and a's Order reads 3.
        DataBase.SetEntryOrder(g2, 0);
        DataBase.SetEntryOrder(b, 1);
        DataBase.SetEntryOrder(g1, 2);
        DataBase.SetEntryOrder(a, 3);
        assertEquals(g2, DataBase.GetAccountGroups()[0].ID());
        assertEquals(b, DataBase.GetAccounts(false, false)[0].ID());
        assertEquals(3, DataBase.GetAccount(a).Order);
    }

    @Test
    public void deletingAnAccountTakesItsTransactionsAndUndoBringsThemBack() {
        long cash = account("Cash", DataBase.GetDefaultCurrencyID(), 0);
        Transaction expense = DataBase.GetTransaction(0);
        expense.WithdrawAccountID = cash;
        expense.WithdrawAmount = 5;
        long id = DataBase.AddTransaction(expense);
        DataBase.InitUndo(DataBase.UNDO_DELETE);
        DataBase.DeleteAccount(cash);
        assertEquals(0, DataBase.GetTransaction(id).ID());
        DataBase.DoUndo();
        assertEquals(id, DataBase.GetTransaction(id).ID());
        // The restored transaction withdraws 5 from an account that starts at 0, giving a balance
        // of -5.
        assertEquals(-5, DataBase.GetAccounts(false, false)[0].Balance, 1e-9);
    }

    @Test
    public void aRestrictedUserCannotWriteOthersReadOnlyEntriesNorSeeHiddenOnes() {
        long user = DataBase.AddUser(Databases.user("Guest"));
        Account locked = DataBase.GetAccount(account("Locked", DataBase.GetDefaultCurrencyID(), 0));
        // The three accounts get different restriction arguments; the asserts below expect Locked
        // to be read-only for the guest, Own writable by the guest and Hidden out of the guest's
        // list.
        locked.setAccessRestrictions(true, false, 0);
        DataBase.EditAccount(locked);
        Account own = DataBase.GetAccount(account("Own", DataBase.GetDefaultCurrencyID(), 0));
        own.setAccessRestrictions(true, false, user);
        DataBase.EditAccount(own);
        Account hidden = DataBase.GetAccount(account("Hidden", DataBase.GetDefaultCurrencyID(), 0));
        hidden.setAccessRestrictions(false, true, 0);
        DataBase.EditAccount(hidden);
        // With the admin active, Locked is not read-only.
        assertFalse(DataBase.isAccountIDReadOnly(locked.ID()));
        DataBase.ActivateUser(user);
        assertTrue(DataBase.isAccountIDReadOnly(locked.ID()));
        assertFalse(DataBase.isAccountReadOnly(own));
        // The guest sees two of the three accounts, because Hidden is left out; with the admin
        // back, all three show.
        assertEquals(2, DataBase.GetAccounts(true, true).length);
        DataBase.ActivateUser(0);
        assertEquals(3, DataBase.GetAccounts(true, true).length);
    }

    @Test
    public void idZeroGivesBlankEntries() {
        Account account = DataBase.GetAccount(0);
        assertEquals(0, account.ID());
        assertTrue(account.Visible);
        assertEquals("", account.Name + account.Comment);
        assertFalse(account.LastReconciliationDate.getTime() > 0);
        assertEquals("", DataBase.GetAccountGroup(0).Name);
        assertEquals("", DataBase.GetCategory(0).Name);
        assertEquals(2, DataBase.GetCurrency(0).Decimals);
        Transaction transaction = DataBase.GetTransaction(0);
        assertEquals(1, transaction.Quantity, 0);
        assertEquals(0, transaction.Tags.length);
        assertEquals("", DataBase.GetString(transaction.NameID));
        assertEquals(0, DataBase.GetUser(0).ID());
    }
}
