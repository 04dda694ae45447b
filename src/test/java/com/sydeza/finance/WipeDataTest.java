/*
 * Checks the wipe screen with only the accounts box ticked. Cancelling the confirmation keeps the
 * data; confirming removes the accounts, leaves the categories alone and finishes the screen.
 * AsyncTasks run inline so the wipe completes when the main looper is idled.
 */
package com.sydeza.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WipeDataTest {

    @Test
    public void wipesTheChosenKindsAfterConfirming() throws Exception {
        TestApp.openNewDataBase("wipe");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Account account = new Account();
        account.Name = "Cash";
        DataBase.AddAccount(account);
        Category category = new Category();
        category.Name = "Food";
        // Placed at the top level under the category root.
        category.RootID = DataBase.CATEGORY_ROOT;
        long categoryID = DataBase.AddCategory(category);

        ActivityWipeData screen = Robolectric.buildActivity(ActivityWipeData.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityWipeData.class)).setup().get();
        // Ticks accounts only, so categories must survive the wipe.
        screen.findViewById(R.id.accounts).performClick();
        screen.findViewById(R.id.wipe_data).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, and the one account remains.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, DataBase.GetAccounts(true, false).length);

        screen.findViewById(R.id.wipe_data).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle so that the wipe's posted result finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(0, DataBase.GetAccounts(true, false).length);
        // Categories were not chosen, so Food keeps its name.
        assertEquals("Food", DataBase.GetCategoryName(categoryID));
    }
}
