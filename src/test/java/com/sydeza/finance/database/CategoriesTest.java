/*
 * Tests the category trees under every root ID from INCOME_ROOT to PROJECT_ROOT, treating those
 * roots as a range of consecutive longs. The helper adds a named category under any parent ID,
 * whether a root or another category. Tests cover depth, renaming, deletes that take children with
 * them, undo, read-only roots and refusing a move under a category's own child.
 */
package com.sydeza.finance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trees under the roots: categories, tags, family, payees, loan, budget and event categories, projects. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Before
    public void open() throws Exception {
        Databases.openNew();
    }

    static long category(String name, long parent) {
        Category category = DataBase.GetCategory(0);
        category.Name = name;
        category.RootID = parent;
        return DataBase.AddCategory(category);
    }

    @Test
    public void addEditAndDeleteAtAnyDepthUnderEachRoot() {
        // The roots are walked as a numeric range, each getting a three-level chain Top, Child,
        // Leaf.
        for (long root = DataBase.INCOME_ROOT; root <= DataBase.PROJECT_ROOT; root++) {
            long top = category("Top", root);
            long child = category("Child", top);
            long leaf = category("Leaf", child);
            // GetTopParent returns the ancestor just below the given stop: with 0 that is top, and
            // with top it is child. With CATEGORY_ROOT it gives top only for roots up to
            // CATEGORY_ROOT, and 0 otherwise.
            assertEquals(top, DataBase.GetTopParent(leaf, 0));
            assertEquals(child, DataBase.GetTopParent(leaf, top));
            assertEquals(root <= DataBase.CATEGORY_ROOT ? top : 0, DataBase.GetTopParent(leaf, DataBase.CATEGORY_ROOT));
            assertTrue(DataBase.GetCategory(child).hasChildren);
            Category category = DataBase.GetCategory(leaf);
            category.Name = "Renamed";
            DataBase.EditCategory(category);
            assertEquals("Renamed", DataBase.GetCategoryName(leaf));
            // Deleting child takes leaf with it but keeps top.
            DataBase.DeleteCategory(child);
            assertEquals(0, DataBase.GetCategory(leaf).ID());
            assertEquals(top, DataBase.GetCategory(top).ID());
        }
    }

    @Test
    public void deletingAUsedCategoryLeavesItsEntriesWithoutOneUntilUndone() {
        long food = category("Food", DataBase.EXPENSE_ROOT);
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.CategoryID = food;
        long id = DataBase.AddTransaction(transaction);
        DataBase.InitUndo(DataBase.UNDO_DELETE);
        DataBase.DeleteCategory(food);
        // The transaction keeps the deleted ID, whose name reads empty until undo restores Food.
        assertEquals("", DataBase.GetCategoryName(DataBase.GetTransaction(id).CategoryID));
        DataBase.DoUndo();
        assertEquals("Food", DataBase.GetCategoryName(DataBase.GetTransaction(id).CategoryID));
    }

    @Test
    public void rootsAreReadOnlyAndNoCategoryMovesUnderItself() {
        assertTrue(DataBase.isCategoryIDReadOnly(DataBase.PAYEE_ROOT));
        assertEquals(false, DataBase.isCategoryIDReadOnly(0));
        // A root has no entry of its own, so GetCategory gives a blank with ID 0.
        assertEquals(0, DataBase.GetCategory(DataBase.PAYEE_ROOT).ID());
        long top = category("Top", DataBase.PAYEE_ROOT);
        long child = category("Child", top);
        Category category = DataBase.GetCategory(top);
        category.RootID = child;
        // Moving top under its own child is refused: EditCategory returns 0 and RootID stays
        // PAYEE_ROOT.
        assertEquals(0, DataBase.EditCategory(category));
        assertEquals(DataBase.PAYEE_ROOT, DataBase.GetCategory(top).RootID);
    }
}
