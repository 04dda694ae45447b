/*
 * Keeps one open finance document in memory (Doc) and exposes it through static methods, each
 * taking the class lock. These methods map entries of each kind (transaction, account, category,
 * template, loan, budget, user and more) onto entity objects and report outcomes as the ERR_
 * codes. Open reads the document from a content URI, merges any copy and change parts found in a
 * cache folder named after the URI, then starts a 60-second autosave loop and a 10-second
 * monitoring thread; Close resets all of that static state. Saving first merges what is on disk
 * into Doc, then overwrites the file and records its size and modified time. The monitoring thread
 * compares against those values to spot outside changes, copies the file to a temporary file and
 * merges it back. A reporting interval (IntervalFrom, IntervalTo and its step) is kept alongside,
 * together with helpers that format amounts, dates and intervals.
 */
package com.sydeza.finance.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.util.AtomicFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.R;
import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.StoreManager;
import com.sydeza.finance.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DataBase {

    /**
     * Fixed IDs of the category-tree roots, 1 through 11; isCategoryIDReadOnly treats every ID in
     * this range as a root that cannot change, and GetAutoCompleteData tags accounts with
     * ACCOUNT_ROOT.
     */
    public static final long ACCOUNT_ROOT = 1;
    public static final long INCOME_ROOT = 2;
    public static final long EXPENSE_ROOT = 3;
    public static final long CATEGORY_ROOT = 4;
    public static final long TAG_ROOT = 5;
    public static final long FAMILY_ROOT = 6;
    public static final long PAYEE_ROOT = 7;
    public static final long LOAN_CATEGORY_ROOT = 8;
    public static final long BUDGET_CATEGORY_ROOT = 9;
    public static final long EVENT_CATEGORY_ROOT = 10;
    public static final long PROJECT_ROOT = 11;

    /**
     * Result codes: negatives are failures, ERR_OK is success and the positive codes report other
     * outcomes; DecodeError turns each into a message for the user.
     */
    public static final int ERR_INVALID = -1;
    public static final int ERR_NOFILE = -2;
    public static final int ERR_CANT_UPDATE = -3;
    public static final int ERR_CANT_BACKUP = -4;
    public static final int ERR_LOW_VERSION = -5;
    public static final int ERR_HI_VERSION = -6;
    public static final int ERR_OK = 0;
    public static final int ERR_NEED_UPDATE = 1;
    public static final int ERR_UPDATED = 2;
    public static final int ERR_BAD_BASE = 3;
    public static final int ERR_INVALID_PASSWORD = 4;
    public static final int ERR_TRANSACTIONS_LIMIT = 5;

    /**
     * Kinds of undoable step, passed to InitUndo and returned by UndoStatus and RedoStatus;
     * DecodeUndoStatus gives the text for each, and an empty one for UNDO_NONE.
     */
    public static final int UNDO_NONE = 0;
    public static final int UNDO_IMPORT = 1;
    public static final int UNDO_ADD = 2;
    public static final int UNDO_EDIT = 3;
    public static final int UNDO_DELETE = 4;
    public static final int UNDO_RECONCILIATION = 5;

    public static final int LS_CustomField1 = 0;
    public static final int LS_CustomField2 = 1;
    public static final int LS_CustomField3 = 2;
    public static final int LS_SyncToken = 3;
    public static final int LS_AdminPassHint = 4;


    /**
     * Location of the opened document, set by Open and cleared by Close or a failed open; the
     * autosave loop and the monitoring thread stop once this is null or no longer a content URI.
     */
    public static Uri FileUri;
    public static String FileName;
    /**
     * Per-document folder under the app cache, named by the URI's hash code; it holds a copy of
     * the file, the change parts, the upload folder and the temporary copy made when an outside
     * change is seen.
     */
    public static String CacheFolder;
    private static DateFormat mDateFormat;
    private static DateFormat mDateFormatLong;
    public static UpdateDataBaseTask mUpdateDataBaseTask;
    /**
     * Size and last-modified time of the document as last saved or last seen; the monitoring
     * thread merges the file again only when the provider reports values other than these.
     */
    private static int FileSize;
    private static int FileLastModified;
    /**
     * Opened in Open under the document's ID, so each database gets its own preferences.
     */
    public static SharedPreferences Preferences;
    public static Date LastDate;
    public static long LastAccount;
    /**
     * Counts shown to the user, filled by UpdateDataBaseTask in the background and zeroed by
     * Close.
     */
    public static long TransactionsWaitingApprovalCount = 0L;
    public static long LoansWaitingApprovalCount = 0L;
    public static long BudgetsWaitingApprovalCount = 0L;

    /**
     * The single in-memory document behind every call; Init, LoadFromStream, New and CloseFile
     * replace it, and the methods that read or write it take the class lock first.
     */
    private static Document Doc = new Document(0, new JSONObject());
    /**
     * Current reporting interval: IntervalField and IntervalCount hold the Calendar field and step
     * that setInterval chose, and IntervalField 0 marks a custom range set by IntervalSet. From
     * and To are both day starts and both are inside the range.
     */
    private static int IntervalField, IntervalCount;
    private static Date IntervalFrom, IntervalTo;

    /**
     * Starts an empty, unopened document and sets the interval to the month holding today, so
     * IntervalBegin and IntervalEnd have values before anything is opened.
     */
    public static synchronized void Init() {
        Doc = new Document(0, new JSONObject());
        IntervalSetMonth();
    }

    public static native void Delete();

    /**
     * The kind of step that undo would reverse, as an UNDO_ value; RedoStatus asks the same
     * question of the redo side.
     */
    public static synchronized int UndoStatus() {
        return Doc.undoStatus(false);
    }

    public static synchronized int RedoStatus() {
        return Doc.undoStatus(true);
    }

    /**
     * Writes every entry of the open document; ERR_NOFILE when nothing is open, ERR_CANT_BACKUP
     * when the stream fails.
     */
    public static synchronized int SaveToStream(OutputStream stream) {
        if (!Doc.opened)
            return ERR_NOFILE;
        try {
            Doc.write(stream, Doc.entries);
            return ERR_OK;
        } catch (IOException e) {
            return ERR_CANT_BACKUP;
        }
    }

    /**
     * Merges another serialized document into the open one; an unreadable stream gives ERR_INVALID
     * and leaves Doc unchanged, otherwise the code comes from Document.merge.
     */
    public static synchronized int SynchronizeFromStream(InputStream stream) {
        Document other = Document.read(stream);
        return other == null ? ERR_INVALID : Doc.merge(other);
    }

    /**
     * ERR_NOFILE only when the file cannot be opened or closed; read and merge problems come back
     * from SynchronizeFromStream.
     */
    public static synchronized int SynchronizeFromFile(String filename) {
        try (InputStream stream = new FileInputStream(filename)) {
            return SynchronizeFromStream(stream);
        } catch (IOException e) {
            return ERR_NOFILE;
        }
    }

    /**
     * Replaces the open document only when the stream parses; on ERR_INVALID the previous Doc,
     * opened or not, stays in place.
     */
    public static synchronized int LoadFromStream(InputStream stream) {
        Document doc = Document.read(stream);
        if (doc == null)
            return ERR_INVALID;
        Doc = doc;
        Doc.opened = true;
        return ERR_OK;
    }

    public static synchronized int OpenFromFile(String filename) {
        try (InputStream stream = new FileInputStream(filename)) {
            return LoadFromStream(stream);
        } catch (IOException e) {
            return ERR_NOFILE;
        }
    }

    /**
     * Builds a database from a template document's entries and marks it both opened and modified,
     * so it counts as unsaved until written.
     */
    public static synchronized int New(InputStream stream) {
        // A new database gets its own ID, so its copies and parts never mix with another's.
        Document template = Document.read(stream);
        if (template == null)
            return ERR_INVALID;
        Doc = new Document(Document.newDataBaseID(), template.entries);
        Doc.opened = Doc.modified = true;
        return ERR_OK;
    }

    /**
     * Swaps in an empty, unopened document; the file location, cache folder and counts are reset
     * by Close, not here.
     */
    public static synchronized void CloseFile() {
        Doc = new Document(0, new JSONObject());
    }

    public static synchronized boolean IsOpened() {
        return Doc.opened;
    }

    public static synchronized void SetModified(boolean modified) {
        Doc.modified = modified;
    }

    public static synchronized boolean IsModified() {
        return Doc.modified;
    }

    public static synchronized boolean IsReadOnly() {
        return Doc.readOnly;
    }

    /**
     * Stored as a document setting, so the choice travels with the file; false when it was never
     * set.
     */
    public static synchronized boolean IsAutoSyncEnabled() {
        return (Boolean) Doc.setting("AutoSync", false);
    }

    public static synchronized void SetAutoSyncEnabled(boolean enabled) {
        Doc.set("AutoSync", enabled);
    }

    public static synchronized void InitUndo(int kind) {
        Doc.initUndo(kind);
    }

    public static synchronized void DoUndo() {
        Doc.undo();
    }

    public static synchronized void DoRedo() {
        Doc.redo();
    }

    /**
     * The flag lives on the Doc object and goes with it when Doc is replaced; while set, Undo,
     * Redo, autosave and the sync start in this class do nothing.
     */
    public static synchronized void SetReadOnly() {
        Doc.readOnly = true;
    }

    public static native void SetFirstWeekDay(char dow);

    public static native int GetFirstWeekDay();

    public static synchronized String GetString(long uuid) {
        // uuid packs an entry and a field: uuid / 8 is the entry ID and uuid % 8 picks the field
        // name from Document.STRINGS. For 83 that is field 3 of entry 10; anything below 8, or an
        // entry that is missing, gives an empty string.
        JSONObject entry = uuid < 8 ? null : Doc.entry(String.valueOf(uuid / 8));
        return entry == null ? "" : entry.optString(Document.STRINGS.get((int) (uuid % 8)), "");
    }

    public static native String GetLocalString(int uuid);

    public static native void SetLocalString(int uuid, String value);

    public static synchronized void SetPassword(String newPassword, String hint) {
        // Sets the password and hint of the active user, which need not be the admin, and stores
        // the record through an edit.
        User user = GetUser(Doc.activeUser);
        user.Password = newPassword;
        user.PasswordHint = hint;
        Doc.edit("user", user);
    }

    public static boolean ActivateLicense(String name, String email, String key, long productID) {
        // No licence key is issued for this engine, so every key is refused.
        return false;
    }

    /**
     * Switches the active user only to an ID that has a user entry; otherwise the active user is
     * left as it was.
     */
    public static synchronized boolean ActivateUser(long userID) {
        if (Doc.entry(userID, "user") == null)
            return false;
        Doc.activeUser = userID;
        return true;
    }

    public static boolean Activate(String activationCode) {
        return false;
    }

    public static native String GetSecretKey();

    public static native long GenerateID();

    /**
     * The ID of the loaded database; the empty document that Init and CloseFile create is built
     * with 0.
     */
    public static synchronized long GetID() {
        return Doc.id;
    }

    public static Date CurrentTime() {
        // The time of day: Document.now() reduced modulo one day, returned as a Date that far past
        // the epoch.
        return new Date(Document.now() % Document.DAY);
    }

    public static Date CurrentDate() {
        // Today's start: now minus its remainder within the day, so the result is a whole multiple
        // of Document.DAY.
        long now = Document.now();
        return new Date(now - now % Document.DAY);
    }

    public static int GetWeekNumber(Date date) {
        // Week number from Document.calendar, so that calendar's rules on the first weekday and
        // the first week of the year apply.
        return Document.calendar(date).get(Calendar.WEEK_OF_YEAR);
    }

    public static Date IntervalBegin() {
        // Returns a copy, so callers cannot move the stored interval by changing the Date they
        // get.
        return new Date(IntervalFrom.getTime());
    }

    public static Date IntervalEnd() {
        return new Date(IntervalTo.getTime());
    }

    public static synchronized Date FirstEntryDate() {
        // Starts at today's day number, so an empty document, or one with only future
        // transactions, gives today.
        long first = Document.day(CurrentDate());
        // floorDiv turns each stored millisecond date into a day number, rounding down for dates
        // before the epoch as well.
        for (JSONObject transaction : Doc.list("transaction"))
            first = Math.min(first, Math.floorDiv(transaction.optLong("Date"), Document.DAY));
        // Back from a day number to the Date of that day's start.
        return new Date(first * Document.DAY);
    }

    public static long TimeStamp() {
        return Document.stamp();
    }

    public static void IntervalSetDay() {
        setInterval(Calendar.DATE, 1);
    }

    public static void IntervalSetWeek() {
        setInterval(Calendar.WEEK_OF_YEAR, 1);
    }

    public static void IntervalSetMonth() {
        setInterval(Calendar.MONTH, 1);
    }

    public static void IntervalSetQuarter() {
        setInterval(Calendar.MONTH, 3);
    }

    public static void IntervalSetYear() {
        setInterval(Calendar.YEAR, 1);
    }

    public static void IntervalSet(Date from, Date to) {
        // Field 0 marks a custom range, which shiftInterval moves by its own length in days; both
        // ends are cut to the start of their day.
        IntervalField = 0;
        IntervalFrom = new Date(Document.day(from) * Document.DAY);
        IntervalTo = new Date(Document.day(to) * Document.DAY);
    }

    public static void IntervalNext() {
        shiftInterval(1);
    }

    public static void IntervalPrevious() {
        shiftInterval(-1);
    }

    /** The day, week (from Monday), month, quarter or year that holds today. */
    private static void setInterval(int field, int count) {
        Calendar c = Document.calendar(CurrentDate());
        // Setting DAY_OF_WEEK keeps the calendar week and moves to its Monday.
        if (field == Calendar.WEEK_OF_YEAR)
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Months start on the 1st and step back to the first month of their block of count months:
        // with count 3 and today in May (month 4), 4 % 3 = 1 moves back to April, the start of the
        // second quarter; with count 1 the step is 0.
        if (field == Calendar.MONTH) {
            c.set(Calendar.DATE, 1);
            c.add(Calendar.MONTH, -(c.get(Calendar.MONTH) % count));
        }
        if (field == Calendar.YEAR)
            c.set(Calendar.DAY_OF_YEAR, 1);
        // From already holds the start; shiftInterval(0) leaves it there and only works out To.
        IntervalField = field;
        IntervalCount = count;
        IntervalFrom = c.getTime();
        shiftInterval(0);
    }

    /** Moves the interval by its own length; a custom one by its number of days. */
    private static void shiftInterval(int direction) {
        // Custom range: a span of days with both ends counted, e.g. from day 10 to day 16 is 7
        // days, so next gives 17 to 23 and previous gives 3 to 9.
        if (IntervalField == 0) {
            long days = Document.day(IntervalTo) - Document.day(IntervalFrom) + 1;
            IntervalFrom = new Date(IntervalFrom.getTime() + direction * days * Document.DAY);
            IntervalTo = new Date(IntervalTo.getTime() + direction * days * Document.DAY);
            return;
        }
        // Calendar ranges step by field and count from the start, then To is one day before the
        // start of the following range; a quarter from April 1 ends June 30, and this holds for
        // months of any length.
        Calendar c = Document.calendar(IntervalFrom);
        c.add(IntervalField, direction * IntervalCount);
        IntervalFrom = c.getTime();
        c.add(IntervalField, IntervalCount);
        c.add(Calendar.DATE, -1);
        IntervalTo = c.getTime();
    }

    public static synchronized long GetWaitingApprovalCount() {
        // Uncleared transactions up to today, and the templates with an occurrence due.
        long today = Document.day(CurrentDate()), count = 0;
        for (Transaction transaction : Doc.entities("transaction", Transaction.class))
            count += transaction.Cleared == Transaction.CS_NON_CLEARED && Document.day(transaction.Date) <= today ? 1 : 0;
        // Document.next(schedule, 0) gives the day number of the next occurrence, negative when
        // there is none, so a finished schedule is never counted.
        for (ScheduleTransaction template : Doc.templates())
            count += template.mSchedule.ScheduleType != Schedule.ST_NONE && Document.next(template.mSchedule, 0) >= 0
                    && Document.next(template.mSchedule, 0) <= today ? 1 : 0;
        return count;
    }

    public static native void clearDemo();

    public static native Split[] GetSplits();

    public static synchronized Split GetSplit(long id) {
        // Starts from the stored split, then adds to Amount each of its transactions' amounts,
        // signed as seen from the split's account.
        Split split = Doc.get("split", id, new Split());
        for (Transaction transaction : GetSplitTransactions(split.ID()))
            split.Amount += Document.signed(transaction, split.AccountID);
        return split;
    }

    public static synchronized long AddSplit(Split Split) {
        return Doc.add("split", Split);
    }

    public static synchronized long EditSplit(Split Split) {
        return Doc.edit("split", Split);
    }

    public static synchronized boolean DeleteSplit(long id) {
        // With its transactions. 1, the mark of a split not yet stored, is no split.
        if (!Doc.delete("split", id))
            return false;
        for (JSONObject transaction : Doc.referring("transaction", "SplitID", id))
            Doc.remove(transaction.optString("ID"));
        return true;
    }

    public static synchronized Transaction[] GetSplitTransactions(long id) {
        // Entries of kind transaction whose SplitID field equals id, turned into Transaction
        // objects.
        return Doc.entities(Doc.referring("transaction", "SplitID", id), Transaction.class).toArray(new Transaction[0]);
    }

    public static synchronized boolean isSplitReadOnly(Split Split) {
        return Doc.readOnly(Split);
    }

    public static synchronized boolean isSplitIDReadOnly(long ID) {
        return Doc.readOnly(GetSplit(ID));
    }

    public static int ImportAutoSyncData(String filename) {
        // A part has the document's form, so applying it is a merge, and a second time changes nothing.
        return SynchronizeFromFile(filename);
    }

    /**
     * Writes the pending changes that Doc.exportChanges produces; HasAutoSyncData tells whether
     * there are any, and a stream failure gives ERR_NOFILE.
     */
    public static synchronized int ExportAutoSyncData(OutputStream stream) {
        try {
            Doc.exportChanges(stream);
            return ERR_OK;
        } catch (IOException e) {
            return ERR_NOFILE;
        }
    }

    public static synchronized boolean HasAutoSyncData() {
        return Doc.hasChanges();
    }

    /**
     * The filter array keeps the order category, family, payee, project, with 0 meaning any; the
     * one-slot array is the balance accumulator that Doc.rows fills.
     */
    public static synchronized Transaction[] GetTransactions(long currencyID, Date from, Date to, long[] accountIDs, long categoryID, long familyID, long payeeID, long projectID, boolean planned) {
        // Newest first, with the accounts' running balance; planned adds the template occurrences.
        List<Transaction> rows = Doc.rows(currencyID, Document.day(from), Document.day(to), accountIDs,
                new long[]{categoryID, familyID, payeeID, projectID}, planned, new double[1]);
        // GetDaysBalance walks the rows from Doc.rows in day order, so reversing them here puts
        // the newest on top.
        Collections.reverse(rows);
        return rows.toArray(new Transaction[0]);
    }

    public static synchronized Transaction GetTransaction(long ID) {
        // Defaults handed to Doc.get: a quantity of 1 and cleared; GetTransaction(0) is the blank
        // transaction that ParseJSONFile and GetScheduleTransaction start from.
        Transaction transaction = new Transaction();
        transaction.Quantity = 1;
        transaction.Cleared = Transaction.CS_CLEARED;
        return Doc.get("transaction", ID, transaction);
    }

    public static synchronized boolean isTransactionReadOnly(Transaction trans) {
        return Doc.readOnly(trans);
    }

    public static synchronized boolean isTransactionIDReadOnly(long ID) {
        return Doc.readOnly(GetTransaction(ID));
    }

    public static synchronized void SetEntryOrder(long ID, int pos) {
        // Looks the ID up with no kind check, so the order can be set on an entry of any kind; an
        // unknown ID does nothing.
        JSONObject entry = Doc.entry(String.valueOf(ID));
        if (entry != null)
            Doc.change(entry, "Order", pos);
    }

    public static synchronized long AddTransaction(Transaction trans) {
        return Doc.add("transaction", trans);
    }

    public static synchronized long EditTransaction(Transaction trans) {
        return Doc.edit("transaction", trans);
    }

    public static synchronized boolean DeleteTransaction(long ID) {
        return Doc.delete("transaction", ID);
    }

    /**
     * Counts every stored transaction, whatever its date or account.
     */
    public static synchronized long transactionsCount() {
        return Doc.list("transaction").size();
    }

    public static synchronized boolean transactionsDelete(long ID) {
        return DeleteTransaction(ID);
    }

    public static synchronized DayBalance[] GetDaysBalance(long[] accountIDs, long currencyID, Date from, Date to, boolean forecast, boolean includeSplit, boolean withTags) {
        // One a day from the first to the last: the balance at its end, in the currency, with
        // that day's income and expense; forecast adds the template occurrences after today.
        long first = Document.day(from), today = Document.day(CurrentDate());
        double[] balance = new double[1];
        List<Transaction> rows = Doc.rows(currencyID, first, Document.day(to), accountIDs, new long[4], forecast, balance);
        // One slot per day, both ends counted; when to is before from the length is clamped to 0
        // and an empty array comes back.
        DayBalance[] days = new DayBalance[(int) Math.max(0, Document.day(to) - first + 1)];
        // r walks the rows once and never goes back, so this relies on Doc.rows giving them in
        // ascending day order; each day takes all rows whose day is first + i.
        for (int i = 0, r = 0; i < days.length; i++) {
            DayBalance day = days[i] = new DayBalance();
            for (; r < rows.size() && Document.day(rows.get(r).Date) == first + i; r++) {
                Transaction t = rows.get(r);
                // Planned occurrences on or before today are skipped, so only their future part
                // adds to the forecast.
                if (t.IsGhost && first + i <= today)
                    continue;
                day.BalanceChange = true;
                // Positive amounts count as income and negative ones as expense, e.g. +100 and -30
                // on one day give Income 100, Expense 30 and CashFlow 70.
                day.Income += Math.max(t.Amount, 0);
                day.Expense -= Math.min(t.Amount, 0);
                // Each row carries the running balance after it, so the day ends with its last
                // row's Balance; a day without rows keeps the balance carried over, starting from
                // the value Doc.rows left in balance[0].
                balance[0] = t.Balance;
            }
            day.Balance = balance[0];
            day.CashFlow = day.Income - day.Expense;
        }
        return days;
    }

    public static synchronized void DropLastUndo() {
        Doc.dropLastUndo();
    }

    public static synchronized boolean isAccountReadOnly(Account acc) {
        return Doc.readOnly(acc);
    }

    public static synchronized boolean isAccountIDReadOnly(long ID) {
        return Doc.readOnly(GetAccount(ID));
    }

    public static synchronized long GetDefaultCurrencyID() {
        return Doc.defaultCurrency();
    }

    public static synchronized long GetDefaultAccountID() {
        // Falls back to the first account when none is set or the one set is gone.
        long id = ((Number) Doc.setting("DefaultAccountID", 0L)).longValue();
        if (Doc.entry(id, "account") != null)
            return id;
        // Hidden accounts are left out, so the fallback is the first visible one; 0 when there is
        // none.
        Account[] accounts = GetAccounts(false, false);
        return accounts.length > 0 ? accounts[0].ID() : 0;
    }

    public static synchronized void SetDefaultAccountID(long ID) {
        Doc.set("DefaultAccountID", ID);
    }

    public static synchronized void SetDefaultCurrencyID(long ID) {
        if (Doc.entry(ID, "currency") != null)
            Doc.set("DefaultCurrencyID", ID);
    }

    public static synchronized Account[] GetAccounts(boolean includeHidden, boolean unused) {
        // Balance: the current balance, with the transactions up to the end of today.
        List<Account> accounts = Doc.entities("account", Account.class);
        // Balances for all accounts are worked out in one pass, up to today's day number, before
        // hidden ones are dropped.
        Map<Long, Double> balances = Doc.balances(accounts, Document.day(CurrentDate()));
        List<Account> list = new ArrayList<>();
        for (Account account : accounts) {
            account.Balance = balances.get(account.ID());
            if (includeHidden || account.Visible)
                list.add(account);
        }
        return list.toArray(new Account[0]);
    }

    public static synchronized Account GetAccount(long ID) {
        Account account = new Account();
        account.Visible = true;
        // Defaults handed to Doc.get: visible, and in the default currency.
        account.CurrencyID = Doc.defaultCurrency();
        // Never reconciled: before any date.
        account.LastReconciliationDate = new Date(0);
        return Doc.get("account", ID, account);
    }

    public static synchronized String GetAccountName(long ID) {
        return GetAccount(ID).Name;
    }

    public static synchronized long GetAccountCurrency(long ID) {
        return GetAccount(ID).CurrencyID;
    }

    public static synchronized boolean DeleteAccount(long ID) {
        // Its transactions, splits and templates go with it (one undo step brings all back).
        if (!Doc.delete("account", ID))
            return false;
        // Both sides are checked, so a transaction or template that touches this account from
        // either side is removed with it.
        for (String kind : new String[]{"transaction", "template"})
            for (String field : new String[]{"WithdrawAccountID", "TargetAccountID"})
                for (JSONObject entry : Doc.referring(kind, field, ID))
                    Doc.remove(entry.optString("ID"));
        for (JSONObject split : Doc.referring("split", "AccountID", ID))
            Doc.remove(split.optString("ID"));
        return true;
    }

    public static synchronized long AddAccount(Account account) {
        return Doc.add("account", account);
    }

    public static synchronized long EditAccount(Account account) {
        return Doc.edit("account", account);
    }

    public static synchronized boolean isCategoryReadOnly(Category category) {
        return Doc.readOnly(category);
    }

    /**
     * Any ID past the roots is judged by Doc.readOnly on the category as GetCategory loads it.
     */
    public static synchronized boolean isCategoryIDReadOnly(long ID) {
        // The roots stay; no category (0) is a free choice.
        return (ID > 0 && ID <= PROJECT_ROOT) || Doc.readOnly(GetCategory(ID));
    }

    public static native boolean HasParentCategory(long ID, long parentID);

    public static native boolean HasChildren(long ID);

    public static native Category[] GetCategories(long parentID);

    public static native Category[] categoriesGetAll(long parentID);

    public static synchronized Category GetCategory(long ID) {
        Category category = Doc.get("category", ID, new Category());
        // Has children when any category names it as RootID; the blank category for ID 0 never
        // does.
        category.hasChildren = category.ID() != 0 && !Doc.referring("category", "RootID", ID).isEmpty();
        return category;
    }

    public static synchronized boolean DeleteCategory(long ID) {
        // Its sub-categories go with it; entries that use it are left without that category.
        for (JSONObject child : Doc.referring("category", "RootID", ID))
            DeleteCategory(child.optLong("ID"));
        // Children are deleted first, depth first through the recursion, and the category itself
        // last; the result reflects only this last delete.
        return Doc.delete("category", ID);
    }

    public static native Category[] GetAllCategories(long typeID);

    public static synchronized String GetCategoryName(long ID) {
        return GetCategory(ID).Name;
    }

    public static synchronized long AddCategory(Category category) {
        return Doc.add("category", category);
    }

    /**
     * Returns 0 when the move is refused, otherwise whatever Doc.edit returns.
     */
    public static synchronized long EditCategory(Category category) {
        // A category cannot move under itself or under one of its own sub-categories.
        if (category.RootID == category.ID() || Doc.topParent(category.RootID, category.ID()) != 0)
            return 0;
        return Doc.edit("category", category);
    }

    public static synchronized long GetTopParent(long ID, long rootID) {
        return Doc.topParent(ID, rootID);
    }

    public static native long[] categoriesGetParents(long ID);

    public static native Category categoriesGetRoot(long ID);

    public static synchronized Node categoriesGetGrouped(long rootID, long currencyID, long[] unused) {
        // Amounts and budgets only with a currency (0: names only).
        return Doc.grouped(rootID, currencyID);
    }

    public static native boolean isCategoryIDExists(long ID);

    public static synchronized ScheduleTransaction[] GetTemplates(boolean withWithdraw, boolean withTarget) {
        // Those with a withdraw account, a target account (both, transfers); all for neither.
        List<ScheduleTransaction> templates = new ArrayList<>();
        for (ScheduleTransaction template : Doc.templates())
            if ((!withWithdraw || template.mTransaction.WithdrawAccountID != 0) && (!withTarget || template.mTransaction.TargetAccountID != 0))
                templates.add(template);
        return templates.toArray(new ScheduleTransaction[0]);
    }

    public static synchronized ScheduleTransaction GetScheduleTransaction(long ID) {
        // Document.template turns the stored entry into a template; when none is found its
        // transaction has ID 0 and is replaced by the blank GetTransaction(0), so callers get a
        // transaction with defaults.
        ScheduleTransaction template = Document.template(Doc.entry(ID, "template"));
        if (template.mTransaction.ID() == 0)
            template.mTransaction = GetTransaction(0);
        return template;
    }

    public static synchronized long ApplyScheduleTransaction(long ID) {
        // The next occurrence becomes a transaction and the schedule moves on to the one after;
        // a template with no schedule gives a transaction of today.
        ScheduleTransaction template = GetScheduleTransaction(ID);
        Schedule schedule = template.mSchedule;
        // Day numbers, not Dates: today for an unscheduled template, otherwise the next
        // occurrence, which is negative when the schedule has run out.
        long day = schedule.ScheduleType == Schedule.ST_NONE ? Document.day(CurrentDate()) : Document.next(schedule, 0);
        // A missing template or a finished schedule adds nothing and returns 0.
        if (template.mTransaction.ID() == 0 || day < 0)
            return 0;
        Transaction transaction = template.mTransaction;
        // The template's own transaction object gets the occurrence date and is stored as a new
        // transaction.
        transaction.Date = new Date(day * Document.DAY);
        long id = Doc.add("transaction", transaction);
        if (schedule.ScheduleType != Schedule.ST_NONE) {
            // Searching from the day after the one just used moves the schedule on, e.g. applying
            // day 100 with the next occurrence on day 130 sets BeginDate to day 130; when nothing
            // follows, BeginDate becomes the day after.
            long next = Document.next(schedule, day + 1);
            schedule.BeginDate = new Date((next < 0 ? day + 1 : next) * Document.DAY);
            // The template is read again rather than reusing template.mTransaction, which was just
            // dated and passed to Doc.add; only the schedule changes.
            EditTemplate(GetScheduleTransaction(ID).mTransaction, schedule);
        }
        return id;
    }

    public static synchronized boolean isTemplateIDReadOnly(long ID) {
        return Doc.readOnly(GetScheduleTransaction(ID).mTransaction);
    }

    public static synchronized long AddTemplate(Transaction transaction, Schedule schedule) {
        // Templates get a fresh ID from Document.newID and are written with put under that key,
        // not through Doc.add.
        transaction.setID(Document.newID());
        Doc.put(String.valueOf(transaction.ID()), Document.template(transaction, schedule));
        return transaction.ID();
    }

    public static synchronized long EditTemplate(Transaction transaction, Schedule schedule) {
        // Only an existing template is rewritten; otherwise 0 comes back and nothing is stored.
        if (Doc.entry(transaction.ID(), "template") == null)
            return 0;
        Doc.put(String.valueOf(transaction.ID()), Document.template(transaction, schedule));
        return transaction.ID();
    }

    public static synchronized boolean DeleteTemplate(long ID) {
        return Doc.delete("template", ID);
    }

    public static synchronized Currency[] GetCurrencies(boolean includeDisabled) {
        List<Currency> currencies = new ArrayList<>();
        for (Currency currency : Doc.entities("currency", Currency.class)) {
            // The Default flag is worked out on each read, not stored.
            currency.Default = currency.ID() == Doc.defaultCurrency();
            if (includeDisabled || currency.Enabled)
                currencies.add(currency);
        }
        // Sorted by name without regard to case.
        Collections.sort(currencies, (a, b) -> a.Name.compareToIgnoreCase(b.Name));
        return currencies.toArray(new Currency[0]);
    }

    public static synchronized double GetExRate(long FromID, long ToID) {
        return Doc.rate(FromID, ToID);
    }

    public static synchronized double GetExRateA(long FromID, long ToID) {
        // Between the currencies of two accounts.
        return Doc.rate(GetAccountCurrency(FromID), GetAccountCurrency(ToID));
    }

    public static synchronized void SetExRate(long FromID, long ToID, double Value, boolean isAuto) {
        // A rate from a currency to itself, or a zero or negative value, is ignored.
        if (FromID != ToID && Value > 0)
            Doc.setRate(FromID, ToID, Value, isAuto);
    }

    public static synchronized Currency GetCurrency(long ID) {
        Currency currency = new Currency();
        currency.Decimals = 2;
        currency.Enabled = currency.UpdateExRates = true;
        currency = Doc.get("currency", ID, currency);
        // Only a stored currency can be the default; the blank one for ID 0 gets false even when
        // the default ID is 0.
        currency.Default = currency.ID() != 0 && currency.ID() == Doc.defaultCurrency();
        return currency;
    }

    public static synchronized long AddCurrency(Currency currency) {
        return Doc.add("currency", currency);
    }

    public static synchronized long EditCurrency(Currency currency) {
        return Doc.edit("currency", currency);
    }

    public static synchronized boolean DeleteCurrency(long ID) {
        // The default currency stays, since every amount can be shown in it.
        return ID != Doc.defaultCurrency() && Doc.delete("currency", ID);
    }

    public static long ImportQuotes(String URL) {
        // The quotes {"base": code, "rates": {code: units of it for one base}} give each currency
        // that takes updates its rate against the default currency.
        JSONObject rates;
        String base;
        try {
            // The download and parse happen before the class lock is taken, so other DataBase
            // calls are not held up by the network; each timeout is 30 seconds, and any failure
            // returns -1.
            URLConnection connection = new URL(URL).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                JSONObject quotes = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
                rates = quotes.getJSONObject("rates");
                base = quotes.getString("base");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        synchronized (DataBase.class) {
            Currency main = GetCurrency(GetDefaultCurrencyID());
            // Both rates are units per one base unit, so mainRate / rate is units of the default
            // currency per unit of the other: with EUR as base, the default USD at 1.1 and GBP at
            // 0.85, GBP gets 1.1 / 0.85 ≈ 1.294.
            double mainRate = main.Code.equals(base) ? 1 : rates.optDouble(main.Code);
            long count = 0;
            for (Currency currency : GetCurrencies(false)) {
                double rate = currency.Code.equals(base) ? 1 : rates.optDouble(currency.Code);
                // optDouble gives NaN for a code missing from the quotes, and NaN > 0 is false, so
                // such currencies are skipped, and all of them are when the default's code is
                // missing; the default currency itself is never updated, and the count is the
                // number of rates set.
                if (currency.ID() != main.ID() && currency.UpdateExRates && rate > 0 && mainRate > 0) {
                    SetExRate(currency.ID(), main.ID(), mainRate / rate, true);
                    count++;
                }
            }
            return count;
        }
    }

    public static synchronized AutoCompleteItem[] GetAutoCompleteData() {
        // Accounts (CategoryID 1, the account root) and the categories of every tree (CategoryID their root).
        List<AutoCompleteItem> items = new ArrayList<>();
        for (Account account : Doc.entities("account", Account.class))
            items.add(autoComplete(account.ID(), account.Name, ACCOUNT_ROOT, account.ImageIndex));
        for (Category category : Doc.entities("category", Category.class)) {
            long root = Doc.parent(Doc.topParent(category.ID(), 0));
            items.add(autoComplete(category.ID(), category.Name, root, category.ImageIndex));
        }
        return items.toArray(new AutoCompleteItem[0]);
    }

    /**
     * Builds one item; EntryType and isSchedule are left for the caller to set.
     */
    private static AutoCompleteItem autoComplete(long entryID, String name, long categoryID, int imageIndex) {
        AutoCompleteItem item = new AutoCompleteItem();
        item.EntryID = entryID;
        item.Name = name;
        item.CategoryID = categoryID;
        item.ImageIndex = imageIndex;
        return item;
    }

    public static synchronized AutoCompleteItem[] GetDescriptionAutoCompleteData() {
        // One item a description: a template's, else the newest transaction's.
        Map<String, AutoCompleteItem> items = new LinkedHashMap<>();
        // Sorted newest first, so among transactions with the same description the newest one is
        // kept.
        List<Transaction> transactions = Doc.entities("transaction", Transaction.class);
        Collections.sort(transactions, (a, b) -> b.Date.compareTo(a.Date));
        // Templates go first and win over transactions with the same description; the
        // LinkedHashMap keeps that order in the result.
        for (String kind : new String[]{"template", "transaction"})
            for (Transaction t : kind.equals("template") ? Doc.entities(kind, Transaction.class) : transactions) {
                if (t.Name.trim().isEmpty() || items.containsKey(t.Name.trim().toUpperCase()))
                    continue;
                AutoCompleteItem item = autoComplete(t.ID(), t.Name, t.CategoryID, GetCategory(t.CategoryID).ImageIndex);
                item.isSchedule = kind.equals("template");
                // A transfer is its own type; otherwise no withdraw account means income, and any
                // other entry is an expense.
                item.EntryType = t.isTransfer() ? AutoCompleteItem.TRANSFER : t.WithdrawAccountID == 0 ? AutoCompleteItem.INCOME : AutoCompleteItem.EXPENSE;
                // Keys are trimmed and upper-cased, so 'Rent' and ' rent ' make one item.
                items.put(t.Name.trim().toUpperCase(), item);
            }
        return items.values().toArray(new AutoCompleteItem[0]);
    }

    public static native AutoCompleteItem[] GetCategoriesAutoCompleteData(long categoryID, boolean budget);

    public static synchronized Loan[] GetLoans(long accountID, long cparID, long firmID, long loanTypeID, boolean all) {
        // Of one account (0: any); without all, only those with something left to pay.
        List<Loan> loans = new ArrayList<>();
        for (Loan loan : Doc.entities("loan", Loan.class)) {
            // Doc.loan fills in the loan's computed figures, Remainder among them, without its
            // payment list.
            Doc.loan(loan, false);
            // Remainder is compared by size against Utils.MinAmount, so a loan paid down to a
            // rounding amount counts as closed.
            if ((accountID == 0 || loan.AccountID == accountID) && (all || Math.abs(loan.Remainder) > Utils.MinAmount))
                loans.add(loan);
        }
        return loans.toArray(new Loan[0]);
    }

    public static synchronized Loan GetLoan(long ID) {
        Loan loan = Doc.get("loan", ID, new Loan());
        // Figures are computed only for a stored loan; the blank one for an unknown ID comes back
        // as it is.
        return loan.ID() == 0 ? loan : Doc.loan(loan, false);
    }

    public static synchronized Loan GetLoanTransactions(long ID) {
        // Its payments newest first, each with the Remainder left after it.
        return Doc.loan(Doc.get("loan", ID, new Loan()), true);
    }

    public static synchronized boolean isLoanReadOnly(Loan loan) {
        return Doc.readOnly(loan);
    }

    public static synchronized boolean isLoanIDReadOnly(long ID) {
        return Doc.readOnly(GetLoan(ID));
    }

    public static synchronized boolean DeleteLoan(long ID) {
        return Doc.delete("loan", ID);
    }

    public static synchronized long AddLoan(Loan loan) {
        return Doc.add("loan", loan);
    }

    public static synchronized long EditLoan(Loan loan) {
        return Doc.edit("loan", loan);
    }

    public static synchronized long AddBudget(Budget budget) {
        return Doc.add("budget", budget);
    }

    public static synchronized long EditBudget(Budget budget) {
        return Doc.edit("budget", budget);
    }

    public static synchronized boolean DeleteBudget(long ID) {
        return Doc.delete("budget", ID);
    }

    public static synchronized Budget GetBudget(long ID) {
        // new long[4] means no drill-down filter: category, family, payee and project are all 0.
        return Doc.budget(Doc.get("budget", ID, blankBudget()), new long[4]);
    }

    /** A monthly expense budget in the default currency. */
    private static Budget blankBudget() {
        Budget budget = new Budget();
        budget.Interval = Budget.BI_MONTH;
        budget.bExpenses = true;
        budget.CurrencyID = Doc.defaultCurrency();
        return budget;
    }

    public static synchronized boolean isBudgetReadOnly(Budget budget) {
        return Doc.readOnly(budget);
    }

    public static native boolean isBudgetIDReadOnly(long ID);

    public static synchronized Budget[] GetBudgets(int type, long categoryID, long familyID, long payeeID, long projectID, boolean withDisabled, boolean withDeleted) {
        // Of one interval type (-1: all), set on or below the category, family, payee and project given (0: any).
        List<Budget> budgets = new ArrayList<>();
        for (Budget budget : Doc.entities("budget", Budget.class))
            if ((type == -1 || budget.Interval == type) && Doc.under(budget.CategoryID, categoryID) && Doc.under(budget.FamilyID, familyID)
                    && Doc.under(budget.PayeeID, payeeID) && Doc.under(budget.ProjectID, projectID))
                budgets.add(Doc.budget(budget, new long[4]));
        return budgets.toArray(new Budget[0]);
    }

    public static synchronized Budget GetBudgetHistory(long budgetID, boolean unused, int index, boolean forecast, long categoryID, long familyID, long payeeID, long projectID) {
        // Every period with its transactions, narrowed to the category, family, payee and project drilled into.
        return Doc.budget(Doc.get("budget", budgetID, blankBudget()), new long[]{categoryID, familyID, payeeID, projectID});
    }

    public static native void syncSetBackupToCloud(boolean backup);

    public static native boolean syncIsBackupToCloudEnabled();

    public static synchronized void syncSetAccount(String account, String token, String fileName) {
        // Sync account, token and file name are stored as document settings, so they move with the
        // file; the getters return an empty string when one is unset.
        Doc.set("SyncAccount", account);
        Doc.set("SyncToken", token);
        Doc.set("SyncFileName", fileName);
    }

    public static synchronized String syncGetAccount() {
        return (String) Doc.setting("SyncAccount", "");
    }

    public static synchronized String syncGetToken() {
        return (String) Doc.setting("SyncToken", "");
    }

    public static synchronized String syncGetFileName() {
        return (String) Doc.setting("SyncFileName", "");
    }

    public static synchronized void syncSetSubscription(String subscriptionID, Date expirationDate) {
        Doc.set("Subscription", subscriptionID);
        // The expiry is stored as milliseconds since the epoch.
        Doc.set("SubscriptionExpires", expirationDate.getTime());
    }

    public static native Date syncGetSubscriptionExpirationDate();

    public static synchronized User[] GetUsers(boolean onlyActive) {
        // Active: the admin, and the users whose period holds today (no end when it ends before it begins).
        List<User> users = new ArrayList<>();
        long today = Document.day(CurrentDate());
        for (JSONObject entry : Doc.list("user")) {
            // Built straight from the JSON entry rather than through Doc.get.
            User user = Document.fromJson(entry, new User());
            // An EndDate equal to BeginDate also counts as no end, e.g. a user beginning and
            // ending on day 10 stays active from then on.
            if (!onlyActive || user.ID() == 0 || (Document.day(user.BeginDate) <= today
                    && (!user.EndDate.after(user.BeginDate) || Document.day(user.EndDate) >= today)))
                users.add(user);
        }
        // Sorted by ID, so the admin with ID 0 comes ahead of positive IDs.
        Collections.sort(users, (a, b) -> Long.compare(a.ID(), b.ID()));
        return users.toArray(new User[0]);
    }

    public static native User GetAdmin();

    public static synchronized User GetUser(long ID) {
        return Doc.get("user", ID, new User());
    }

    public static synchronized long AddUser(User user) {
        return Doc.add("user", user);
    }

    public static synchronized long EditUser(User user) {
        return Doc.edit("user", user);
    }

    public static synchronized boolean DeleteUser(long ID) {
        // ID 0, the admin, cannot be deleted.
        return ID != 0 && Doc.delete("user", ID);
    }

    public static synchronized long GetActiveUserID() {
        return Doc.activeUser;
    }

    public static synchronized AccountGroup[] GetAccountGroups() {
        return Doc.entities("group", AccountGroup.class).toArray(new AccountGroup[0]);
    }

    public static synchronized AccountGroup GetAccountGroup(long ID) {
        return Doc.get("group", ID, new AccountGroup());
    }

    public static native boolean isAccountGroupIDReadOnly(long ID);

    public static synchronized boolean isAccountGroupReadOnly(AccountGroup grp) {
        return Doc.readOnly(grp);
    }

    public static synchronized long AddAccountGroup(AccountGroup grp) {
        return Doc.add("group", grp);
    }

    public static synchronized long EditAccountGroup(AccountGroup grp) {
        return Doc.edit("group", grp);
    }

    public static synchronized boolean DeleteAccountGroup(long ID) {
        // Its accounts stay, ungrouped.
        if (!Doc.delete("group", ID))
            return false;
        for (JSONObject account : Doc.referring("account", "GroupID", ID))
            Doc.change(account, "GroupID", 0);
        return true;
    }

    public static synchronized Split[] ParseJSONFile(String fileName) {
        // Receipts as the tax service's export holds them: a list of receipts (each maybe under
        // ticket.document.receipt) with dateTime (local time, ISO text or seconds), user (the
        // shop), fiscalDocumentNumber and items {name, quantity, sum in hundredths}. A receipt
        // whose number a stored split has is marked isExists.
        try {
            Object json = new JSONTokener(FileUtils.readFileToString(new File(fileName), StandardCharsets.UTF_8)).nextValue();
            // A single receipt object is treated as a list of one.
            JSONArray receipts = json instanceof JSONArray ? (JSONArray) json : new JSONArray().put(json);
            Split[] splits = new Split[receipts.length()];
            // Parsed in GMT, so the receipt's local wall-clock time is kept as written, the same
            // way FormatDate shows dates in GMT.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (int i = 0; i < splits.length; i++) {
                JSONObject receipt = receipts.getJSONObject(i);
                // Each wrapper level is unwrapped only where it is present, so both bare receipts
                // and those under ticket.document.receipt are read.
                for (String key : new String[]{"ticket", "document", "receipt"})
                    receipt = receipt.has(key) ? receipt.getJSONObject(key) : receipt;
                // Each receipt becomes a blank split from GetSplit(0), and each of its items a
                // blank transaction from GetTransaction(0).
                Split split = splits[i] = GetSplit(0);
                split.Name = receipt.optString("user").trim();
                split.receiptID = receipt.optInt("fiscalDocumentNumber");
                // A number of 0 means none and is never matched against stored splits.
                split.isExists = split.receiptID != 0 && !Doc.referring("split", "receiptID", split.receiptID).isEmpty();
                Object time = receipt.get("dateTime");
                // A number is read as seconds and multiplied by 1000; text goes through the ISO
                // pattern above.
                split.Date = time instanceof Number ? new Date(((Number) time).longValue() * 1000) : iso.parse(time.toString());
                JSONArray items = receipt.getJSONArray("items");
                split.Transactions = new Transaction[items.length()];
                for (int j = 0; j < items.length(); j++) {
                    Transaction transaction = split.Transactions[j] = GetTransaction(0);
                    transaction.Name = items.getJSONObject(j).optString("name").trim();
                    transaction.Quantity = items.getJSONObject(j).optDouble("quantity", 1);
                    // Sums are in hundredths, e.g. 12345 becomes 123.45; every item takes the
                    // receipt's date.
                    transaction.WithdrawAmount = items.getJSONObject(j).optDouble("sum") / 100;
                    transaction.Date = split.Date;
                }
            }
            return splits;
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or parse failure returns null for the whole file, with no partial result.
            return null;
        }
    }

    public static synchronized void WipeData(boolean accounts, boolean categories, boolean transactions, boolean templates, boolean loans, boolean budgets, boolean users, boolean unused) {
        // wipe and kinds run in parallel: the accounts flag also clears groups, and the
        // transactions flag also clears splits.
        boolean[] wipe = {accounts, accounts, categories, transactions, transactions, templates, loans, budgets, users};
        String[] kinds = {"account", "group", "category", "transaction", "split", "template", "loan", "budget", "user"};
        // Entries with ID 0 are kept, so the admin user survives a wipe of users.
        for (int i = 0; i < kinds.length; i++)
            for (JSONObject entry : wipe[i] ? Doc.list(kinds[i]) : new ArrayList<JSONObject>())
                if (entry.optLong("ID") != 0)
                    Doc.remove(String.valueOf(entry.optLong("ID")));
    }

    public static synchronized String GetAdminPassword() {
        // The admin is the user with ID 0.
        return GetUser(0).Password;
    }

    public static synchronized String GetAdminPasswordHint() {
        return GetUser(0).PasswordHint;
    }

    public static synchronized Node transactionsGetReconciliation(long accountID, Date beforeDate, boolean includeFuture) {
        return Doc.reconciliation(GetAccount(accountID), Document.day(beforeDate), includeFuture);
    }

    public static synchronized void transactionsReconcile(long ID) {
        // Marks one transaction reconciled; an ID that is not a transaction does nothing.
        JSONObject transaction = Doc.entry(ID, "transaction");
        if (transaction != null)
            Doc.change(transaction, "Cleared", Transaction.CS_RECONCILED);
    }

    public static void Undo() {
        // Undo and redo run on a background thread and skip read-only documents; once done, the
        // change is passed to UploadAutoSyncData on the main thread.
        if (!IsReadOnly())
            new UndoTask().execute();
    }

    public static void Redo() {
        if (!IsReadOnly())
            new RedoTask().execute();
    }

    private static class UndoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... Voids) {
            DoUndo();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            SydezaFinanceApplication.UploadAutoSyncData();
        }
    }

    private static class RedoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... Voids) {
            DoRedo();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            SydezaFinanceApplication.UploadAutoSyncData();
        }
    }

    public static int ExportAutoSyncData(String path) {
        // AtomicFile writes to a side file and replaces the target only on finishWrite, while
        // failWrite drops the side file; any other Throwable is rethrown after failWrite.
        AtomicFile dst = new AtomicFile(new File(path));
        FileOutputStream stream = null;
        int res = ERR_NOFILE;

        try {
            stream = dst.startWrite();
            res = ExportAutoSyncData(stream);
            dst.finishWrite(stream);
        } catch (IOException e) {
            e.printStackTrace();
            if (stream != null) {
                dst.failWrite(stream);
                return ERR_NOFILE;
            }
        } catch (Throwable e) {
            if (stream != null)
                dst.failWrite(stream);
            throw e;
        }

        // The result of ExportAutoSyncData(stream) is returned as is; the file has already been
        // committed even if that result is an error code.
        return res;
    }

    /**
     * Saves the document to a path through AtomicFile, in the same way as
     * ExportAutoSyncData(String).
     */
    public static int SaveAs(String path) {
        AtomicFile dst = new AtomicFile(new File(path));
        FileOutputStream stream = null;
        int res = ERR_NOFILE;

        try {
            stream = dst.startWrite();
            // SaveToStream turns write failures into ERR_CANT_BACKUP itself, so the IOException
            // branch below is left to errors from the AtomicFile steps.
            res = SaveToStream(stream);
            dst.finishWrite(stream);
        } catch (IOException e) {
            e.printStackTrace();
            if (stream != null) {
                dst.failWrite(stream);
                return ERR_NOFILE;
            }
        } catch (Throwable e) {
            if (stream != null)
                dst.failWrite(stream);
            throw e;
        }

        return res;
    }

    public static void Close() {
        // CloseFile resets Doc under the class lock; the rest is file state kept outside it.
        CloseFile();

        // Clears the counts, the metadata the monitoring thread compares against and the file
        // location, which also stops the autosave loop and the monitoring thread at their next
        // turn.
        TransactionsWaitingApprovalCount = LoansWaitingApprovalCount = BudgetsWaitingApprovalCount = 0;
        FileSize = FileLastModified = 0;
        FileUri = null;
        FileName = CacheFolder = null;
        LastAccount = 0;
    }

    public static int Open(Uri uri) {

        // Closes whatever was open first, so the state set below belongs to this URI.
        Close();
        FileUri = uri;

        int res = ERR_NOFILE;

        // uri.hashCode() names the cache folder, so the same URI maps to the same folder on every
        // open.
        CacheFolder = SydezaFinanceApplication.Context.getCacheDir().getAbsolutePath() + File.separator + uri.hashCode();

        try {
            FileName = lastPathSegment(Utils.getFileName(uri, SydezaFinanceApplication.Context));

            InputStream input = SydezaFinanceApplication.Context.getContentResolver().openInputStream(uri);

            // A file that cannot be read leaves res at ERR_NOFILE through the catch below; one
            // that reads but does not parse gives ERR_INVALID.
            res = LoadFromStream(input);
            input.close();

            // A copy in the cache folder under the same name serves as a fallback when the file
            // does not parse, and is otherwise merged in.
            if (new File(CacheFolder + File.separator + FileName).exists()) {
                if (res == DataBase.ERR_INVALID) {
                    res = OpenFromFile(CacheFolder + File.separator + FileName);
                } else {
                    SynchronizeFromFile(CacheFolder + File.separator + FileName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (IsOpened()) {

            // Preferences are named by the database ID, so two files holding the same database
            // share them.
            Preferences = SydezaFinanceApplication.Context.getSharedPreferences(String.valueOf(GetID()), Context.MODE_PRIVATE);

            // Only documents from the provider with this authority prefix are queried for their
            // flags; if the query fails, the database stays writable.
            if (String.valueOf(FileUri.getAuthority()).startsWith("com.google.android.apps.docs.storage")) {

                Cursor c = null;
                try {
                    c = SydezaFinanceApplication.Context.getContentResolver().query(FileUri, null, null, null, null, null);

                    if (c != null) {
                        if (c.moveToFirst()) {

                            int flags = c.getInt(c.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS));

                            //detect read-only mode for Google Drive documents that don't support writing
                            if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != DocumentsContract.Document.FLAG_SUPPORTS_WRITE) {
                                SetReadOnly();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null)
                        c.close();
                }
            }

            if (!IsReadOnly()) {
                File cacheDir = new File(CacheFolder);
                if (cacheDir.exists()) {
                    // Files whose upper-cased name starts with the database ID and a dot are
                    // change parts, merged in the order listFiles gives them.
                    for (File f : new File(CacheFolder).listFiles()) {
                        if (f.getName().toUpperCase().startsWith(GetID() + "."))
                            DataBase.ImportAutoSyncData(f.getAbsolutePath());
                    }
                } else {
                    cacheDir.mkdir();
                }

                // Autosave and sync start only for writable documents.
                startAutosaving();
                initSync();
            }

            // Opening and the merges above are not user edits, so the modified flag is cleared and
            // the last undo step is dropped.
            SetModified(false);
            DropLastUndo();

            // The monitoring thread starts for read-only documents too, so outside changes still
            // come in.
            new FileMonitoringThread().start();
            new StoreManager.AndroidIPNThread().start();

        } else {
            // A failed open leaves no file location, so the autosave and monitoring loops have
            // nothing to watch.
            FileUri = null;
            FileName = CacheFolder = null;
        }

        return res;
    }

    private static String lastPathSegment(String name) {
        // Keeps only the last path segment; null passes through.
        return name == null ? null : new File(name).getName();
    }

    public static void initSync() {
        if (!DataBase.IsReadOnly()) {
            StoreManager sm = SydezaFinanceApplication.storeManager;
            // The subscription is copied into the document only when both its ID and its expiry
            // are known.
            if (sm.subscriptionID() != null && sm.subscriptionExpirationDate() != null)
                DataBase.syncSetSubscription(sm.subscriptionID(), sm.subscriptionExpirationDate());
            SydezaSync.StartAutoSync();
        }
    }

    private static void startAutosaving() {
        // Reschedules itself every 60 seconds on the main thread for as long as FileUri is a
        // content URI; it saves only while the app is in the foreground, the document has changed
        // and it is writable. Each call starts a separate chain.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DataBase.FileUri != null && DataBase.FileUri.toString().startsWith("content")) {
                    if (!SydezaFinanceApplication.AppInBackground && DataBase.IsModified() && !DataBase.IsReadOnly())
                        new SaveDataBaseTask().execute();
                    startAutosaving();
                }
            }
        }, 60000);
    }

    public static void removeLocalParts(ArrayList<String> filesToDelete) {
        if (DataBase.CacheFolder != null) {
            for (String name : filesToDelete) {
                // Delete results are not checked, so a name that is not there is passed over.
                new File(DataBase.CacheFolder + File.separator + name).delete();
            }
        }
    }

    public static ArrayList<String> getLocalParts() {
        ArrayList<String> localParts = new ArrayList<String>();

        if (DataBase.CacheFolder != null) {
            File[] files = new File(DataBase.CacheFolder).listFiles();
            if (files != null) {
                for (File f : files) {
                    // Names are matched with the ID's text as a prefix.
                    if (f.getName().startsWith(String.valueOf(DataBase.GetID()))) {
                        localParts.add(f.getName());
                    }
                }
            }

            // Sorted, then reversed, so names come in descending string order: for names such as
            // 7.10 and 7.9, 7.9 comes first because '9' sorts after '1'.
            Collections.sort(localParts);
            Collections.reverse(localParts);
        }

        return localParts;
    }

    public static String FormatCurrency(double val, long currencyID, boolean useSymbol) {
        String res;

        Currency currency = DataBase.GetCurrency(currencyID);

        // lim is one unit of the last shown decimal, 0.01 for 2 decimals and 1 for 0; amounts
        // smaller than that become exactly 0, e.g. -0.004 prints as 0.00.
        double lim = 1;
        for (int i = 0; i < currency.Decimals; i++) {
            lim /= 10;
        }

        if (Math.abs(val) < lim)
            val = 0;

        DecimalFormat formatter = new DecimalFormat();
        // Minimum and maximum fraction digits both equal the currency's Decimals; the default
        // DecimalFormat also applies the locale's grouping.
        formatter.setMinimumFractionDigits(currency.Decimals);
        formatter.setMaximumFractionDigits(currency.Decimals);

        res = formatter.format(val);

        if (useSymbol) {
            // AlignRight puts the symbol after the number, with no space; otherwise it goes
            // before.
            if (currency.AlignRight) {
                res += currency.Symbol;
            } else {
                res = currency.Symbol + res;
            }
        }

        return res;
    }

    public static String FormatCurrency(double val, long currencyID) {
        return FormatCurrency(val, currencyID, false);
    }

    public static String FormatDouble(double val, int max) {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(max);

        // -0.0 == 0 is true, so negative zero is printed as 0.
        return formatter.format(val == 0 ? 0 : val);
    }

    public static String FormatDouble(double val) {
        return FormatDouble(val, 10);
    }

    public static String FormatDate(Date date) {
        if (mDateFormat == null) {
            // Created once and reused; set to GMT because dates are kept as day starts counted in
            // GMT, such as day * Document.DAY, and must show that same day in any time zone.
            mDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        }

        return mDateFormat.format(date);
    }

    public static String FormatDateLong(Date date) {
        if (mDateFormatLong == null) {
            mDateFormatLong = SimpleDateFormat.getDateInstance(DateFormat.FULL);
            mDateFormatLong.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        }

        return mDateFormatLong.format(date);
    }

    /**
     * Names an interval by what it covers: one day in long form, a whole month as month and year,
     * a whole quarter as Q, its number and year, a whole year as the year, else two short dates.
     * The quarter number is (startMonth + 1) / 3 + 1 in integer math, so months 0, 3, 6 and 9 give
     * 1, 2, 3 and 4. End-day checks use the month's actual last day, so February ends on 28 or 29.
     */
    public static String FormatInterval(Context context, Date StartDate, Date EndDate) {
        // Month names from string resources, January first, indexed by Calendar.MONTH.
        String[] monthNames = new String[]{
                context.getResources().getString(R.string.loc_100),
                context.getResources().getString(R.string.loc_101),
                context.getResources().getString(R.string.loc_102),
                context.getResources().getString(R.string.loc_103),
                context.getResources().getString(R.string.loc_104),
                context.getResources().getString(R.string.loc_105),
                context.getResources().getString(R.string.loc_106),
                context.getResources().getString(R.string.loc_107),
                context.getResources().getString(R.string.loc_108),
                context.getResources().getString(R.string.loc_109),
                context.getResources().getString(R.string.loc_110),
                context.getResources().getString(R.string.loc_111)};

        // Calendars in GMT, so day-start dates split into the year, month and day they stand for.
        Calendar cStart = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        Calendar cEnd = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));

        cStart.setTime(StartDate);
        cEnd.setTime(EndDate);

        int startYear = cStart.get(Calendar.YEAR);
        int startMonth = cStart.get(Calendar.MONTH);
        int startDay = cStart.get(Calendar.DAY_OF_MONTH);

        int endYear = cEnd.get(Calendar.YEAR);
        int endMonth = cEnd.get(Calendar.MONTH);
        int endDay = cEnd.get(Calendar.DAY_OF_MONTH);

        // Equal start and end is a single day, written in the long date form.
        if (StartDate.compareTo(EndDate) == 0) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
            df.setTimeZone(TimeZone.getTimeZone("GMT+00"));
            return df.format(StartDate);
        }

        //same month`s interval
        if (startYear == endYear && startMonth == endMonth && startDay == 1 && endDay == cEnd.getActualMaximum(Calendar.DATE))
            return monthNames[startMonth] + " " + String.valueOf(startYear);

        //quarter interval
        if (startYear == endYear && startMonth % 3 == 0 && Math.abs(startMonth - endMonth) == 2 && startDay == 1
                && endDay == cEnd.getActualMaximum(Calendar.DATE))
            return "Q" + String.valueOf((startMonth + 1) / 3 + 1) + " " + String.valueOf(startYear);

        //one year interval
        if (startYear == endYear && startMonth == Calendar.JANUARY && endMonth == Calendar.DECEMBER && startDay == 1
                && endDay == cEnd.getActualMaximum(Calendar.DATE))
            return String.valueOf(startYear);

        String startformatted = FormatDate(StartDate);
        String endformatted = FormatDate(EndDate);
        // When the first date is longer than 12 characters, the second goes on a new line instead
        // of after a dash.
        if (startformatted.length() > 12)
            return startformatted + "\n" + endformatted;
        else
            return startformatted + " - " + endformatted;
    }

    public static String DecodeError(int error, Context context) {
        // ERR_OK, and any code without its own case such as ERR_UPDATED, gives 'Unknown error: '
        // followed by the number.
        switch (error) {
            case DataBase.ERR_OK:
            default:
                return "Unknown error: " + Integer.valueOf(error).toString();
            case DataBase.ERR_INVALID:
                return context.getResources().getString(R.string.loc_1109);
            case DataBase.ERR_CANT_BACKUP:
                return context.getResources().getString(R.string.loc_1112);
            case DataBase.ERR_BAD_BASE:
                return context.getResources().getString(R.string.loc_1108);
            case DataBase.ERR_CANT_UPDATE:
                return context.getResources().getString(R.string.loc_1111);
            case DataBase.ERR_LOW_VERSION:
                return context.getResources().getString(R.string.loc_1113);
            case DataBase.ERR_HI_VERSION:
                return context.getResources().getString(R.string.loc_1114);
            case DataBase.ERR_NOFILE:
                return context.getResources().getString(R.string.loc_1052);
            case DataBase.ERR_NEED_UPDATE:
                return context.getResources().getString(R.string.loc_1107);
            case DataBase.ERR_INVALID_PASSWORD:
                return context.getResources().getString(R.string.loc_1058);
            case DataBase.ERR_TRANSACTIONS_LIMIT:
                return context.getResources().getString(R.string.loc_9006);
        }

    }

    public static String DecodeUndoStatus(int status, Context context) {
        // UNDO_NONE and unknown values give an empty string.
        switch (status) {
            case DataBase.UNDO_NONE:
            default:
                return "";
            case DataBase.UNDO_IMPORT:
                return context.getResources().getString(R.string.loc_40);
            case DataBase.UNDO_ADD:
                return context.getResources().getString(R.string.loc_37);
            case DataBase.UNDO_EDIT:
                return context.getResources().getString(R.string.loc_38);
            case DataBase.UNDO_DELETE:
                return context.getResources().getString(R.string.loc_39);
            case DataBase.UNDO_RECONCILIATION:
                return context.getResources().getString(R.string.loc_41);
        }
    }

    public static String cloudFolder() {
        // The file name without its extension, plus .sync, e.g. budget.db gives /budget.sync.
        return "/" + FilenameUtils.getBaseName(FileName) + ".sync";
    }

    public static String uploadFolder() {
        // Created on first use inside the cache folder.
        String path = DataBase.CacheFolder + File.separator + "upload";

        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return path;
    }

    public static class SaveDataBaseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... Voids) {
            // Runs only when a file location and a context are set and the document is writable.
            if (FileUri != null && SydezaFinanceApplication.Context != null && !IsReadOnly()) {

                final String error;
                try {

                    // The file on disk is merged into Doc before it is overwritten, so changes
                    // written there since the last read are kept in what is saved.
                    if (FileUri.toString().startsWith("content")) {
                        InputStream stream = SydezaFinanceApplication.Context.getContentResolver().openInputStream(FileUri);
                        SynchronizeFromStream(stream);
                        stream.close();
                    }


                    int res;
                    // Opened in w mode and truncated to zero, so no bytes of a longer previous
                    // file remain after the new content.
                    try (ParcelFileDescriptor pfd = SydezaFinanceApplication.Context.getContentResolver().openFileDescriptor(FileUri, "w");
                         FileOutputStream fout = new FileOutputStream(pfd.getFileDescriptor())) {

                        fout.getChannel().truncate(0);
                        res = SaveToStream(fout);
                    }
                    // A non-OK result becomes an IOException carrying its message, so it reaches
                    // the toast below like any other failure.
                    if (res != ERR_OK)
                        throw new IOException(DecodeError(res, SydezaFinanceApplication.Context));

                    // This is cleared only after the write succeeds; if the open or write fails,
                    // the flag stays set and the next autosave tick retries. A failure in the
                    // metadata query below comes after this, so the data counts as saved but the
                    // toast still shows.
                    DataBase.SetModified(false);

                    Cursor c = null;
                    try {
                        c = SydezaFinanceApplication.Context.getContentResolver().query(FileUri, null, null, null, null, null);

                        if (c != null) {
                            if (c.moveToFirst()) {

                                // The size and modified time after this write become the known
                                // values, so the monitoring thread does not take this save for an
                                // outside change.
                                int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                                int timeIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                                if (!c.isNull(sizeIndex))
                                    FileSize = c.getInt(sizeIndex);

                                if (!c.isNull(timeIndex))
                                    FileLastModified = c.getInt(timeIndex);
                            }
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }

                } catch (Exception ex) {
                    // Failures are shown on the main thread as a long toast, a fixed text followed
                    // by the message.
                    ex.printStackTrace();
                    error = ex.getLocalizedMessage();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(SydezaFinanceApplication.Context,
                                    SydezaFinanceApplication.Context.getResources().getString(R.string.loc_87) + "\n\n" + error
                                    , Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }

            return null;
        }
    }

    public static class UpdateDataBaseTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly, so a pending task does not keep its listener alive.
         */
        WeakReference<UpdateDataBaseListener> Listener;

        public void linkListener(UpdateDataBaseListener listener) {
            Listener = new WeakReference<UpdateDataBaseListener>(listener);

            // A listener linked after the task has finished is told at once, and one linked before
            // is told in onPostExecute; either way mUpdateDataBaseTask is cleared, and a cancelled
            // task notifies no one.
            if (Listener.get() != null && getStatus() == Status.FINISHED) {
                mUpdateDataBaseTask = null;

                if (!isCancelled())
                    Listener.get().onDataBaseUpdated();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Waiting transactions come from GetWaitingApprovalCount; loans and budgets are
            // counted here.
            DataBase.TransactionsWaitingApprovalCount = GetWaitingApprovalCount();
            DataBase.LoansWaitingApprovalCount = 0;
            DataBase.BudgetsWaitingApprovalCount = 0;

            Loan[] loans = DataBase.GetLoans(0, 0, 0, 0, true);
            for (Loan loan : loans) {
                // A loan counts when its ExpireDate is today or earlier, whether or not anything
                // remains, since GetLoans is asked for all of them.
                if (!loan.ExpireDate.after(DataBase.CurrentDate())) {
                    DataBase.LoansWaitingApprovalCount++;
                }
            }

            if (Utils.isProVersion()) {
                Budget[] budgets = DataBase.GetBudgets(-1, 0, 0, 0, 0, true, true);
                for (Budget budget : budgets) {
                    // Only budgets whose current period is in range count, with History[0] taken
                    // as that period.
                    if (budget.IsBudget() && budget.History.length > 0 && budget.History[0].inRange) {
                        // Both sides are negated, so this holds when ForecastAmount is below
                        // History[0].Amount: a forecast of -500 against -400 gives 500 > 400 and
                        // counts.
                        if (-budget.ForecastAmount > -budget.History[0].Amount) {
                            DataBase.BudgetsWaitingApprovalCount++;
                        }
                    }
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (Listener != null && Listener.get() != null) {
                mUpdateDataBaseTask = null;
                if (!isCancelled())
                    Listener.get().onDataBaseUpdated();
            }
        }
    }

    public static class DownloadProvidersThread extends Thread {
        private String Result;
        WeakReference<UpdateDataListener> mListener;
        ArrayList<SMSProvider> mProviders;
        ArrayList<SMSTemplate> mTemplates;


        public DownloadProvidersThread(UpdateDataListener listener) {
            // The update time is stored when the thread is built, before the download is tried, so
            // a failed download still counts as an update.
            SydezaFinanceApplication.Preferences.edit().putLong("com.sydeza.finance.LastSMSProvidersUpdate", (new Date()).getTime()).apply();
            mListener = new WeakReference<>(listener);

            // Providers and templates kept from earlier runs, one string per entry, rebuilt
            // through their String constructors.
            Set<String> providersSet = SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>());
            ArrayList<String> providersList = new ArrayList<>(providersSet);
            mProviders = new ArrayList<>();
            for (String rec : providersList) {
                mProviders.add(new SMSProvider(rec));
            }

            Set<String> templatesSet = SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>());
            ArrayList<String> templatesList = new ArrayList<>(templatesSet);
            mTemplates = new ArrayList<>();
            for (String rec : templatesList) {
                mTemplates.add(new SMSTemplate(rec));
            }
        }

        @Override
        public void run() {
            URL url;
            BufferedReader reader = null;

            try {
                url = new URL(Utils.serverURL("https://www.finance-vendor.example/downloads/sms_providers.json"));
                URLConnection conn = url.openConnection();
                // 5-second timeouts for connecting and for reading.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String lang = Locale.getDefault().getLanguage();

                JSONObject object = new JSONObject(sb.toString());
                JSONObject translation;
                // The section for the device language is used when present, else the en one.
                if (object.has(lang))
                    translation = object.getJSONObject(lang);
                else
                    translation = object.getJSONObject("en");

                JSONArray providers = translation.getJSONArray("providers");
                JSONArray templates = translation.getJSONArray("templates");
                for (int i = 0; i < providers.length(); i++) {
                    SMSProvider provider = new SMSProvider(providers.getJSONObject(i));
                    // A downloaded provider with the ID of a stored one keeps that one's Enabled
                    // choice and replaces it; the loop breaks right after remove, so the list is
                    // not walked after it changes, and stored providers missing from the download
                    // stay.
                    for (SMSProvider p : mProviders) {
                        if (p.ID == provider.ID) {
                            provider.Enabled = p.Enabled;
                            mProviders.remove(p);
                            break;
                        }
                    }
                    mProviders.add(provider);
                }

                for (int i = 0; i < templates.length(); i++) {
                    SMSTemplate template = new SMSTemplate(templates.getJSONObject(i));
                    for (SMSTemplate t : mTemplates) {
                        // Templates keep both their Enabled choice and their TemplateID from the
                        // stored copy.
                        if (t.ID == template.ID) {
                            template.Enabled = t.Enabled;
                            template.TemplateID = t.TemplateID;
                            mTemplates.remove(t);
                            break;
                        }
                    }
                    mTemplates.add(template);
                }

                ArrayList<String> providersList = new ArrayList<>();
                for (SMSProvider p : mProviders) {
                    providersList.add(p.toString());
                }
                // Written back as string sets, so entries whose strings are equal collapse into
                // one.
                Set<String> set = new ArraySet<>(providersList);
                SydezaFinanceApplication.Preferences.edit().putStringSet("SMSProvidersList", set).apply();

                ArrayList<String> templatesList = new ArrayList<>();
                for (SMSTemplate t : mTemplates) {
                    templatesList.add(t.toString());
                }
                set = new ArraySet<>(templatesList);
                SydezaFinanceApplication.Preferences.edit().putStringSet("SMSTemplatesList", set).apply();
            } catch (Exception e) {
                // Result stays null on success and holds the error text on failure; the listener
                // gets it on the main thread in either case.
                Result = e.getLocalizedMessage();
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener.get() != null) {
                            mListener.get().onDataUpdated(Result);
                        }
                    }
                });
            }
        }
    }

    public interface UpdateDataBaseListener {
        void onDataBaseUpdated();
    }

    public interface UpdateDataListener {
        void onDataUpdated(String result);
    }

    private static class SyncDataBaseTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... args) {
            // Needs exactly one path and an opened document; otherwise nothing is merged and false
            // is returned.
            if (args.length != 1 || args[0] == null || !IsOpened()) {
                return false;
            }

            int res = DataBase.SynchronizeFromFile(args[0]);

            // The temporary copy is deleted whether or not the merge worked.
            new File(args[0]).delete();

            // Marked modified so the next autosave writes the merged result back to the file.
            DataBase.SetModified(true);

            return res == DataBase.ERR_OK;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A local broadcast lets open screens reload after a successful merge.
            if (success)
                LocalBroadcastManager.getInstance(SydezaFinanceApplication.Context).sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
        }
    }

    // Polls the opened document for external changes and merges them into the loaded data
    private static class FileMonitoringThread extends Thread {

        @Override
        public void run() {
            // Each run checks once, then starts a fresh thread after 10 seconds; the chain ends
            // when FileUri is null or not a content URI, or when the sleep is interrupted, and
            // nothing is checked while the app is in the background.
            if (DataBase.FileUri != null && DataBase.FileUri.toString().startsWith("content")) {

                if (!SydezaFinanceApplication.AppInBackground) {

                    try {
                        // Opens the document and reads one byte before the metadata query;
                        // failures here are only logged.
                        InputStream stream = SydezaFinanceApplication.Context.getContentResolver().openInputStream(DataBase.FileUri);
                        stream.read();
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Close may have run in the meantime; if so, the chain stops.
                    if (DataBase.FileUri == null) {
                        return;
                    }

                    Cursor c = null;
                    try {
                        c = SydezaFinanceApplication.Context.getContentResolver().query(DataBase.FileUri, null, null, null, null, null);

                        if (c != null) {
                            if (c.moveToFirst()) {

                                // Starts from the known values, so a column the provider leaves
                                // null does not count as a change.
                                int fileSize = FileSize;
                                int fileTime = FileLastModified;

                                int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                                int timeIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                                if (!c.isNull(sizeIndex))
                                    fileSize = c.getInt(sizeIndex);

                                if (!c.isNull(timeIndex))
                                    fileTime = c.getInt(timeIndex);

                                // Any difference in size or modified time counts as an outside
                                // change; the new values are kept, so the same change is merged
                                // only once.
                                if (fileSize != FileSize || fileTime != FileLastModified) {
                                    FileSize = fileSize;
                                    FileLastModified = fileTime;

                                    // The file is copied in full to FileName.tmp in the cache
                                    // folder and merged on a background task, which deletes the
                                    // copy.
                                    String tempFileName = DataBase.CacheFolder + File.separator + DataBase.FileName + ".tmp";

                                    File f = new File(tempFileName);

                                    try (InputStream stream = SydezaFinanceApplication.Context.getContentResolver().openInputStream(DataBase.FileUri);
                                         OutputStream fos = new FileOutputStream(f)) {

                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = stream.read(buf)) != -1) {
                                            fos.write(buf, 0, len);
                                        }

                                        fos.flush();
                                    }

                                    new SyncDataBaseTask().execute(tempFileName);
                                }
                            }
                        }
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }

                try {
                    sleep(10000);
                } catch (InterruptedException e) {
                    return;
                }

                new FileMonitoringThread().start();
            }
        }
    }

    static class CurrencyPair {
        public double Value;
        public long Currency1ID;
        public long Currency2ID;

        public CurrencyPair(long currency1ID, long currency2ID) {
            Currency1ID = currency1ID;
            Currency2ID = currency2ID;
        }
    }
}
