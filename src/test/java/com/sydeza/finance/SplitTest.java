/*
 * Robolectric tests that drive the split editor through its views. Each test starts from the
 * accounts and category built in setUp, makes a split with numbered expense members through
 * split(), and opens the editor with edit() the way a split's row does. It then clicks, picks and
 * backs out, and reads the stored split and its members back from DataBase. The Screens helpers
 * carry the clicks and screen results, and idle() lets posted work finish before views or data are
 * read. Tests of premium features call TestApp.purchase and only then reopen the editor.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.DelayAutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The split editor, as the overview starts it for a new split and for a split's row. */
@RunWith(RobolectricTestRunner.class)
public class SplitTest {
    /**
     * Account IDs for Cash and Card and the ID of the Food category, made again by setUp before
     * every test.
     */
    long cash, card, food;
    /**
     * Today's date with the current time of day on top; every member that split() makes carries
     * it.
     */
    Date now;

    @Before
    public void setUp() throws Exception {
        Screens.setUp();
        // The shared screen setup runs first, then a database named split is opened to hold the
        // accounts and category made below.
        TestApp.openNewDataBase("split");
        cash = account("Cash", DataBase.GetDefaultCurrencyID());
        card = account("Card", DataBase.GetDefaultCurrencyID());
        food = category("Food", DataBase.CATEGORY_ROOT);
        // CurrentDate and CurrentTime are added as millisecond values, so now is the date plus the
        // time of day; the date-and-time test checks its result against CurrentDate minus whole
        // days.
        now = new Date(DataBase.CurrentDate().getTime() + DataBase.CurrentTime().getTime());
    }

    /** A split on cash holding an expense for each name, 1, 2, 3 ... */
    long split(String name, String... members) {
        // GetSplit(0) is filled in and stored with AddSplit, whose returned ID is what the members
        // are then tied to.
        Split split = DataBase.GetSplit(0);
        split.Name = name;
        split.AccountID = cash;
        split.Date = now;
        long id = DataBase.AddSplit(split);
        // Member i gets amount i + 1, so split("Market", "Milk", "Eggs") holds Milk at 1 and Eggs
        // at 2, which is why rows read back as Milk|$-1.00|.
        for (int i = 0; i < members.length; i++) {
            Transaction transaction = expense(members[i], cash, i + 1, now);
            // SplitID is set after expense returns, and EditTransaction saves it, which ties the
            // member to the split.
            transaction.SplitID = id;
            DataBase.EditTransaction(transaction);
        }
        return id;
    }

