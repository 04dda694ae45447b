/*
 * Tests the app lock. It covers setting a password, hint and timeout; locking the main screen when
 * it returns after the timeout in the background; unlocking with the right password only; and
 * biometric unlock that follows the switch on the password screen. The app records the moment the
 * lock falls due in a shared preference, and the test moves that stamp back instead of waiting.
 * Each test opens its own database, where the password and hint are stored.
 */
package com.sydeza.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final SydezaFinanceApplication app = (SydezaFinanceApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.openNewDataBase("lock");
    }

    @Test
    public void passwordLocksTheAppAfterTheTimeoutInTheBackground() {
        ActivityPassword password = Robolectric.buildActivity(ActivityPassword.class, new Intent(app, ActivityPassword.class)).setup().get();
        ((EditText) password.findViewById(R.id.password)).setText("secret");
        ((EditText) password.findViewById(R.id.hint)).setText("the usual one");
        password.findViewById(R.id.timout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The timeout menu items use the timeout in milliseconds as their IDs, so 60 * 1000 picks
        // one minute, labelled "1 min".
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(60 * 1000));
        assertEquals("1 min", ((TextView) password.findViewById(R.id.timout)).getText().toString());
        password.findViewById(R.id.fab).performClick();
        assertTrue(password.isFinishing());
        // Saving closes the screen and writes the password and hint to the database.
        assertEquals("secret", DataBase.GetAdminPassword());
        assertEquals("the usual one", DataBase.GetAdminPasswordHint());

        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup();
        // Pausing and stopping the main screen, then the UI-hidden trim signal, sends the app to
        // the background. The stamp then holds the moment the lock falls due, more than 50 seconds
        // ahead for a one-minute timeout.
        main.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        long stamp = SydezaFinanceApplication.Preferences.getLong(Utils.INACTIVE_TIME_STAMP, 0);
        assertTrue(stamp > System.currentTimeMillis() + 50 * 1000);
        // The minute passes: the clock the app reads is the real one, so the stamp is moved instead.
        SydezaFinanceApplication.Preferences.edit().putLong(Utils.INACTIVE_TIME_STAMP, stamp - 60 * 1000).commit();
        // Returning to the front with the stamp already past must start the lock screen.
        main.restart().resume();

        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ActivityLockScreen.class.getName(), lock.getComponent().getClassName());
        ActivityLockScreen screen = Robolectric.buildActivity(ActivityLockScreen.class, lock).setup().get();
        // The lock screen shows the hint saved above.
        assertEquals("the usual one", ((TextView) screen.findViewById(R.id.hint)).getText().toString());
        EditText typed = screen.findViewById(R.id.password);
        typed.setText("guess");
        screen.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong password keeps the lock screen open and empties the field for another try.
        assertFalse(screen.isFinishing());
        assertEquals("", typed.getText().toString());
        typed.setText("secret");
        screen.findViewById(R.id.button_ok).performClick();
        assertTrue(screen.isFinishing());
        // The right password unlocks and removes the stamp, so the next return does not lock
        // again.
        assertFalse(SydezaFinanceApplication.Preferences.contains(Utils.INACTIVE_TIME_STAMP));
    }

    @Test
    public void biometricsUnlockOnlyWhileSwitchedOn() {
        ShadowBiometricManager biometry = Shadow.extract(app.getSystemService(BiometricManager.class));
        // The device reports that it can authenticate, so only the switch decides whether
        // biometrics are offered.
        biometry.setCanAuthenticate(true);

        setBiometricSwitch(true);
        ActivityLockScreen screen = Robolectric.buildActivity(ActivityLockScreen.class, new Intent(app, ActivityLockScreen.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With the switch on, the lock screen shows the biometric button and opens a prompt by
        // itself. A successful session unlocks the app.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.biometric).getVisibility());
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        setBiometricSwitch(false);
        screen = Robolectric.buildActivity(ActivityLockScreen.class, new Intent(app, ActivityLockScreen.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With the switch off, the button is gone, no prompt opens, and the screen stays locked.
        assertEquals(View.GONE, screen.findViewById(R.id.biometric).getVisibility());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(screen.isFinishing());
    }

    private void setBiometricSwitch(boolean on) {
        ActivityPassword password = Robolectric.buildActivity(ActivityPassword.class, new Intent(app, ActivityPassword.class)).setup().get();
        CompoundButton biometric = password.findViewById(R.id.biometric);
        // The switch is only visible once the biometric manager reports it can authenticate.
        assertEquals(View.VISIBLE, biometric.getVisibility());
        // A click toggles the switch, so it is clicked only when the state differs. Saving then
        // stores the choice.
        if (biometric.isChecked() != on)
            biometric.performClick();
        password.findViewById(R.id.fab).performClick();
    }
}
