/*
 * Tests the import of bank SMS into transactions end to end under Robolectric. Providers and their
 * templates live in the application preferences as sets of their string forms, and each account's
 * card numbers live under SMSAccountNumber plus its id. The helpers write these entries as the
 * app's screens would, and the tests read them back to check. Messages reach the app either as an
 * SMS_RECEIVED broadcast built from a real PDU, or through the Inbox content provider that the
 * menu's scan queries. setUp must run first: it resets the static receiver and provider cache so
 * no test sees another's providers.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.SMSTemplate;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.SmsBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


@RunWith(RobolectricTestRunner.class)
public class SmsImportTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Id of the Card account, whose SMS number is 1234; purchases naming that number are expected
     * to land on it.
     */
    private long card;

    @Before
    public void setUp() throws Exception {
        Screens.setUp();
        // A new process: the receiver and the provider cache start empty.
        SmsBroadcastReceiver.SmsReceiver = null;
        SmsBroadcastReceiver.ClearProviders();
        // Every test starts from a new database holding Cash, which no SMS names, and Card, named
        // by 1234.
        TestApp.openNewDataBase("home");
        addAccount("Cash", "");
        card = addAccount("Card", "1234");
    }

    /** An account, with the card number bank SMS name it by, as the account editor stores it. */
    private static long addAccount(String name, String smsNumber) {
        Account account = DataBase.GetAccount(0);
        account.Name = name;
        long id = DataBase.AddAccount(account);
        // The numbers are keyed by account id; for an account with id 2 the key is
        // SMSAccountNumber2.
        DataBase.Preferences.edit().putString("SMSAccountNumber" + id, smsNumber).commit();
        return id;
    }

    /** The stored providers and templates, as the catalogue download or the provider editor leave them. */
    private static void storeProviders(SMSProvider[] providers, SMSTemplate... templates) {
        // Each provider and template is stored by its toString(), which the SMSProvider and
        // SMSTemplate string constructors read back in the tests; in a set, identical strings
        // collapse into one entry.
        Set<String> p = new HashSet<>();
        for (SMSProvider provider : providers)
            p.add(provider.toString());
        Set<String> t = new HashSet<>();
        for (SMSTemplate template : templates)
            t.add(template.toString());
        // Both keys go into one synchronous commit, so the stored providers and templates are
        // written together before anything reads them.
        SydezaFinanceApplication.Preferences.edit().putStringSet("SMSProvidersList", p)
                .putStringSet("SMSTemplatesList", t).commit();
    }

    private static SMSProvider provider(long id, String name, String phone, boolean enabled) {
        SMSProvider provider = new SMSProvider();
        provider.ID = id;
        provider.Name = name;
        provider.PhoneNumber = phone;
        provider.Enabled = enabled;
        return provider;
    }

    private static SMSTemplate template(long id, long providerID, int type, String text) {
        SMSTemplate template = new SMSTemplate();
        template.ID = id;
        template.ProviderID = providerID;
        template.Type = type;
        template.Text = text;
        return template;
    }

    /** The bank of the SMS tests: its purchases name the card and the shop. */
    private static void storeBank() {
        // In these tests template type 0 is the withdrawal kind, whose messages fill
        // WithdrawAccountID and WithdrawAmount; type 1 fills the target side.
        storeProviders(new SMSProvider[]{provider(1, "Example Bank", "900", true)},
                template(1, 1, 0, "Purchase %SUM% card %ACCOUNT% at %DESCRIPTION%"));
    }

    /** SMS import on, as the providers screen leaves it once the user has granted the permissions. */
    private static void importOn() {
        // Grants the permissions directly, skipping the request that turnSmsImportOnAndOff goes
        // through, then enables the import and registers the receiver.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        DataBase.Preferences.edit().putBoolean("SMSImportEnabled", true).commit();
        SmsBroadcastReceiver.RegisterReceiver();
    }

    /** A GSM SMS-DELIVER PDU from a numeric sender with the text in UCS-2, as the radio hands it over. */
    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);                   // no service centre address
        out.write(0x04);                // SMS-DELIVER
        // The address length counts digits, not bytes: "900" gives 3.
        out.write(sender.length());
        out.write(0x81);
        // Digits go two to a byte with each pair swapped, and an odd count is padded with F. "900"
        // becomes "900F", written as 0x09 then 0xF0.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        out.write(0);                   // protocol
        out.write(0x08);                // UCS-2
        // Seven bytes fill the timestamp field that comes next in an SMS-DELIVER.
        out.write(new byte[]{0x52, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        // UCS-2 text is written big-endian, two bytes a character, after its byte count, so a
        // 20-character message is announced as 40. The single length byte limits the text to 127
        // characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** The system's broadcast of an incoming SMS. */
    private static void receive(String sender, String text) {
        // The intent carries the PDUs under "pdus" with their "3gpp" format, the extras of the
        // platform's SMS broadcast. Idling lets the registered receiver handle it before the test
        // reads transactions.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{pdu(sender, text)});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        idle();
    }

    /** Every transaction of the last month and the coming days. */
    private static Transaction[] transactions() {
        // The window runs from 30 days before DataBase.CurrentDate() to a day after, so it also
        // covers the 10-day-old inbox message. Its absence in scanTheInboxSinceADateOnce therefore
        // shows the scan skipped it, not this query.
        Date now = DataBase.CurrentDate();
        return DataBase.GetTransactions(DataBase.GetDefaultCurrencyID(), new Date(now.getTime() - 30 * DAY),
                new Date(now.getTime() + DAY), new long[]{}, 0, 0, 0, 0, false);
    }

    /** The phone's SMS inbox (content://sms/inbox), as the host's SMS provider answers the app's query. */
    public static class Inbox extends ContentProvider {
        /**
         * Messages live in this instance, registered by setupContentProvider in the test that
         * needs it, and last only as long as it does.
         */
        private final List<ContentValues> messages = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            messages.add(values);
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query must carry a "date > N" condition in its selection; N is applied here by
            // hand, since a MatrixCursor knows no SQL.
            Matcher since = Pattern.compile("date > (\\d+)").matcher(selection);
            assertTrue(since.find());
            MatrixCursor cursor = new MatrixCursor(projection);
            // Newest first, since the comparator compares b before a.
            messages.sort((a, b) -> Long.compare(b.getAsLong(Telephony.Sms.DATE), a.getAsLong(Telephony.Sms.DATE)));
            for (ContentValues message : messages) {
                // A message passes only when it is newer than N and comes from an address among
                // the selection arguments, which are read as the list of accepted senders.
                if (message.getAsLong(Telephony.Sms.DATE) <= Long.parseLong(since.group(1))
                        || !Arrays.asList(args).contains(message.getAsString(Telephony.Sms.ADDRESS)))
                    continue;
                Object[] row = new Object[projection.length];
                // Columns are copied by their projected names; a column the message lacks gets
                // null.
                for (int i = 0; i < projection.length; i++)
                    row[i] = message.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void inboxMessage(long date, String sender, String text) {
        ContentValues message = new ContentValues();
        message.put(Telephony.Sms.DATE, date);
        message.put(Telephony.Sms.ADDRESS, sender);
        message.put(Telephony.Sms.BODY, text);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, message);
    }

    /** The providers screen as the settings list opens it. */
    private static ActivitySMSProviders openProviders() {
        // setup() runs create, start and resume, and idling then lets posted work, such as the
        // catalogue dialog, appear.
        ActivitySMSProviders screen = Robolectric.buildActivity(ActivitySMSProviders.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySMSProviders.class)).setup().get();
        idle();
        return screen;
    }

    private static ViewGroup list(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    private static Set<String> stored(String key) {
        // An absent key reads as an empty set, so counts start at zero.
        return SydezaFinanceApplication.Preferences.getStringSet(key, new HashSet<>());
    }

    @Test
    public void turnSmsImportOnAndOff() {
        storeBank();
        ActivitySMSProviders screen = openProviders();
        CompoundButton importSwitch = screen.findViewById(R.id.sms_import);
        assertEquals(View.VISIBLE, importSwitch.getVisibility());
        // Import starts off, since setUp leaves SMSImportEnabled unset.
        assertFalse(importSwitch.isChecked());

        importSwitch.performClick();
        // Checking the switch asks for both SMS permissions in one request before turning anything
        // on.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), Arrays.asList(request.requestedPermissions));
        // Robolectric does not answer permission requests, so the grant is recorded and the
        // callback called by hand, as the system would do after the user accepts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(importSwitch.isChecked());
        assertTrue(DataBase.Preferences.getBoolean("SMSImportEnabled", false));
        // Turning import on stores SMSLastDate, and turning it off removes it again.
        assertTrue(DataBase.Preferences.contains("SMSLastDate"));
        receive("900", "Purchase 3.20 card 1234 at Bakery");
        assertEquals(1, transactions().length);

        importSwitch.performClick();
        assertFalse(DataBase.Preferences.getBoolean("SMSImportEnabled", true));
        assertFalse(DataBase.Preferences.contains("SMSLastDate"));
        receive("900", "Purchase 4.10 card 1234 at Bakery");
        // The second purchase is not imported once the switch is off, so the count stays at one.
        assertEquals(1, transactions().length);
    }

    @Test
    public void aPermissionRefusedForGoodIsNotAskedAgain() {
        storeBank();
        ActivitySMSProviders screen = openProviders();
        screen.findViewById(R.id.sms_import).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();

        // The same request object means no second request followed the denial; the screen finishes
        // instead, and import stays off.
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        assertTrue(screen.isFinishing());
        assertFalse(DataBase.Preferences.getBoolean("SMSImportEnabled", false));
    }

    @Test
    public void downloadTheProviderCatalogue() throws Exception {
        // Nothing is stored at the start, so this first visit fetches the catalogue.
        ActivitySMSProviders screen = openProviders();
        // The first visit fetches the catalogue and offers to turn the import on.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.loc_74), shadowOf(offer).getMessage().toString());
        offer.cancel();
        // The catalogue arrives off the test thread. The loop waits up to 100 × 50 ms, about 5
        // seconds, for two rows, idling each pass so the posted update is drawn.
        for (int i = 0; i < 100 && list(screen).getChildCount() < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        // Each row shows a name, a sender and one empty text, hence the double '|' after each row.
        assertEquals("First Example Bank|FEBANK||Second Example Bank|900||", shown(list(screen)));
        assertEquals(2, stored("SMSProvidersList").size());
        assertEquals(2, stored("SMSTemplatesList").size());
    }

    @Test
    public void enableDisableAndDeleteAProvider() {
        storeProviders(new SMSProvider[]{provider(1, "First Example Bank", "FEBANK", false),
                provider(2, "Second Example Bank", "900", false)});
        ActivitySMSProviders screen = openProviders();
        // A row's checkbox changes that provider alone, and the change is stored at once, with no
        // save.
        CheckBox enabled = row(list(screen), "Second Example Bank").findViewById(R.id.checkbox);
        enabled.performClick();
        assertTrue(enabled(2));
        assertFalse(enabled(1));
        enabled.performClick();
        assertFalse(enabled(2));

        // Deleting through the row's context menu removes the provider from both the list and the
        // stored set, leaving provider 2.
        contextMenu(list(screen), "First Example Bank", R.id.button_delete);
        assertEquals("Second Example Bank|900||", shown(list(screen)));
        assertEquals(2, new SMSProvider(stored("SMSProvidersList").iterator().next()).ID);
    }

    private static boolean enabled(long providerID) {
        // Providers are found by parsing each stored string; an id absent from the set fails the
        // test.
        for (String provider : stored("SMSProvidersList"))
            if (new SMSProvider(provider).ID == providerID)
                return new SMSProvider(provider).Enabled;
        throw new AssertionError("no provider " + providerID);
    }

    @Test
    public void addAndEditAProviderWithATemplate() {
        // An empty list is stored before the screen opens, so it starts with no rows.
        storeProviders(new SMSProvider[0]);
        ActivitySMSProviders screen = openProviders();
        screen.findViewById(R.id.fab).performClick();
        ActivityEditSMSProvider editor = open(screen, ActivityEditSMSProvider.class);
        ((EditText) editor.findViewById(R.id.name)).setText("My Bank");
        ((EditText) editor.findViewById(R.id.phone)).setText("4455");
        // The template dialog opens empty; writeTemplate fills and confirms it.
        editor.findViewById(R.id.add_template).performClick();
        writeTemplate("Paid %SUM% card %ACCOUNT%");
        ViewGroup templates = editor.findViewById(R.id.templates);
        // Tapping the template's comment view opens a popup of types. Item 1 is the type the
        // reopened editor shows as Purchase and that is stored as type 0.
        row(templates, "Paid %SUM% card %ACCOUNT%").findViewById(R.id.comment).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        editor.findViewById(R.id.fab).performClick();
        // The fab saves and finishes the editor, and answer returns its result to the list, which
        // then shows the new provider.
        answer(screen, editor);

        assertEquals("My Bank|4455||", shown(list(screen)));
        SMSProvider stored = new SMSProvider(stored("SMSProvidersList").iterator().next());
        SMSTemplate template = new SMSTemplate(stored("SMSTemplatesList").iterator().next());
        // The template is tied to its provider by ProviderID, equal to the stored provider's ID.
        assertEquals(stored.ID, template.ProviderID);
        assertEquals(0, template.Type);
        assertEquals("Paid %SUM% card %ACCOUNT%", template.Text);

        tap(list(screen), "My Bank");
        ActivityEditSMSProvider again = open(screen, ActivityEditSMSProvider.class);
        assertEquals("My Bank", ((EditText) again.findViewById(R.id.name)).getText().toString());
        ViewGroup rows = again.findViewById(R.id.templates);
        // The leading '|' comes from an empty text before the template, and the type label follows
        // it.
        assertEquals("|Paid %SUM% card %ACCOUNT%|Purchase|", shown(rows));
        // Tapping the template's name reopens the dialog with its text, for editing in place.
        row(rows, "Paid %SUM% card %ACCOUNT%").findViewById(R.id.name).performClick();
        writeTemplate("Paid %SUM% with card %ACCOUNT%");
        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        answer(screen, again);

        // Editing replaces rather than adds: there is still one provider and one template, and the
        // template holds the new text.
        assertEquals(1, stored("SMSProvidersList").size());
        assertEquals(1, stored("SMSTemplatesList").size());
        assertEquals("Paid %SUM% with card %ACCOUNT%", new SMSTemplate(stored("SMSTemplatesList").iterator().next()).Text);
    }

    /** Types text into the template dialog and confirms it. */
    private static void writeTemplate(String text) {
        idle();
        // The dialog's content view is the EditText itself, hence the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void anIncomingSmsAddsItsTransactionToTheNamedAccount() {
        storeBank();
        importOn();
        // The text names the card as *1234 while the account's number is 1234, and the purchase
        // still lands on Card.
        receive("900", "Purchase 12.50 card *1234 at Coffee House");

        Transaction[] added = transactions();
        assertEquals(1, added.length);
        assertEquals(card, added[0].WithdrawAccountID);
        assertEquals(12.5, added[0].WithdrawAmount, 1e-9);
        assertEquals("Coffee House", added[0].Name);
        // Imported transactions are flagged as SMS and left non-cleared.
        assertTrue(added[0].bSMS);
        assertEquals(Transaction.CS_NON_CLEARED, added[0].Cleared);
    }

    @Test
    public void anAmountWithTheBanksThousandSeparatorIsReadWhole() {
        SMSProvider bank = provider(1, "Example Bank", "900", true);
        // With ',' for decimals and '.' for thousands, 1.234,50 reads as 1234.5, not 1.234.
        bank.DecimalSeparator = ",";
        bank.ThousandSeparator = ".";
        storeProviders(new SMSProvider[]{bank}, template(1, 1, 0, "Purchase %SUM% card %ACCOUNT% at %DESCRIPTION%"));
        importOn();
        receive("900", "Purchase 1.234,50 card 1234 at Furniture Shop");
        assertEquals(1234.5, transactions()[0].WithdrawAmount, 1e-9);
    }

    @Test
    public void scanTheInboxSinceADateOnce() {
        storeBank();
        importOn();
        Robolectric.setupContentProvider(Inbox.class, "sms");
        long now = System.currentTimeMillis();
        inboxMessage(now - 10 * DAY, "900", "Purchase 99.00 card 1234 at Old Shop");
        inboxMessage(now - 3 * DAY, "900", "Purchase 12.50 card 1234 at Coffee House");
        ActivitySMSProviders screen = openProviders();

        // The scan starts on the day five days back. The 3-day-old purchase is newer and is
        // imported, the 10-day-old one is older and is skipped, and the toast ends with the count
        // 1.
        scanInboxSince(screen, now - 5 * DAY);
        assertEquals(screen.getString(R.string.loc_19026) + " 1", ShadowToast.getTextOfLatestToast());
        Transaction[] added = transactions();
        assertEquals(1, added.length);
        assertEquals("Coffee House", added[0].Name);

        // A second scan over the same days adds nothing and reports 0, so the message already
        // imported is not added again.
        scanInboxSince(screen, now - 5 * DAY);
        assertEquals(screen.getString(R.string.loc_19026) + " 0", ShadowToast.getTextOfLatestToast());
        assertEquals(1, transactions().length);
    }

    /** The menu's inbox scan, with the start date picked in its date dialog. */
    private static void scanInboxSince(ActivitySMSProviders screen, long date) {
        menu(screen, R.id.action_parse_sms);
        AlertDialog scan = (AlertDialog) ShadowDialog.getLatestDialog();
        scan.findViewById(R.id.begin_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only the year, month and day of date reach the picker, read in GMT, and the time of day
        // is dropped; Calendar months run from 0, as updateDate expects.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        day.setTimeInMillis(date);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the scan dialog starts the scan, and idling lets its toast appear.
        scan.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theAmountAndTheAccountAreReadFromTheText() {
        // An account may list several numbers, separated here by a comma and a space; the message
        // names the second one.
        long savings = addAccount("Savings", "5678, 9012");
        SMSProvider bank = provider(1, "Example Bank", "900", true);
        bank.DecimalSeparator = ",";
        bank.ThousandSeparator = " ";
        // Template type 1 credits: the amount goes to TargetAccountID and TargetAmount, and no
        // withdraw account is set.
        storeProviders(new SMSProvider[]{bank}, template(1, 1, 1, "Account %ACCOUNT% credited %SUM% EUR"));
        importOn();
        // With ' ' for thousands and ',' for decimals, 1 234,50 reads as 1234.5, and *9012 picks
        // Savings.
        receive("900", "Account *9012 credited 1 234,50 EUR");

        Transaction[] added = transactions();
        assertEquals(1, added.length);
        assertEquals(savings, added[0].TargetAccountID);
        assertEquals(0, added[0].WithdrawAccountID);
        assertEquals(1234.5, added[0].TargetAmount, 1e-9);
    }

    @Test
    public void aMessageOfNoEnabledProviderIsIgnored() {
        storeProviders(new SMSProvider[]{provider(1, "Example Bank", "900", true), provider(2, "Other Bank", "700", false)},
                template(1, 1, 0, "Purchase %SUM% card %ACCOUNT% at %DESCRIPTION%"),
                template(2, 2, 0, "Purchase %SUM% card %ACCOUNT% at %DESCRIPTION%"));
        importOn();
        // Sender 700 belongs to a disabled provider and 555 to no provider, so neither message is
        // imported although both texts fit a template.
        receive("700", "Purchase 12.50 card 1234 at Coffee House");
        receive("555", "Purchase 12.50 card 1234 at Coffee House");
        assertEquals(0, transactions().length);

        receive("900", "Purchase 12.50 card 1234 at Coffee House");
        assertEquals(1, transactions().length);

        // A deleted provider imports nothing more.
        ActivitySMSProviders screen = openProviders();
        // With the providers screen open a message still imports; only after the delete does the
        // next one stop, leaving two transactions.
        receive("900", "Purchase 12.50 card 1234 at Coffee House");
        contextMenu(list(screen), "Example Bank", R.id.button_delete);
        receive("900", "Purchase 12.50 card 1234 at Coffee House");
        assertEquals(2, transactions().length);
    }
}
