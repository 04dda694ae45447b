/*
 * Robolectric tests walk the transaction editor, the category picker and the category editor the
 * way a user taps through them. Each test then checks both the screens and what DataBase stores.
 * setUp gives each test a new database holding Food under the expense root with Bread inside it,
 * and Salary under the income root. The static helpers chain screens: a tap starts a child screen,
 * Screens.open builds it, and Screens.answer hands its result back to the parent. Each opened
 * screen therefore has to be answered before the parent's fields or list are read.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.answer;
import static com.sydeza.finance.Screens.category;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.menu;
import static com.sydeza.finance.Screens.open;
import static com.sydeza.finance.Screens.row;
import static com.sydeza.finance.Screens.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Node;
import com.sydeza.finance.database.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Picking and keeping categories, payees, family members, projects and tags from the transaction editor. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * ID of the Food category, kept so Bread can be made its child and so tests can look it up in
     * DataBase after renaming, deleting or restoring it.
     */
    private long food;

    @Before
    public void setUp() throws Exception {
        Screens.setUp();
        TestApp.openNewDataBase("categories");
        // Food and Salary sit under different roots, yet the picker lists them together by first
        // letter as "F|Food|S|Salary|"; Bread is not in that list because it is one level down.
        food = category("Food", DataBase.EXPENSE_ROOT);
        category("Bread", food);
        category("Salary", DataBase.INCOME_ROOT);
    }

    /** A new transaction's editor, as the drawer opens it. */
    static ActivityEditTransaction newTransaction() {
        // Without a transaction ID extra the editor starts a new transaction; idle lets the work
        // it posts while starting run before the test reads its fields.
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)).setup().get();
        idle();
        return editor;
    }

    /** Taps a field of the editor and returns the picker it opens. */
    static ActivityCategoryPicker picker(Activity editor, int field) {
        // The click starts the picker for a result; open then builds that started screen so the
        // test can drive it.
        editor.findViewById(field).performClick();
        return open(editor, ActivityCategoryPicker.class);
    }

    static ViewGroup list(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    static String names(Activity picker) {
        // The string joins section letters and entry names, each followed by '|', as assertions
        // such as "B|Bread|" show.
        return Screens.shown(list(picker));
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    static String title(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Adds an entry named name through the picker's add button. */
    static void add(ActivityCategoryPicker picker, String name) {
        // The add button opens the category editor; after save, answer passes the editor's result
        // back so the picker reloads its list with the new name.
        picker.findViewById(R.id.fab).performClick();
        ActivityEditCategory editor = open(picker, ActivityEditCategory.class);
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        save(editor);
        answer(picker, editor);
    }

    /** The entries directly under a root or category. */
    static Node[] under(long parent) {
        // Tests index the result by position, so its order matters: after Transport is added
        // beside Food and Salary it is at [2].
        return DataBase.categoriesGetGrouped(parent, 0, new long[0]).AllNodes;
    }

    @Test
    public void pickACategoryByDrillingDown() {
        ActivityEditTransaction editor = newTransaction();
        // The click is made by hand instead of through picker() because the request code of the
        // started intent is needed when the answer is delivered below.
        editor.findViewById(R.id.category).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        ActivityCategoryPicker picker = Robolectric.buildActivity(ActivityCategoryPicker.class, started.intent).setup().get();
        idle();
        assertEquals("F|Food|S|Salary|", names(picker));
        // The details button of a row opens a second picker over that row's children, titled with
        // the parent's name.
        row(list(picker), "Food").findViewById(R.id.button_details).performClick();
        ActivityCategoryPicker foods = open(picker, ActivityCategoryPicker.class);
        assertEquals("Food", title(foods));
        // Tapping Bread finishes the inner picker; answering the outer picker with it makes the
        // outer one finish too, carrying Bread on.
        Screens.tap(list(foods), "Bread");
        answer(picker, foods);
        // Robolectric keys request codes by intent, and both pickers' intents look alike to it:
        // the editor gets the answer with the request code it sent.
        assertTrue(picker.isFinishing());
        editor.onActivityResult(started.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Bread", text(editor, R.id.category));
    }

    @Test
    public void pickACategoryBySearch() {
        ActivityEditTransaction editor = newTransaction();
        ActivityCategoryPicker picker = picker(editor, R.id.category);
        ((SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("bre", false);
        idle();
        assertEquals("B|Bread|", names(picker));
        Screens.tap(list(picker), "Bread");
        answer(editor, picker);
        assertEquals("Bread", text(editor, R.id.category));
    }

    @Test
    public void pickNone() {
        // The transaction is saved with Food first, so the editor opened on its ID shows a
        // category that picking none must clear.
        Transaction transaction = Screens.expense("Lunch", Screens.account("Cash", DataBase.GetDefaultCurrencyID()), 7, DataBase.CurrentDate());
        transaction.CategoryID = food;
        DataBase.EditTransaction(transaction);
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                        .putExtra("com.sydeza.finance.transactionID", transaction.ID())).setup().get();
        idle();
        assertEquals("Food", text(editor, R.id.category));
        ActivityCategoryPicker picker = picker(editor, R.id.category);
        // The None menu item answers with no category: the field empties and, once saved, the
        // stored CategoryID is 0.
        menu(picker, R.id.action_none);
        answer(editor, picker);
        assertEquals("", text(editor, R.id.category));
        save(editor);
        assertEquals(0, DataBase.GetTransaction(transaction.ID()).CategoryID);
    }

    @Test
    public void addACategoryAndASubCategory() {
        ActivityCategoryPicker picker = picker(newTransaction(), R.id.category);
        // The new top-level entry is stored under the expense root although the list it was added
        // from shows both roots; after Food and Salary it is the third entry under CATEGORY_ROOT.
        add(picker, "Transport");
        assertEquals("F|Food|S|Salary|T|Transport|", names(picker));
        Category transport = under(DataBase.CATEGORY_ROOT)[2].Category;
        assertEquals(DataBase.EXPENSE_ROOT, transport.RootID);

        picker.findViewById(R.id.fab).performClick();
        ActivityEditCategory editor = open(picker, ActivityEditCategory.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Bus");
        // The type selector shows while the entry has no parent; choosing Transport as parent
        // hides it, so a subcategory gets no type chosen here.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.type).getVisibility());
        editor.findViewById(R.id.parent).performClick();
        Screens.pick(editor, "Transport");
        assertEquals("Transport", text(editor, R.id.parent));
        assertEquals(View.GONE, editor.findViewById(R.id.type).getVisibility());
        save(editor);
        answer(picker, editor);
        // Transport's details button shows once it has a child, which is how the user reaches Bus.
        assertEquals(View.VISIBLE, row(list(picker), "Transport").findViewById(R.id.button_details).getVisibility());
        assertEquals("Bus", under(transport.ID())[0].Category.Name);
    }

    /** Adds each name in its field's picker, under its root, and picks it for the editor. */
    private static void addAndPick(ActivityEditTransaction editor, int[] fields, long[] roots, String... names) {
        // fields, roots and names are read by the same index, so roots and names need at least as
        // many entries as fields; setUp adds nothing under these roots, so the added name is
        // expected at [0].
        for (int i = 0; i < fields.length; i++) {
            ActivityCategoryPicker picker = picker(editor, fields[i]);
            add(picker, names[i]);
            Screens.tap(list(picker), names[i]);
            answer(editor, picker);
            assertEquals(names[i], text(editor, fields[i]));
            assertEquals(names[i], under(roots[i])[0].Category.Name);
        }
    }

    @Test
    public void addAPayeeAndAFamilyMember() {
        ActivityEditTransaction editor = newTransaction();
        int[] fields = {R.id.payee, R.id.family};
        long[] roots = {DataBase.PAYEE_ROOT, DataBase.FAMILY_ROOT};
        addAndPick(editor, fields, roots, "Grocer", "Anna");
    }

    @Test
    public void addAProjectAndATagWithTheProVersion() {
        // Each newTransaction call builds a separate editor; before the purchase both the project
        // and tags rows are hidden.
        assertEquals(View.GONE, newTransaction().findViewById(R.id.project_wrapper).getVisibility());
        assertEquals(View.GONE, newTransaction().findViewById(R.id.tags_wrapper).getVisibility());

        // The fields are checked on an editor created after the purchase is recorded.
        TestApp.purchase("full_version");
        ActivityEditTransaction editor = newTransaction();
        int[] fields = {R.id.project, R.id.tags};
        long[] roots = {DataBase.PROJECT_ROOT, DataBase.TAG_ROOT};
        addAndPick(editor, fields, roots, "Move", "Urgent");
    }

    @Test
    public void editOne() {
        ActivityCategoryPicker picker = picker(newTransaction(), R.id.category);
        Screens.contextMenu(list(picker), "Food", R.id.button_edit);
        ActivityEditCategory editor = open(picker, ActivityEditCategory.class);
        EditText name = editor.findViewById(R.id.name);
        assertEquals("Food", name.getText().toString());
        name.setText("Groceries");
        ((EditText) editor.findViewById(R.id.comment)).setText("Shops and markets");
        save(editor);
        answer(picker, editor);
        // The renamed entry moves under letter G, and its comment shows as an extra line after the
        // name.
        assertEquals("G|Groceries|Shops and markets|S|Salary|", names(picker));
        // Food's saved ID still finds the renamed entry, so editing keeps the record's identity.
        assertEquals("Groceries", DataBase.GetCategoryName(food));
    }

    @Test
    public void deleteOneWithUndo() {
        ActivityCategoryPicker picker = picker(newTransaction(), R.id.category);
        Screens.contextMenu(list(picker), "Food", R.id.button_delete);
        assertEquals("S|Salary|", names(picker));
        // Looking up the deleted ID gives a record whose ID is 0, which is how absence is checked
        // here.
        assertEquals(0, DataBase.GetCategory(food).ID());

        // The snackbar's action undoes the delete; afterwards the same ID is back with its name
        // and the row returns to the list.
        picker.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals("F|Food|S|Salary|", names(picker));
        assertEquals("Food", DataBase.GetCategoryName(food));
    }
}
