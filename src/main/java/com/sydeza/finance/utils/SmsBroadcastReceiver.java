/*
 * Imports bank-style text messages as finance transactions. onReceive hands each incoming SMS to
 * ParseSMSTask. The same task, built with no messages, instead scans the inbox for messages newer
 * than the stored SMSLastDate from the configured provider numbers. For each message the task uses
 * the cached provider and template lists (FillProviders loads them lazily and ClearProviders drops
 * them), tokenizes the body to pull out amount, date, time, accounts and description, builds a
 * Transaction, skips inbox duplicates, guesses a category and saves it. onPostExecute then
 * persists the newest message date and notifies the UI.
 */
package com.sydeza.finance.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.R;
import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.SMSTemplate;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Transaction;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registered at runtime by RegisterReceiver; all parsing work runs off the main thread in
 * ParseSMSTask.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * A parsed date below this is treated as lacking a year, because a year-less pattern yields
     * 1970. A final transaction date below it falls back to the current time.
     */
    private static final long MILLENIUM_DATE = 946684800000L;

    /**
     * Template placeholders: each template word is compared against one message token, except that
     * %DESCRIPTION% can span several tokens, and a %DESCRIPTION% prefix followed by text collects
     * tokens up to that text.
     */
    private static final String AMOUNT_TAG = "%SUM%";
    private static final String DATE_TAG = "%DATE%";
    private static final String TIME_TAG = "%TIME%";
    private static final String ANY_TAG = "*";
    private static final String ACCOUNT_TAG = "%ACCOUNT%";
    private static final String DESCRIPTION_TAG = "%DESCRIPTION%";

    /**
     * Shared by every ParseSMSTask run and holding only enabled providers; null means not loaded
     * yet, so the next doInBackground calls FillProviders.
     */
    private static ArrayList<SMSProvider> mProviders;
    /**
     * Holds all saved templates, disabled ones included, sorted by descending ID; Enabled is
     * checked during matching. Matching writes provider defaults into these objects, and those
     * defaults stay until ClearProviders.
     */
    private static ArrayList<SMSTemplate> mTemplates;

    public SmsBroadcastReceiver() {
        super();
    }

    /**
     * Non-null once RegisterReceiver has registered an instance, which prevents a second
     * registration.
     */
    public static SmsBroadcastReceiver SmsReceiver = null;

    /**
     * Runs one import pass. Given messages from a broadcast, it parses just that SMS; given null,
     * it reads the inbox itself and also checks for already imported duplicates.
     */
    public static class ParseSMSTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled either by the constructor from a broadcast or later by the inbox query; staying
         * null after the constructor is what selects the inbox scan.
         */
        private ArrayList<MySmsMessage> mMessages;
        private WeakReference<Context> mContext;
        /**
         * Lower bound for the inbox query and, after each message, the newest message date seen;
         * written back to preferences in onPostExecute.
         */
        private Long mLastSMSDate;
        private int mTransactionsCount;
        private boolean mShowMessage;
        private boolean mPostNotification;
        /**
         * Last transaction added in this run, read only by the notification toast in
         * onPostExecute.
         */
        private Transaction mTransaction;
        /**
         * Existing transactions since mLastSMSDate, loaded only on the inbox path; it stays null
         * for broadcast messages, so those get no duplicate check.
         */
        private Transaction[] mTransactions;

        /**
         * mLastSMSDate defaults to the present when the preference is missing, so a first inbox
         * scan finds nothing older.
         */
        public ParseSMSTask(Context context, SmsMessage[] smsMessage, boolean showMessage) {
            mContext = new WeakReference<>(context);
            mLastSMSDate = DataBase.Preferences.getLong("SMSLastDate", new Date().getTime());
            mTransactionsCount = 0;
            mShowMessage = showMessage;
            mPostNotification = false;

            if (smsMessage != null) {
                mMessages = new ArrayList<>();
                // The parts of one broadcast form a single message. Bodies are concatenated in
                // order, the sender is set from each part so the last one wins, and the date is
                // the moment this object is created. An empty array gives an empty sender and
                // body.
                MySmsMessage message = new MySmsMessage();
                StringBuilder body = new StringBuilder();
                for (SmsMessage m : smsMessage) {
                    message.Phone = m.getDisplayOriginatingAddress();
                    body.append(m.getMessageBody());
                }
                message.Body = body.toString();
                mMessages.add(message);
            }
        }

        /**
         * Returns no value. Its effects are the transactions written to the database plus the
         * fields read by onPostExecute, which runs after every return, including the early ones.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Loads the shared lists on first use or after ClearProviders.
            if (mProviders == null || mTemplates == null)
                FillProviders();
            // Nothing is imported without a live context, an open writable database, at least one
            // enabled provider and at least one template.
            if (mContext.get() == null ||
                    !DataBase.IsOpened() || DataBase.IsReadOnly() ||
                    mProviders.isEmpty() || mTemplates.isEmpty())
                return null;
            if (mMessages == null) {
                // The inbox scan needs both SMS permissions; without them it does nothing.
                if (!isSmsPermissionGranted(mContext.get()))
                    return null;
                Cursor cur = null;

                try {
                    final ContentResolver cr = mContext.get().getContentResolver();

                    final String[] projection = new String[]{Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.BODY};
                    // The 1=2 seed lets each provider number be appended as an OR term. For the
                    // numbers "900, 9000" the selection becomes date > last AND (1=2 OR address =
                    // ? OR address = ?), with arguments "900" and "9000". The numbers are bound
                    // arguments, while the date is concatenated as a number.
                    final String whereClause = Telephony.Sms.DATE + " > " + mLastSMSDate + " AND (1=2";
                    ArrayList<String> selectionArgs = new ArrayList<>();
                    StringBuilder selection = new StringBuilder(whereClause);
                    for (SMSProvider p : mProviders) {
                        String[] ph = p.PhoneNumber.split(",");
                        for (String s : ph) {
                            selection.append(" OR ").append(Telephony.Sms.ADDRESS).append(" = ?");
                            selectionArgs.add(s.trim());
                        }
                    }
                    selection.append(")");

                    // Rows come newest first; the per-message maximum below keeps mLastSMSDate
                    // correct regardless of order.
                    cur = cr.query(Telephony.Sms.Inbox.CONTENT_URI,
                            projection,
                            selection.toString(),
                            selectionArgs.toArray(new String[]{}),
                            "date DESC"
                    ); // Get all SMS from Inbox

                    // Stops before touching the database when no newer messages exist from known
                    // numbers.
                    if (cur == null || cur.getCount() == 0) {
                        return null;
                    }


                    mMessages = new ArrayList<>();
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        Long date = cur.getLong(cur.getColumnIndexOrThrow(Telephony.Sms.DATE));
                        String phone = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
                        String msg = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.BODY));
                        mMessages.add(new MySmsMessage(date, phone, msg));

                        cur.moveToNext();
                    }
                } catch (Exception e) {
                    // Any failure while reading the inbox ends the run without importing; the
                    // finally block still closes the cursor.
                    e.printStackTrace();
                    return null;
                } finally {
                    if (cur != null)
                        cur.close();
                }

                // Loads transactions from the last scanned date up to now, so messages imported by
                // an earlier scan can be recognized below.
                Date d = new Date(mLastSMSDate);
                mTransactions = DataBase.GetTransactions(DataBase.GetDefaultCurrencyID(),
                        d, DataBase.CurrentDate(), new long[]{}, 0, 0, 0, 0, false);
            }

            // Only accounts returned by GetAccounts(true, false) can be chosen, and with none
            // nothing is imported. accounts[0] is the fallback when a message names no account.
            Account[] accounts = DataBase.GetAccounts(true, false);
            if (accounts.length == 0)
                return null;

            // Overwrites each account's Code with its SMS number list from preferences. The list
            // may hold several comma- or space-separated fragments, which %ACCOUNT% matches.
            for (Account a : accounts)
                a.Code = DataBase.Preferences.getString("SMSAccountNumber" + a.ID(), "");

            // Starts an undo session of the import kind before the first AddTransaction call.
            DataBase.InitUndo(DataBase.UNDO_IMPORT);
            // Loaded on first need and reused for every message in this run.
            AutoCompleteItem[] autoComplete = null;
            mMessagesLoop:
            for (MySmsMessage msg : mMessages) {
                Log.d("sms", "ParseSMSTask: " + msg.Date);
                // Advances before matching, so unmatched and duplicate messages still move the
                // stored date forward and are not rescanned.
                mLastSMSDate = Math.max(msg.Date, mLastSMSDate);
                // Placeholder so t is never null; it is replaced when a template matches.
                Transaction t = DataBase.GetTransaction(0);
                boolean matched = false;
                // Best weight so far for this message across templates; a later template must
                // score strictly higher to replace the current result.
                int maxWeight = 0;
                // Providers are tried in list order, and the first provider with a matching
                // template ends the search.
                for (SMSProvider p : mProviders) {
                    String[] ph = p.PhoneNumber.split(",");
                    boolean phoneFound = false;
                    for (String s : ph) {
                        // Compares the sender to each listed number ignoring case and surrounding
                        // spaces.
                        if (s.trim().equalsIgnoreCase(msg.Phone.trim())) {
                            phoneFound = true;
                            break;
                        }
                    }
                    // a message without a sender is checked against every provider
                    if (!phoneFound && !msg.Phone.isEmpty())
                        continue;
                    mTemplatesLoop:
                    for (SMSTemplate tt : mTemplates) {
                        // Considers only this provider's enabled templates, which arrive in
                        // descending ID order.
                        if (!tt.Enabled || tt.ProviderID != p.ID)
                            continue;

                        // Extra separator characters join whitespace in a character class. For
                        // example, ExtraSeparator ",:" gives [,:\s]+, so "card:1234,sum" splits
                        // into card, 1234 and sum. Template text is split on whitespace alone.
                        String separators = tt.ExtraSeparator == null ? "\\s+" : "[" + tt.ExtraSeparator + "\\s]+";
                        String[] tMessages = msg.Body.split(separators);
                        String[] tTemplate = tt.Text.split("\\s+");

                        // A template with more words than the message has tokens can never consume
                        // all its words, so it is skipped early.
                        if (tTemplate.length > tMessages.length)
                            continue;

                        // Missing template formats inherit the provider's. This writes into the
                        // cached template object, so the values persist across messages.
                        if (tt.DateFormat == null)
                            tt.DateFormat = p.DateFormat;
                        if (tt.TimeFormat == null)
                            tt.TimeFormat = p.TimeFormat;
                        if (tt.DecimalSeparator == null)
                            tt.DecimalSeparator = p.DecimalSeparator;
                        if (tt.ThousandSeparator == null)
                            tt.ThousandSeparator = p.ThousandSeparator;

                        DecimalFormat format = new DecimalFormat();
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        // An empty decimal separator falls back to '.', and the grouping separator
                        // is overridden only when a thousand separator is set.
                        symbols.setDecimalSeparator(tt.DecimalSeparator.isEmpty() ? '.' : tt.DecimalSeparator.charAt(0));
                        if (tt.ThousandSeparator != null && !tt.ThousandSeparator.isEmpty())
                            symbols.setGroupingSeparator(tt.ThousandSeparator.charAt(0));
                        format.setDecimalFormatSymbols(symbols);

                        SimpleDateFormat dateFormat = new SimpleDateFormat(tt.DateFormat, Locale.getDefault());
                        // Both formats parse in GMT, so their results line up with tDate, which
                        // holds local wall-clock time in a GMT-based value.
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        SimpleDateFormat timeFormat = new SimpleDateFormat(tt.TimeFormat, Locale.getDefault());
                        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                        ArrayList<Long> tWithdraw = new ArrayList<>();
                        ArrayList<Double> tAmount = new ArrayList<>();
                        // The defaults come from the message timestamp shifted by the current
                        // local offset, so that value modulo a day is the local time of day. With
                        // an offset of +3h, a message at 21:30 UTC gives 00:30, so tTime is
                        // 1800000. A %DATE% or %TIME% token overrides these defaults.
                        Date tDate = new Date(msg.Date + TimeZone.getDefault().getOffset(new Date().getTime()));
                        long tTime = tDate.getTime() % DateUtils.DAY_IN_MILLIS;
                        StringBuilder description = new StringBuilder();

                        // weight scores the match: +10 per literal word with identical case, +9
                        // per case-insensitive match and +1 per parsed field; it is reset to 0
                        // when the template fails. ti indexes template words and tmi message
                        // tokens. combine is true while free tokens are being gathered into the
                        // description.
                        int weight = 0;
                        int ti = 0;
                        int tmi = 0;
                        boolean combine = false;
                        // Each pass consumes one message token. ti advances only when combine is
                        // false, and some branches consume extra tokens by advancing tmi
                        // themselves.
                        for (; tmi < tMessages.length && ti < tTemplate.length; tmi++) {
                            Log.d("sms", "tokens: " + tTemplate[ti] + " - " + tMessages[tmi]);
                            // Records the first account, in list order, that has a code fragment
                            // contained in this token. No match adds no weight but does not fail
                            // the template.
                            if (tTemplate[ti].equals(ACCOUNT_TAG)) {
                                boolean found = false;
                                for (Account a : accounts) {
                                    String[] acc = a.Code.split("[,\\s]+");
                                    for (String c : acc) {
                                        if (c.isEmpty())
                                            continue;
                                        if (tMessages[tmi].contains(c)) {
                                            Log.d("sms", "account: " + a.Name);
                                            tWithdraw.add(a.ID());
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found)
                                        break;
                                }
                                if (found) {
                                    weight++;
                                    combine = false;
                                }
                            } else if (tTemplate[ti].equals(AMOUNT_TAG)) {
                                // Strips leading characters other than digits and minus, and
                                // trailing non-digits: "Sum:-12.50." becomes "-12.50".
                                StringBuilder v = new StringBuilder(tMessages[tmi].replaceAll("^[^\\d-]*|\\D*$", ""));
                                // With a space as the thousand separator a number may span tokens,
                                // so following tokens that parse as numbers are appended. With
                                // decimal separator '.', the tokens "1" and "250.00" become
                                // "1250.00".
                                if (tt.ThousandSeparator != null && tt.ThousandSeparator.equals(" ")) {
                                    while (tmi < tMessages.length - 1) {
                                        String next = tMessages[tmi + 1].replaceAll("^\\D*|\\D*$", "");
                                        try {
                                            format.parse(next);
                                            v.append(next);
                                            tmi++;
                                        } catch (ParseException ignored) {
                                            break;
                                        }
                                    }
                                }
                                try {
                                    Double d = format.parse(v.toString()).doubleValue();
                                    tAmount.add(d);
                                    weight++;
                                    combine = false;
                                } catch (ParseException pe) {
                                    // A failed parse rejects the template, unless the description
                                    // is still being gathered; in that case the token simply joins
                                    // the description.
                                    if (!combine) {
                                        Log.d("sms", "template failed: " + tTemplate[ti] + " - " + tMessages[tmi]);
                                        weight = 0;
                                        break;
                                    }
                                }
                            } else if (tTemplate[ti].equals(DATE_TAG)) {
                                try {
                                    // Removes non-digits at both ends first, so "(12.05)" is
                                    // parsed as "12.05".
                                    Date date = dateFormat.parse(tMessages[tmi].replaceAll("^\\D*|\\D*$", ""));
                                    if (date.getTime() < MILLENIUM_DATE) { //if year is missing in parsed string
                                        Calendar parsedCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                                        Calendar messageCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                                        if (tDate.getTime() < MILLENIUM_DATE) // if msg date is invalid set current date
                                            tDate = DataBase.CurrentDate();
                                        messageCalendar.setTime(tDate);
                                        parsedCalendar.setTime(date);
                                        // Only the year comes from the message date; day and month
                                        // come from the parsed token.
                                        parsedCalendar.set(Calendar.YEAR, messageCalendar.get(Calendar.YEAR));
                                        date = parsedCalendar.getTime();
                                    }
                                    tDate = date;
                                    // Peeks at the next token as a time without consuming it. On
                                    // failure tTime keeps its value, and the token is still
                                    // matched against the next template word.
                                    if (tmi + 1 < tMessages.length) {
                                        try {
                                            tTime = timeFormat.parse(tMessages[tmi + 1].replaceAll("^\\D*|\\D*$", "")).getTime() % DateUtils.DAY_IN_MILLIS;
                                        } catch (ParseException pe) {
                                            pe.printStackTrace();
                                        }
                                    }
                                    weight++;
                                    combine = false;
                                } catch (ParseException pe) {
                                    if (!combine) {
                                        Log.d("sms", "template failed: " + tTemplate[ti] + " - " + tMessages[tmi]);
                                        weight = 0;
                                        break;
                                    }
                                }
                            } else if (tTemplate[ti].equals(TIME_TAG)) {
                                try {
                                    tTime = timeFormat.parse(tMessages[tmi].replaceAll("^\\D*|\\D*$", "")).getTime() % DateUtils.DAY_IN_MILLIS;
                                    weight++;
                                    combine = false;
                                } catch (ParseException pe) {
                                    if (!combine) {
                                        Log.d("sms", "template failed: " + tTemplate[ti] + " - " + tMessages[tmi]);
                                        weight = 0;
                                        break;
                                    }
                                }
                            } else if (tTemplate[ti].equals(DESCRIPTION_TAG)) {
                                // Plain %DESCRIPTION% switches to gathering mode. ti moves to the
                                // next template word, and through the combine branch below this
                                // token and later ones join the description until a token equals
                                // that word. Template "Purchase %DESCRIPTION% Sum %SUM%" on
                                // "Purchase Corner Cafe Sum 10.00" gathers "Corner Cafe" and
                                // scores 10 + 10 + 1 = 21.
                                ti++;
                                combine = true;
                            } else if (tTemplate[ti].startsWith(DESCRIPTION_TAG)) {
                                // In a word such as %DESCRIPTION%. the text after the tag is an
                                // end marker. Tokens are joined with spaces until one ends with
                                // the marker, which is then cut off, so "Corner Cafe. Balance"
                                // gives "Corner Cafe". If no token ends with it, the rest of the
                                // message is taken. This adds no weight.
                                String delimiter = tTemplate[ti].substring(DESCRIPTION_TAG.length());
                                description = new StringBuilder(tMessages[tmi]);
                                while (tmi < tMessages.length - 1 && !description.toString().endsWith(delimiter)) {
                                    description.append(" ").append(tMessages[++tmi]);
                                }
                                if (description.toString().endsWith(delimiter))
                                    description.delete(description.length() - delimiter.length(), description.length());
                                combine = false;
                            } else if (tTemplate[ti].equalsIgnoreCase(tMessages[tmi])) {
                                if (tTemplate[ti].equals(tMessages[tmi])) {
                                    weight += 10; // the same case words have more weight
                                } else {
                                    weight += 9;
                                }
                                combine = false;
                            } else if (tTemplate[ti].equals(ANY_TAG) || combine) {
                                // any token is accepted here
                            } else // not equal
                            {
                                // Any other mismatch rejects the template.
                                Log.d("sms", "template failed: " + tTemplate[ti] + " - " + tMessages[tmi]);
                                weight = 0;
                                break;
                            }

                            // While gathering, the token joins the description and the same
                            // template word stays pending; otherwise the template moves to its
                            // next word.
                            if (combine) {
                                description.append(" ").append(tMessages[tmi]);
                            } else {
                                ti++;
                            }
                        }

                        // Skips templates that failed (weight 0), did not beat the current best,
                        // or left template words unmatched because the message ran out.
                        if (weight <= maxWeight || ti < tTemplate.length)
                            continue;

                        //found
                        if (tt.Type == -1) {
                            // Type -1 marks messages to ignore. It cancels any earlier match for
                            // this message and stops checking this provider's templates, though
                            // later providers are still tried.
                            matched = false;
                            break mTemplatesLoop;
                        }
                        // A template that ends while still gathering takes the rest of the message
                        // into the description.
                        if (combine) {
                            for (; tmi < tMessages.length; tmi++) {
                                description.append(" ").append(tMessages[tmi]);
                            }
                        }

                        // Builds a fresh transaction for each successful template, so a later,
                        // heavier template replaces every value of an earlier one.
                        t = DataBase.GetTransaction(0);
                        // A template linked to a schedule template copies that transaction,
                        // accounts included, and fills name and comment only when the copy leaves
                        // them empty.
                        final ScheduleTransaction sTransaction = DataBase.GetScheduleTransaction(tt.TemplateID);
                        if (sTransaction.mTransaction.ID() != 0) {
                            t.copyFrom(sTransaction.mTransaction, true);
                            t.WithdrawAccountID = sTransaction.mTransaction.WithdrawAccountID;
                            t.TargetAccountID = sTransaction.mTransaction.TargetAccountID;
                            if (t.Name.isEmpty())
                                t.Name = description.toString().replaceAll("^[\\s]*|[\\s:,;]*$", "");
                            if (t.Comment.isEmpty())
                                t.Comment = msg.Body.replaceAll("\n", " ");
                        } else {
                            // Without a linked template, a default template is looked up first for
                            // the first parsed account, then the global one. Its fields are
                            // copied, but category and cleared state are reset, and name and
                            // comment always come from the message.
                            long key = 0;
                            if (!tWithdraw.isEmpty()) {
                                key = DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID" + tWithdraw.get(0), 0);
                            }
                            if (key == 0)
                                key = DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID", 0);

                            final ScheduleTransaction defaultTemplate = DataBase.GetScheduleTransaction(key);
                            if (defaultTemplate.mTransaction.ID() != 0) {
                                t.copyFrom(defaultTemplate.mTransaction, true);
                                t.WithdrawAccountID = defaultTemplate.mTransaction.WithdrawAccountID;
                                t.TargetAccountID = defaultTemplate.mTransaction.TargetAccountID;
                            }
                            t.Cleared = 0;
                            t.CategoryID = 0;
                            // Uses the gathered description with leading whitespace removed, and
                            // trailing whitespace, colons, commas and semicolons removed.
                            t.Name = description.toString().replaceAll("^[\\s]*|[\\s:,;]*$", "");
                            t.Comment = msg.Body.replaceAll("\n", " ");
                        }
                        // Keeps the day of tDate and replaces its time of day with tTime. For
                        // tDate of 5 days plus 7 hours and tTime of 1800000, the result is 5 days
                        // plus 30 minutes in milliseconds.
                        tDate.setTime(tDate.getTime() - tDate.getTime() % DateUtils.DAY_IN_MILLIS + tTime % DateUtils.DAY_IN_MILLIS);
                        // A date that is still implausible falls back to the current time.
                        if (tDate.getTime() > MILLENIUM_DATE)
                            t.Date = tDate;
                        else
                            t.Date = new Date();

                        // For type 3, only the first amount decides the sign.
                        double tAmountValue = tAmount.isEmpty() ? 0 : tAmount.get(0);
                        // Type 0, or type 3 with a negative amount, is an expense. Only the
                        // withdraw side is kept, using the first parsed account, else the
                        // template's account, else accounts[0]. The amount is stored as a positive
                        // value.
                        if (tt.Type == 0 || (tt.Type == 3 && tAmountValue < 0)) { //purchase
                            t.TargetAccountID = 0;
                            t.TargetAmount = 0;
                            if (!tWithdraw.isEmpty()) {
                                t.WithdrawAccountID = tWithdraw.get(0);
                            } else if (t.WithdrawAccountID == 0) {
                                t.WithdrawAccountID = accounts[0].ID();
                            }
                            t.WithdrawAmount = tAmount.isEmpty() ? 0 : Math.abs(tAmount.get(0));
                        } else if (tt.Type == 1 || (tt.Type == 3 && tAmountValue >= 0)) { //top up
                            t.WithdrawAccountID = 0;
                            t.WithdrawAmount = 0;
                            if (!tWithdraw.isEmpty()) {
                                t.TargetAccountID = tWithdraw.get(0);
                            } else if (t.TargetAccountID == 0) {
                                t.TargetAccountID = accounts[0].ID();
                            }
                            t.TargetAmount = tAmount.isEmpty() ? 0 : Math.abs(tAmount.get(0));
                        } else if (tt.Type == 2) { //transfer
                            if (!tWithdraw.isEmpty()) {
                                t.WithdrawAccountID = tWithdraw.get(0);
                            } else if (t.WithdrawAccountID == 0) {
                                t.WithdrawAccountID = accounts[0].ID();
                            }
                            if (tWithdraw.size() > 1) {
                                t.TargetAccountID = tWithdraw.get(1);
                            } else if (t.TargetAccountID == 0) {
                                t.TargetAccountID = t.WithdrawAccountID;
                            }
                            t.WithdrawAmount = tAmount.isEmpty() ? 0 : Math.abs(tAmount.get(0));
                            t.TargetAmount = tAmount.size() > 1 ? Math.abs(tAmount.get(1)) : t.WithdrawAmount;
                        }
                        // This template becomes the best so far; a later template of the same
                        // provider can still replace it with a higher weight.
                        maxWeight = weight;
                        matched = true;
                    }
                    // Stops at the first provider that produced a match.
                    if (matched)
                        break;
                }

                if (matched) {
                    // Inbox path only. A message is a duplicate when an SMS-created transaction
                    // has the same date to the millisecond and the same comment; duplicates are
                    // skipped without being added.
                    if (mTransactions != null) {
                        for (Transaction ct : mTransactions) {
                            if (!ct.bSMS)
                                continue;
                            // Loads comment text from CommentID on first need and caches it on the
                            // object.
                            if (ct.Comment == null)
                                ct.Comment = DataBase.GetString(ct.CommentID);
                            if ((Math.abs(ct.Date.getTime() - t.Date.getTime()) < 1) && ct.Comment.equals(t.Comment)) {
                                continue mMessagesLoop;
                            }
                        }
                    }
                    // Category guessing runs only when no category is set and the name has more
                    // than two characters.
                    if (t.CategoryID == 0 && t.Name.length() > 2) {
                        if (autoComplete == null)
                            autoComplete = DataBase.GetDescriptionAutoCompleteData();
                        long cat = 0;
                        int bestScore = 0;
                        ArrayList<String> tokens = new ArrayList<>(Arrays.asList(t.Name.split("\\s+")));
                        for (AutoCompleteItem a : autoComplete) {
                            // Entry type 0 qualifies only for transactions without a target
                            // account, type 1 only for those without a withdraw account, and type
                            // 2 only for transfers; other types always qualify.
                            if ((a.EntryType != 0 || t.TargetAccountID == 0)
                                    && (a.EntryType != 1 || t.WithdrawAccountID == 0)
                                    && (a.EntryType != 2 || t.isTransfer())) {

                                if (a.CategoryID != 0) {
                                    // The uppercased name and its tokens are cached on the
                                    // autocomplete items and reused for later messages.
                                    if (a.UppercaseName == null)
                                        a.UppercaseName = a.Name.toUpperCase().trim();

                                    if (a.Tokens == null)
                                        a.Tokens = a.UppercaseName.split("\\s+");

                                    // The score sums the lengths of name words with three or more
                                    // characters that equal an entry word, ignoring case. "COFFEE
                                    // SHOP 12" against "Coffee shop" scores 6 + 4 = 10, and "12"
                                    // is ignored.
                                    int score = 0;
                                    for (String s : tokens) {
                                        if (s.length() < 3)
                                            continue;
                                        for (String at : a.Tokens) {
                                            if (s.equalsIgnoreCase(at)) {
                                                score += s.length();
                                            }
                                        }
                                    }
                                    // Only a strictly higher score wins, so among ties the first
                                    // entry keeps its category; if no entry scores, the category
                                    // stays 0.
                                    if (score > bestScore) {
                                        cat = a.CategoryID;
                                        bestScore = score;
                                    }
                                }
                            }
                        }
                        t.CategoryID = cat;
                    }
                    Log.d("sms", "transaction added: " + msg.Body + " " +
                            DataBase.FormatDate(t.Date));
                    // bSMS is the flag the duplicate check above looks for on later inbox scans.
                    t.bSMS = true;
                    t.setAccessRestrictions(false, false, DataBase.GetActiveUserID());
                    DataBase.AddTransaction(t);
                    mTransaction = t;
                    mTransactionsCount++;
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, whatever its outcome.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Saved even when nothing was imported, so the next inbox scan starts after the newest
            // message seen.
            DataBase.Preferences.edit().putLong("SMSLastDate", mLastSMSDate).apply();
            // Shows the number of transactions added, only for runs created with showMessage set.
            if (mShowMessage && mContext.get() != null)
                Toast.makeText(mContext.get(), mContext.get().getResources().getString(R.string.loc_19026) + " " + mTransactionsCount, Toast.LENGTH_SHORT).show();
            if (mPostNotification && mContext.get() != null && mTransaction != null) {
                // Formats in GMT to match the GMT-based wall-clock value stored in the transaction
                // date.
                DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
                DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
                String s = dateFormat.format(mTransaction.Date) + " " + timeFormat.format(mTransaction.Date);
                // Shows the withdraw amount when a withdraw account is set, otherwise the target
                // amount, each in its account's currency.
                String c = mTransaction.WithdrawAccountID != 0 ?
                        DataBase.FormatCurrency(mTransaction.WithdrawAmount, DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true) :
                        DataBase.FormatCurrency(mTransaction.TargetAmount, DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true);
                Toast.makeText(mContext.get(), mContext.get().getResources().getString(R.string.loc_2074) + "\n" + s + " " + mTransaction.Name + " " + c, Toast.LENGTH_LONG).show();
            }
            // Any import triggers a sync upload. Screens are told to refresh either now, through a
            // local broadcast, or later, through the SendUpdateBroadcast flag when the app is in
            // the background or the context is gone.
            if (mTransactionsCount > 0) {
                SydezaFinanceApplication.UploadAutoSyncData();
                if (SydezaFinanceApplication.AppInBackground || mContext.get() == null)
                    SydezaFinanceApplication.SendUpdateBroadcast = true;
                else
                    LocalBroadcastManager.getInstance(mContext.get()).
                            sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
            }
        }
    }

    /**
     * Holds one message as date in milliseconds, sender and body, built either from a broadcast or
     * from an inbox row.
     */
    private static class MySmsMessage
    {
        Long Date;
        String Phone;
        String Body;

        MySmsMessage()
        {
            // A broadcast message takes the time this object is built as its date.
            Date = new Date().getTime();
            Phone = "";
            Body = "";
        }

        MySmsMessage(Long date, String phone, String body)
        {
            Date = date;
            Phone = phone;
            Body = body;
        }
    }

    /**
     * Handles only SMS_RECEIVED broadcasts, and only when the database is open and writable and
     * SMS import is switched on in preferences.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) || !DataBase.IsOpened() || DataBase.IsReadOnly())
            return;

        if (!DataBase.Preferences.getBoolean("SMSImportEnabled", false))
            return;

        // getMessagesFromIntent returns the parts of one incoming message; the task joins them and
        // runs without a toast.
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        Log.d("sms", "onReceive: #" + msgs.length);
        new ParseSMSTask(context, msgs, false).execute();
    }

    /**
     * Drops the cached lists, so the next task reloads providers and templates from preferences.
     */
    public static void ClearProviders() {
        mProviders = null;
        mTemplates = null;
    }

    /**
     * Rebuilds both lists from the ID sets stored in preferences, constructing each SMSProvider
     * and SMSTemplate from its ID.
     */
    static void FillProviders() {
        mProviders = new ArrayList<>();
        mTemplates = new ArrayList<>();
        ArrayList<String> providers = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
        for (String id : providers) {
            final SMSProvider provider = new SMSProvider(id);
            if (provider.Enabled) {
                mProviders.add(provider);
            }
        }

        ArrayList<String> templates = new ArrayList<>(SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>()));
        for (String id : templates) {
            final SMSTemplate template = new SMSTemplate(id);
            mTemplates.add(template);
        }

        // Higher IDs are tried first; since a later template wins only with a strictly higher
        // weight, the higher-ID template keeps a tie.
        final Comparator<SMSTemplate> c = new Comparator<SMSTemplate>() {
            @Override
            public int compare(SMSTemplate lhs, SMSTemplate rhs) {
                return Long.compare(rhs.ID, lhs.ID);
            }
        };
        Collections.sort(mTemplates, c);
    }

    /**
     * Returns true only when both READ_SMS and RECEIVE_SMS are granted.
     */
    static public boolean isSmsPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Registers a single receiver on the application context, and only when none exists yet and
     * the permissions are granted; otherwise a later call can try again.
     */
    public static void RegisterReceiver() {
        if (SmsReceiver == null && isSmsPermissionGranted(SydezaFinanceApplication.Context)) {
            SmsReceiver = new SmsBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            SydezaFinanceApplication.Context.registerReceiver(SmsReceiver, intentFilter);
            // The first registration with an open database sets SMSLastDate to now, so a later
            // inbox scan does not import older messages.
            if (DataBase.IsOpened() && !DataBase.Preferences.contains("SMSLastDate")) {
                DataBase.Preferences.edit().putLong("SMSLastDate", new Date().getTime()).apply();
            }
        }
    }
}