    /** The split editor opened from a split's row, with the intent FragmentTransactions.editSplit sends. */
    static ActivityEditSplit edit(long splitID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditSplit.class);
        intent.putExtra("com.sydeza.finance.splitID", splitID);
        // The first member's ID is read with [0], so a split with no members cannot be opened
        // through this helper.
        intent.putExtra("com.sydeza.finance.transactionID", DataBase.GetSplitTransactions(splitID)[0].ID());
        // setup() takes the activity through create, start and resume; idle then runs work posted
        // to the main looper before the editor is handed back.
        ActivityEditSplit editor = Robolectric.buildActivity(ActivityEditSplit.class, intent).setup().get();
        idle();
        return editor;
    }

    /**
     * The tests index the result in the order split() added the members.
     */
    static Transaction[] members(long splitID) {
        return DataBase.GetSplitTransactions(splitID);
    }

    @Test
    public void aNewSplitFromTheOverviewWithANameACommentAnAccountAndAMemberAddedInTheEditor() {
        DataBase.LastAccount = card;    // as the Accounts screen leaves it; opening a file forgets it
        // Saving and reopening the file right after setting LastAccount is why the new split's
        // editor still shows Cash, not Card.
        DataBase.SaveAs(DataBase.FileUri.getPath());
        DataBase.Open(DataBase.FileUri);
        ActivityMain main = overview();
        // A long click on the overview's floating button is what starts a new split; open takes
        // the editor that it started.
        main.findViewById(R.id.fab).performLongClick();
        ActivityEditSplit editor = open(main, ActivityEditSplit.class);
        assertEquals("Cash", ((EditText) editor.findViewById(R.id.account)).getText().toString());
        ((EditText) editor.findViewById(R.id.name)).setText("Market");
        ((EditText) editor.findViewById(R.id.comment)).setText("Saturday");
        editor.findViewById(R.id.account).performClick();
        // Card is chosen for the split before any member is added, so the member's editor starts
        // on Card too.
        choose(editor, ActivityChooseAccount.class, "Card");
        editor.findViewById(R.id.fab).performClick();
        ActivityEditTransaction member = open(editor, ActivityEditTransaction.class);
        assertEquals("Card", ((EditText) member.findViewById(R.id.account)).getText().toString());
        ((EditText) member.findViewById(R.id.name)).setText("Apples");
        member.findViewById(R.id.amount).performClick();
        calculate(member, "4");
        save(member);
        // Once answer hands the member editor back to the split editor, its list holds the saved
        // member as name|amount|.
        answer(editor, member);
        assertTrue(listed(editor.findViewById(R.id.recycler_view)).contains("Apples|$-4.00|"));
        editor.onBackPressed();
        answer(main, editor);

        // The file holds only the one member, so all()[0].SplitID leads to the split just saved.
        Split split = DataBase.GetSplit(all()[0].SplitID);
        assertEquals("Market|Saturday", split.Name + "|" + split.Comment);
        assertEquals(card, split.AccountID);
        assertEquals(card, members(split.ID())[0].WithdrawAccountID);
        assertTrue(listed(main.findViewById(R.id.recycler_view)).contains("Market"));
    }

    @Test
    public void quickAddAMemberFromTheDescriptionsWithTheCalculator() {
        // Bread is an expense on Card with category Food, made outside the split so its
        // description can be completed from.
        Transaction bread = expense("Bread", card, 2, now);
        bread.CategoryID = food;
        DataBase.EditTransaction(bread);
        long id = split("Bakery", "Milk");
        ActivityEditSplit editor = edit(id);
        DelayAutoCompleteTextView search = editor.findViewById(R.id.search);
        search.requestFocus();
        search.setText("bre");
        // Idling the main looper for 500 ms lets the delayed filtering of the typed text run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Robolectric tells the text view its window is gone, so it does not open its list itself.
        search.showDropDown();
        idle();
        // Picking the first suggestion and entering 3.5 in the calculator adds the member: name
        // and category come from Bread, but the account is the split's Cash, not Bread's Card.
        search.setListSelection(0);
        search.performCompletion();
        calculate(editor, "3.5");

        // Index 1, because Milk from split() is member 0.
        Transaction added = members(id)[1];
        assertEquals("Bread", DataBase.GetString(added.NameID));
        assertEquals(food, added.CategoryID);
        assertEquals(cash, added.WithdrawAccountID);
        assertEquals(3.5, added.WithdrawAmount, 1e-9);
        assertTrue(listed(editor.findViewById(R.id.recycler_view)).contains("Bread|$-3.50|"));
    }

    @Test
    public void editCopyAndDeleteAMemberWithUndo() {
        long id = split("Market", "Milk", "Eggs");
        ActivityEditSplit editor = edit(id);
        View list = editor.findViewById(R.id.recycler_view);
        // Tapping a row opens that member in the transaction editor; the new amount 2.5 then shows
        // as $-2.50, since it is an expense.
        tap(list, "Milk");
        ActivityEditTransaction member = open(editor, ActivityEditTransaction.class);
        member.findViewById(R.id.amount).performClick();
        calculate(member, "2.5");
        save(member);
        answer(editor, member);
        assertTrue(listed(list).contains("Milk|$-2.50|"));

        // Copy opens an editor on a copy of Eggs; saving it unchanged gives the split a third
        // member.
        contextMenu(list, "Eggs", R.id.button_copy);
        save(member = open(editor, ActivityEditTransaction.class));
        answer(editor, member);
        assertEquals(3, members(id).length);

        // Delete removes the row and the stored member at once, leaving 2; the snackbar action
        // brings it back with its edited amount, making 3 again.
        contextMenu(list, "Milk", R.id.button_delete);
        assertFalse(listed(list).contains("Milk"));
        assertEquals(2, members(id).length);
        editor.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertTrue(listed(list).contains("Milk|$-2.50|"));
        assertEquals(3, members(id).length);
    }

    @Test
    public void aSplitTurnedAfterTheAppWentToTheBackgroundLoadsItsMembersAgain() {
        long id = split("Market", "Milk");
        // Only the split ID is sent here, with no transactionID as edit() adds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditSplit.class).putExtra("com.sydeza.finance.splitID", id);
        ActivityController<ActivityEditSplit> editor = Robolectric.buildActivity(ActivityEditSplit.class, intent).setup();
        idle();
        // A background trim followed by recreate rebuilds the screen; Milk must still be listed
        // afterwards.
        editor.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        editor.recreate();
        idle();
        assertTrue(listed(editor.get().findViewById(R.id.recycler_view)).contains("Milk|$-1.00|"));
    }

    @Test
    public void setTheCategoryOfOneMemberAndOfEveryMemberWithTheSameName() {
        // Milk appears twice, as members 0 and 2, so a category set for one Milk reaches both
        // while Eggs keeps Food.
        long id = split("Market", "Milk", "Eggs", "Milk");
        long dairy = category("Dairy", DataBase.CATEGORY_ROOT);
        ActivityEditSplit editor = edit(id);
        View list = editor.findViewById(R.id.recycler_view);
        // A row's icon opens the category pick for that row: Eggs gets Food alone, then Milk gets
        // Dairy on both rows of that name, giving dairy,food,dairy.
        row((ViewGroup) list, "Eggs").findViewById(R.id.icon_layout).performClick();
        pick(editor, "Food");
        row((ViewGroup) list, "Milk").findViewById(R.id.icon_layout).performClick();
        pick(editor, "Dairy");
        editor.onBackPressed();

        Transaction[] members = members(id);
        assertEquals(dairy + "," + food + "," + dairy, members[0].CategoryID + "," + members[1].CategoryID + "," + members[2].CategoryID);
    }

    @Test
    public void setTheCategoryPayeeFamilyStatusDateTimeAndAccountOfAllMembers() {
        long id = split("Market", "Milk", "Eggs");
        long shop = category("Shop", DataBase.PAYEE_ROOT);
        long kids = category("Kids", DataBase.FAMILY_ROOT);
        ActivityEditSplit editor = edit(id);
        // Each toolbar action applies one pick to every member: category, then payee, then family.
        menu(editor, R.id.action_categories);
        pick(editor, "Food");
        menu(editor, R.id.action_payee);
        pick(editor, "Shop");
        menu(editor, R.id.action_family);
        pick(editor, "Kids");
        editor.findViewById(R.id.button_status).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The status popup is answered by calling its listener with the item whose ID is
        // Transaction.CS_CLEARED, the value then expected in Cleared.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(Transaction.CS_CLEARED));
        editor.findViewById(R.id.date).performClick();
        pickDate(new Date(now.getTime() - 3 * DAY));
        editor.findViewById(R.id.time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.account).performClick();
        choose(editor, ActivityChooseAccount.class, "Card");
        editor.onBackPressed();

        for (Transaction member : members(id)) {
            assertEquals(food + "," + shop + "," + kids, member.CategoryID + "," + member.PayeeID + "," + member.FamilyID);
            assertEquals(Transaction.CS_CLEARED, member.Cleared);
            // Expected: today's date minus 3 days plus (7 * 60 + 45) * 60000 = 27,900,000 ms for
            // 7:45; the stored time is cut to whole minutes with / 60000 * 60000, so seconds and
            // milliseconds don't count.
            assertEquals(DataBase.CurrentDate().getTime() - 3 * DAY + (7 * 60 + 45) * 60000L, member.Date.getTime() / 60000 * 60000);
            assertEquals(card, member.WithdrawAccountID);
        }
        // The account change reaches the split itself, not only its members.
        assertEquals(card, DataBase.GetSplit(id).AccountID);
    }

    @Test
    public void setTheProjectAndTagsOfAllMembersWithAPurchase() {
        long id = split("Market", "Milk", "Eggs");
        ActivityEditSplit editor = edit(id);
        Menu menu = ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu();
        // Without the full_version purchase both items stay hidden; the editor is closed and
        // opened again after buying.
        assertFalse(menu.findItem(R.id.action_projects).isVisible() || menu.findItem(R.id.tags).isVisible());
        editor.onBackPressed();

        TestApp.purchase("full_version");
        long home = category("Home", DataBase.PROJECT_ROOT);
        long weekly = category("Weekly", DataBase.TAG_ROOT);
        long fresh = category("Fresh", DataBase.TAG_ROOT);
        editor = edit(id);
        menu(editor, R.id.action_projects);
        pick(editor, "Home");
        // Tags add up in the order picked, Weekly then Fresh, and action_clear later empties Tags
        // on every member.
        menu(editor, R.id.action_add_tag);
        pick(editor, "Weekly");
        menu(editor, R.id.action_add_tag);
        pick(editor, "Fresh");
        for (Transaction member : members(id))
            assertEquals(home + ":" + weekly + "," + fresh, member.ProjectID + ":" + member.Tags[0] + "," + member.Tags[1]);
        menu(editor, R.id.action_clear);
        for (Transaction member : members(id))
            assertEquals(0, member.Tags.length);
    }

    @Test
    public void anEmptySplitIsDeletedOnLeaving() {
        long id = split("Market", "Milk");
        ActivityEditSplit editor = edit(id);
        // Deleting the only member leaves the split empty; on back the split itself goes, so
        // GetSplit returns one with ID 0 and no transactions remain.
        contextMenu(editor.findViewById(R.id.recycler_view), "Milk", R.id.button_delete);
        editor.onBackPressed();
        idle();

        assertEquals(0, DataBase.GetSplit(id).ID());
        assertEquals(0, all().length);
    }

    @Test
    public void aReadOnlySplitShowsWithItsInputsDisabled() {
        long id = split("Market", "Milk");
        Split split = DataBase.GetSplit(id);
        split.setAccessRestrictions(true, false, 0);
        DataBase.EditSplit(split);
        User user = new User();
        user.Name = "Ann";
        // A new user is added and activated after the restrictions are stored and before the
        // editor opens, so the editor shows the split under that user.
        DataBase.ActivateUser(DataBase.AddUser(user));
        ActivityEditSplit editor = edit(id);

        for (int view : new int[]{R.id.name, R.id.comment, R.id.date, R.id.time, R.id.account, R.id.search, R.id.button_status})
            assertFalse(editor.findViewById(view).isEnabled());
        assertEquals(View.GONE, editor.findViewById(R.id.fab).getVisibility());
        assertFalse(((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.categorize).isVisible());
    }

    @Test
    public void setAccessRestrictionsWithAPurchase() {
        long id = split("Market", "Milk", "Eggs");
        ActivityEditSplit editor = edit(id);
        assertFalse(((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_access_restrictions).isVisible());
        editor.onBackPressed();

        TestApp.purchase("full_version");
        editor = edit(id);
        menu(editor, R.id.action_access_restrictions);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking read_only and confirming marks the split and every one of its members read
        // only.
        dialog.findViewById(R.id.read_only).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(DataBase.GetSplit(id).ReadOnly());
        for (Transaction member : members(id))
            assertTrue(member.ReadOnly());
    }

    @Test
    public void withoutPremiumTheOverviewOpensThePremiumScreenAt199Transactions() {
        // With 199 transactions and no purchase, the long click opens the premium screen; after
        // the purchase the same click opens the split editor.
        for (int i = 0; i < 199; i++)
            expense("Coffee", cash, 1, now);
        ActivityMain main = overview();
        main.findViewById(R.id.fab).performLongClick();
        open(main, ActivityPremiumVersion.class);

        TestApp.purchase("full_version");
        main.findViewById(R.id.fab).performLongClick();
        open(main, ActivityEditSplit.class);
    }
}
