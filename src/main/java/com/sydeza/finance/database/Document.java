/*
 * Holds every record in one in-memory JSON object and turns entities into entries and back by
 * reflection over their public fields. Every write goes through put, which stamps the entry and
 * records its key for exportChanges. When an undo step is open, put also records the entry's
 * earlier value. Reads skip tombstones, and entities also drops entries that the active user may
 * not see. All other figures are worked out on demand from the entries: balances, transaction
 * rows, reconciliation trees, loan remainders, budget periods and category totals. Every date
 * calculation uses day numbers counted from the epoch in GMT.
 */
package com.sydeza.finance.database;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * The open database: one JSON document {"ID": database ID, "Entries": {key: entry}}. An entry is
 * an entity's public fields (kind, stamp and the BaseEntry header added), a setting ("set:name")
 * or a rate ("rate:from:to"); a deleted entry stays as {"kind", "stamp", "deleted"} so that copies
 * merge by key, the newer stamp winning. Written keys are kept for the next auto-sync part, and
 * the values they had before for the undo step that InitUndo opened.
 */
final class Document {

    /**
     * Milliseconds in a day; day() divides by it, and day numbers times DAY give back midnight
     * instants.
     */
    static final long DAY = 86400000L;
    /** String IDs are entryID * 8 + the index of the field here (GetString). */
    static final List<String> STRINGS = Arrays.asList("Name", "Comment", "CustomText1", "CustomText2",
            "FileLinks", "Symbol", "Password", "PasswordHint");
    /** Fields the engine works out on reading, never stored ("Class.field" for one class only). */
    private static final Set<String> COMPUTED = new HashSet<>(Arrays.asList("NameID", "CommentID",
            "CustomText1ID", "CustomText2ID", "FileLinksID", "SymbolID", "PasswordID", "PasswordHintID",
            "Balance", "Remainder", "Transactions", "History", "Forecast", "currentHistory", "SearchCache",
            "SearchPass", "isChecked", "IsGhost", "IsGhostSchedule", "hasChildren", "FactAmount", "Paid", "isExists",
            "Transaction.Amount", "Split.Amount", "Category.Amount", "Category.Budget"));
    /**
     * Supplies the low digits of newID and the whole of newDataBaseID.
     */
    private static final Random RANDOM = new Random();
    /**
     * The last stamp handed out; it is static, so stamps keep rising across every document in the
     * process.
     */
    private static long lastStamp;

    final long id;
    /**
     * Keyed by entry key; deleted entries stay in it as tombstones.
     */
    final JSONObject entries;
    /**
     * modified is set by put and merge; readOnly makes readOnly(BaseEntry) true for every entry.
     */
    boolean opened, modified, readOnly;
    /**
     * 0 is the admin, who sees hidden entries and may write read-only ones.
     */
    long activeUser;
    /**
     * Keys written through put since the last exportChanges.
     */
    private final Set<String> changed = new HashSet<>();
    /**
     * Newest step first; undo moves a step's inverse onto redo, and redo moves it back.
     */
    private final Deque<Step> undo = new ArrayDeque<>();
    private final Deque<Step> redo = new ArrayDeque<>();
    /**
     * The open step that put records into; it is null after undo, redo or dropLastUndo until
     * initUndo opens one.
     */
    private Step step;

    private static class Step {
        int kind;
        /**
         * Each key's value before its first write in this step, or null when the key had none;
         * insertion order follows the first writes.
         */
        final Map<String, JSONObject> before = new LinkedHashMap<>();

        Step(int kind) {
            this.kind = kind;
        }
    }

    Document(long id, JSONObject entries) {
        this.id = id;
        this.entries = entries;
    }

    /** The document in the stream, or null when it is not one. */
    static Document read(InputStream in) {
        // Any failure, including a missing ID or Entries, gives null instead of an exception.
        try {
            JSONObject json = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            return new Document(json.getLong("ID"), json.getJSONObject("Entries"));
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }

    /**
     * part goes out under this document's ID, and merge on the receiving side accepts it only when
     * the IDs match.
     */
    void write(OutputStream out, JSONObject part) throws IOException {
        try {
            out.write(new JSONObject().put("ID", id).put("Entries", part).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static synchronized long stamp() {
        // Clock milliseconds, but always above the last stamp: two calls in the same millisecond
        // give t and t+1, and a clock set back keeps counting from the last value.
        return lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
    }

    /** A new ID, unlikely to meet one that another copy of the database makes at the same time. */
    static long newID() {
        // Example: stamp 5000 and random 42 give 5000042; the three low digits tell apart IDs that
        // two copies make in the same millisecond.
        return stamp() * 1000 + RANDOM.nextInt(1000);
    }

    static long newDataBaseID() {
        // The unsigned shift clears the sign bit, so the ID is never negative.
        return RANDOM.nextLong() >>> 1;
    }

    // ---- entries

    JSONObject entry(String key) {
        JSONObject e = entries.optJSONObject(key);
        // Tombstones read as absent, so a deleted entry disappears from every lookup built on
        // this.
        return e == null || e.optBoolean("deleted") ? null : e;
    }

    JSONObject entry(long id, String kind) {
        JSONObject e = entry(String.valueOf(id));
        // An entry under that key but of another kind counts as missing.
        return e != null && kind.equals(e.optString("kind")) ? e : null;
    }

    List<JSONObject> list(String kind) {
        List<JSONObject> list = new ArrayList<>();
        // The order is the JSON object's key order; entities sorts afterwards.
        for (Iterator<String> it = entries.keys(); it.hasNext(); ) {
            JSONObject e = entry(it.next());
            if (e != null && kind.equals(e.optString("kind")))
                list.add(e);
        }
        return list;
    }

    /** Stores an entry with a stamp above its last one (the clock of the copy that wrote it may run ahead). */
    void put(String key, JSONObject value) {
        JSONObject old = entries.optJSONObject(key);
        // Only the first write of a key in a step keeps its before value, so undo goes back to the
        // state before the whole step.
        if (step != null && !step.before.containsKey(key))
            step.before.put(key, old);
        try {
            // Example: the clock gives 1000 but the stored stamp is 1500 from a copy whose clock
            // runs ahead, so the new stamp is 1501 and this write still beats the old value in a
            // merge; the stamp is written into value itself.
            entries.put(key, value.put("stamp", Math.max(stamp(), old == null ? 0 : old.optLong("stamp") + 1)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Keys are recorded whether or not an undo step is open.
        changed.add(key);
        modified = true;
    }

    void remove(String key) {
        JSONObject old = entry(key);
        // Removing a missing or already deleted key writes nothing.
        if (old != null)
            put(key, tombstone(old));
    }

    private static JSONObject tombstone(JSONObject old) {
        try {
            // Only kind and the deleted flag are kept; put then adds a fresh stamp, so the
            // deletion wins merges against older live copies.
            return new JSONObject().put("kind", old.optString("kind")).put("deleted", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    Object setting(String name, Object def) {
        JSONObject e = entry("set:" + name);
        // An entry without a v value gives null rather than def.
        return e == null ? def : e.opt("v");
    }

    /** Writes a setting that changes (so that opening, which hands over the same values, writes nothing). */
    void set(String name, Object value) {
        // Compared as strings, so 1 and 1L count as equal and nothing is rewritten; setting null
        // where nothing is stored also writes nothing.
        if (String.valueOf(value).equals(String.valueOf(setting(name, null))))
            return;
        try {
            put("set:" + name, new JSONObject().put("kind", "set").put("v", value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- merging copies and auto-sync parts

    /** Takes each entry of the other copy that is newer than ours; the ID must be ours. */
    int merge(Document other) {
        if (other.id != id)
            return DataBase.ERR_BAD_BASE;
        for (Iterator<String> it = other.entries.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject theirs = other.entries.optJSONObject(key);
            JSONObject ours = entries.optJSONObject(key);
            // Keys that only we hold stay, and on equal stamps ours is kept; tombstones merge like
            // any entry, so a newer deletion replaces our live one. Merged keys do not enter
            // changed, so they are not exported again as our own changes.
            if (theirs != null && (ours == null || theirs.optLong("stamp") > ours.optLong("stamp"))) {
                try {
                    entries.put(key, theirs);
                } catch (JSONException e) {
                    return DataBase.ERR_INVALID;
                }
                modified = true;
            }
        }
        return DataBase.ERR_OK;
    }

    boolean hasChanges() {
        return !changed.isEmpty();
    }

    /** Writes the entries written since the last export as a part and forgets them. */
    void exportChanges(OutputStream out) throws IOException {
        JSONObject part = new JSONObject();
        try {
            // Tombstones are exported too, which carries deletions to the other copies.
            for (String key : changed)
                part.put(key, entries.get(key));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        write(out, part);
        // A failed write throws before this point, so the keys remain for the next export.
        changed.clear();
    }

    // ---- undo

    void initUndo(int kind) {
        // An open step with no recorded writes is reused instead of stacking empty steps; only its
        // kind is updated.
        if (step == null || !step.before.isEmpty()) {
            step = new Step(kind);
            undo.push(step);
        }
        step.kind = kind;
        // A new edit cuts off the redo history.
        redo.clear();
    }

    void undo() {
        swap(undo, redo);
    }

    void redo() {
        swap(redo, undo);
    }

    void dropLastUndo() {
        // step is cleared only when the dropped step is the open one, so later writes are not
        // recorded into a step that is no longer on the stack.
        if (undo.poll() == step)
            step = null;
    }

    int undoStatus(boolean redoStack) {
        Step top = (redoStack ? redo : undo).peek();
        return top == null ? DataBase.UNDO_NONE : top.kind;
    }

    /** Writes back the values a step saved, as new edits, keeping the present ones for the way back. */
    private void swap(Deque<Step> from, Deque<Step> to) {
        // Closes the open step, so the writes below are not recorded into it.
        step = null;
        Step s = from.poll();
        if (s == null)
            return;
        Step back = new Step(s.kind);
        for (Map.Entry<String, JSONObject> e : s.before.entrySet()) {
            JSONObject now = entries.optJSONObject(e.getKey());
            // The present value goes into the inverse step, so a redo after an undo brings it
            // back.
            back.before.put(e.getKey(), now);
            try {
                // A copy is written because put stamps its argument in place and the saved value
                // must stay unchanged; a key that had no value before becomes a tombstone.
                put(e.getKey(), e.getValue() != null ? new JSONObject(e.getValue().toString()) : tombstone(now));
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
        to.push(back);
    }

    // ---- entities <-> entries

    static JSONObject toJson(Object o) {
        JSONObject j = new JSONObject();
        try {
            if (o instanceof BaseEntry) {
                BaseEntry e = (BaseEntry) o;
                // The header comes from accessors rather than public fields, so it is added
                // explicitly.
                j.put("ID", e.ID()).put("OwnerID", e.OwnerID()).put("ReadOnly", e.ReadOnly()).put("Hidden", e.Hidden());
            }
            for (Field f : o.getClass().getFields()) {
                Object v = f.get(o);
                // Null fields are left out; fromJson later fills strings with "" and arrays with
                // empty arrays.
                if (v != null && !skip(f))
                    j.put(f.getName(), toValue(v));
            }
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }

    private static boolean skip(Field f) {
        // A plain name is skipped on every class; "Class.field" only on that class. Example:
        // Transaction.Amount is skipped on a Transaction, while an Amount field of an unlisted
        // class is stored.
        return Modifier.isStatic(f.getModifiers()) || COMPUTED.contains(f.getName())
                || COMPUTED.contains(f.getDeclaringClass().getSimpleName() + "." + f.getName());
    }

    private static Object toValue(Object v) {
        if (v instanceof Date)
            return ((Date) v).getTime();
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++)
                a.put(toValue(Array.get(v, i)));
            return a;
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof String)
            return v;
        // Any other object, such as an element of an array field, is nested as its own public
        // fields.
        return toJson(v);
    }

    /** Fills o from an entry, and gives its strings and arrays a value where the entry has none. */
    static <T> T fromJson(JSONObject j, T o) {
        try {
            if (o instanceof BaseEntry && j != null) {
                BaseEntry e = (BaseEntry) o;
                // ID and access flags come from the header that toJson writes.
                e.setID(j.optLong("ID"));
                e.setAccessRestrictions(j.optBoolean("ReadOnly"), j.optBoolean("Hidden"), j.optLong("OwnerID"));
            }
            for (Field f : o.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                // Computed fields are never read back, even when an entry holds them.
                if (j != null && j.has(f.getName()) && !skip(f))
                    f.set(o, fromValue(j.get(f.getName()), f.getType()));
                else if (f.getType() == String.class && f.get(o) == null)
                    f.set(o, "");
                else if (f.getType().isArray() && f.get(o) == null)
                    f.set(o, Array.newInstance(f.getType().getComponentType(), 0));
            }
            // The string ID fields are derived once the ID is known. Example: entry ID 12 gives
            // NameID 96 and CommentID 97, since Name and Comment are at indexes 0 and 1 of
            // STRINGS.
            if (o instanceof BaseEntry && j != null) {
                long id = ((BaseEntry) o).ID();
                for (Field f : o.getClass().getFields())
                    if (f.getName().endsWith("ID") && STRINGS.contains(f.getName().substring(0, f.getName().length() - 2)))
                        f.set(o, id * 8 + STRINGS.indexOf(f.getName().substring(0, f.getName().length() - 2)));
            }
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static Object fromValue(Object v, Class<?> t) throws JSONException, ReflectiveOperationException {
        // JSON numbers may come back as Integer, Long or Double, so each is converted through
        // Number.
        if (t == long.class) return ((Number) v).longValue();
        if (t == int.class) return ((Number) v).intValue();
        if (t == double.class) return ((Number) v).doubleValue();
        // Booleans and strings are taken as stored.
        if (t == boolean.class || t == String.class) return v;
        if (t == Date.class) return new Date(((Number) v).longValue());
        if (t.isArray()) {
            JSONArray a = (JSONArray) v;
            Object array = Array.newInstance(t.getComponentType(), a.length());
            for (int i = 0; i < a.length(); i++)
                Array.set(array, i, fromValue(a.get(i), t.getComponentType()));
            return array;
        }
        // A nested object is built through its no-argument constructor and filled the same way.
        return fromJson((JSONObject) v, t.getDeclaredConstructor().newInstance());
    }

    /** The entity of that kind and ID, or blank (ID 0) when there is none. */
    <T> T get(String kind, long id, T blank) {
        // entry gives null for a missing, deleted or other-kind entry, and fromJson then only
        // fills defaults, so the ID stays 0.
        return fromJson(entry(id, kind), blank);
    }

    long add(String kind, BaseEntry e) {
        // A fresh ID always replaces whatever the entity held.
        e.setID(newID());
        put(String.valueOf(e.ID()), kindOf(kind, toJson(e)));
        return e.ID();
    }

    long edit(String kind, BaseEntry e) {
        // Only a live entry of the same kind is replaced; otherwise nothing is written and 0 comes
        // back.
        if (entry(e.ID(), kind) == null)
            return 0;
        put(String.valueOf(e.ID()), kindOf(kind, toJson(e)));
        return e.ID();
    }

    boolean delete(String kind, long id) {
        // A missing, deleted or other-kind entry gives false and writes nothing.
        if (entry(id, kind) == null)
            return false;
        remove(String.valueOf(id));
        return true;
    }

    static JSONObject kindOf(String kind, JSONObject j) {
        try {
            return j.put("kind", kind);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entities of a kind that the active user may see, by their Order, then by ID. */
    <T extends BaseEntry> List<T> entities(String kind, Class<T> type) {
        return entities(list(kind), type);
    }

    <T extends BaseEntry> List<T> entities(List<JSONObject> entries, Class<T> type) {
        List<T> list = new ArrayList<>();
        try {
            for (JSONObject e : entries) {
                T entity = fromJson(e, type.getDeclaredConstructor().newInstance());
                // The admin sees everything; any other user misses hidden entries unless they own
                // them.
                if (activeUser == 0 || !entity.Hidden() || entity.OwnerID() == activeUser)
                    list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Entities without an Order field all count as 0, so they fall back to ID order.
        list.sort((a, b) -> orderOf(a) == orderOf(b) ? Long.compare(a.ID(), b.ID()) : Integer.compare(orderOf(a), orderOf(b)));
        return list;
    }

    private static int orderOf(BaseEntry e) {
        return e instanceof Account ? ((Account) e).Order : e instanceof AccountGroup ? ((AccountGroup) e).Order
                : e instanceof Category ? ((Category) e).Order : 0;
    }

    /** Sets one field of a stored entry, when it changes. */
    void change(JSONObject e, String field, Object value) {
        // Compared as strings, as in set, so an unchanged value writes nothing.
        if (String.valueOf(value).equals(String.valueOf(e.opt(field))))
            return;
        try {
            // The entry is copied before the change, so the object in entries, and any undo value
            // that points to it, stays as it was.
            put(e.getString("ID"), new JSONObject(e.toString()).put(field, value));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The entries of a kind whose field holds that ID. */
    List<JSONObject> referring(String kind, String field, long id) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : list(kind))
            if (e.optLong(field) == id)
                list.add(e);
        return list;
    }

    long defaultCurrency() {
        // A missing setting gives 0.
        return ((Number) setting("DefaultCurrencyID", 0L)).longValue();
    }

    // ---- exchange rates: "rate:from:to" holds how much of "to" one "from" is worth

    double rate(long from, long to) {
        if (from == to)
            return 1;
        // A stored pair in either direction comes before any route through the default currency.
        Double direct = pair(from, to);
        if (direct != null)
            return direct;
        long base = defaultCurrency();
        Double a = from == base ? Double.valueOf(1) : pair(from, base);
        Double b = to == base ? Double.valueOf(1) : pair(to, base);
        // A cross rate through the default currency. Example: one from worth 2 base and one to
        // worth 4 base give 0.5; a missing leg counts as 1.
        return (a == null ? 1 : a) / (b == null ? 1 : b);
    }

    private Double pair(long from, long to) {
        JSONObject e = entry("rate:" + from + ":" + to);
        if (e != null)
            return e.optDouble("v");
        e = entry("rate:" + to + ":" + from);
        // The reverse pair is inverted: 0.5 stored for to:from gives 2; a reverse value of 0
        // counts as missing.
        return e != null && e.optDouble("v") != 0 ? 1 / e.optDouble("v") : null;
    }

    void setRate(long from, long to, double value, boolean auto) {
        // The reverse key is deleted, so only one direction holds the rate and pair cannot find
        // two that disagree.
        remove("rate:" + to + ":" + from);
        try {
            put("rate:" + from + ":" + to, new JSONObject().put("kind", "rate").put("v", value).put("auto", auto));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accounts and categories

    /** What a transaction adds to an account: its target amount in, its withdraw amount out. */
    static double signed(Transaction t, long account) {
        // Example: a transfer of 100 out of A and 90 into B gives -100 for A, 90 for B and 0 for
        // any other account.
        return (t.TargetAccountID == account ? t.TargetAmount : 0) - (t.WithdrawAccountID == account ? t.WithdrawAmount : 0);
    }

    /** The accounts' balances: initial balances and the transactions up to the end of that day. */
    Map<Long, Double> balances(List<Account> accounts, long lastDay) {
        Map<Long, Double> balances = new LinkedHashMap<>();
        for (Account account : accounts)
            balances.put(account.ID(), account.InitialBalance);
        // Each transaction is applied to every listed account, and signed gives 0 for accounts it
        // does not touch.
        for (Transaction t : entities("transaction", Transaction.class))
            if (day(t.Date) <= lastDay)
                for (Map.Entry<Long, Double> balance : balances.entrySet())
                    balance.setValue(balance.getValue() + signed(t, balance.getKey()));
        return balances;
    }

    /** The parent of a category (its RootID); 0 for a root or an unknown ID. */
    long parent(long id) {
        JSONObject e = entry(id, "category");
        return e == null ? 0 : e.optLong("RootID");
    }

    /** The ancestor of a category that sits right under rootID (under a root for 0); 0 when there is none. */
    long topParent(long id, long rootID) {
        // Walks up RootID links and returns the child of the parent that matched. Example:
        // category 50 under 40, which sits under the category root, gives 40 for that root; for
        // rootID 0, any parent id at or below PROJECT_ROOT counts as a root.
        for (long parent = parent(id); parent != 0; id = parent, parent = parent(id))
            if (rootID == 0 ? parent <= DataBase.PROJECT_ROOT : parent == rootID || (rootID == DataBase.CATEGORY_ROOT
                    && (parent == DataBase.INCOME_ROOT || parent == DataBase.EXPENSE_ROOT)))
                return id;
        return 0;
    }

    // ---- transactions, templates and schedules

    /** A template: its transaction (with the template's ID) and its schedule. */
    static ScheduleTransaction template(JSONObject e) {
        ScheduleTransaction template = new ScheduleTransaction();
        template.mTransaction = fromJson(e, new Transaction());
        // A template without a stored schedule gets a blank one.
        template.mSchedule = e != null && e.has("Schedule") ? fromJson(e.optJSONObject("Schedule"), new Schedule()) : new Schedule();
        return template;
    }

    static JSONObject template(Transaction transaction, Schedule schedule) {
        try {
            // The schedule is nested under Schedule in the same entry, so a template is a single
            // key.
            return kindOf("template", toJson(transaction)).put("Schedule", toJson(schedule));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    List<ScheduleTransaction> templates() {
        List<ScheduleTransaction> templates = new ArrayList<>();
        for (Transaction t : entities("template", Transaction.class))
            templates.add(template(entry(t.ID(), "template")));
        return templates;
    }

    /** Whether a schedule falls on a day: from its BeginDate on, up to its EndDate when it ends. */
    static boolean occurs(Schedule s, long day) {
        long begin = day(s.BeginDate);
        // Days before BeginDate never match, and EndDate applies only when End is set.
        if (day < begin || (s.End && day > day(s.EndDate)))
            return false;
        Calendar c = calendar(new Date(day * DAY));
        switch (s.ScheduleType) {
            case Schedule.ST_ONCE:
                return day == begin;
            case Schedule.ST_DAILY:
                // Day is the step in days, at least 1. Example: begin day 100 and Day 3 match days
                // 100, 103 and 106.
                return (day - begin) % Math.max(s.Day, 1) == 0;
            // Weeks follow calendar(): they start on Monday, and week 1 holds at least four days.
            // Example: Monday (DAY_OF_WEEK 2) maps to index (2+5)%7 = 0, and Sunday (1) maps to 6.
            case Schedule.ST_WEEKLY:
                // WeekDays from Monday; WeekType 1 odd, 2 even weeks only.
                return s.WeekDays[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7]
                        && (s.WeekType == 0 || c.get(Calendar.WEEK_OF_YEAR) % 2 == s.WeekType % 2);
            case Schedule.ST_MONTHLY:
                // MonthDay 32 is the last day of the month, 33 the one before; 31 in a shorter month its last.
                int last = c.getActualMaximum(Calendar.DATE);
                // Example: in a 30-day month, MonthDay 31 and 32 both give 30, and 33 gives 29.
                int monthDay = s.MonthDay == 32 ? last : s.MonthDay == 33 ? last - 1 : Math.min(s.MonthDay, last);
                return s.Months[c.get(Calendar.MONTH)] && c.get(Calendar.DATE) == monthDay;
            default:
                return false;
        }
    }

    /** The first day from `from` on that the schedule falls on, or -1. */
    static long next(Schedule s, long from) {
        long day = Math.max(from, day(s.BeginDate));
        // The search gives up 800 days past its start, or once it passes EndDate, and then returns
        // -1.
        for (long limit = day + 800; day <= limit && !(s.End && day > day(s.EndDate)); day++)
            if (occurs(s, day))
                return day;
        return -1;
    }

    /** The template occurrences between two days, as planned transactions (ID and ScheduleID the template's). */
    List<Transaction> planned(long fromDay, long toDay) {
        List<Transaction> planned = new ArrayList<>();
        for (ScheduleTransaction template : templates())
            for (long day = Math.max(fromDay, day(template.mSchedule.BeginDate)); day <= toDay; day++)
                if (occurs(template.mSchedule, day)) {
                    // Each occurrence gets a fresh object, because each receives its own Date and
                    // later its own Amount and Balance.
                    Transaction t = fromJson(entry(template.mTransaction.ID(), "template"), new Transaction());
                    t.Date = new Date(day * DAY);
                    t.ScheduleID = t.ID();
                    t.IsGhost = true;
                    t.IsGhostSchedule = template.mSchedule.Ghost;
                    planned.add(t);
                }
        return planned;
    }

    /**
     * The transactions that touch the accounts (all when none are given) from the first day to the
     * last, oldest first: Amount is what each adds to the accounts, in the currency, and Balance
     * the accounts' balance after it (opening[0] the one before the first day). With planned, the
     * template occurrences too, which count in the balance only after today. filters: category,
     * family, payee and project (0 for any), each matching its sub-categories too.
     */
    List<Transaction> rows(long currency, long fromDay, long toDay, long[] accounts, long[] filters, boolean planned, double[] opening) {
        Map<Long, Double> rates = new LinkedHashMap<>();
        for (Account account : entities("account", Account.class))
            if (accounts.length == 0 || Arrays.stream(accounts).anyMatch(id -> id == account.ID())) {
                rates.put(account.ID(), rate(account.CurrencyID, currency));
                // opening[0] is added to here, so it has to start at 0 to become the sum of
                // initial balances.
                opening[0] += account.InitialBalance * rates.get(account.ID());
            }
        List<Transaction> all = entities("transaction", Transaction.class);
        if (planned)
            all.addAll(planned(fromDay, toDay));
        // On the same date, real transactions come before planned ones, since false sorts before
        // true.
        all.sort((a, b) -> a.Date.equals(b.Date) ? Boolean.compare(a.IsGhost, b.IsGhost) : a.Date.compareTo(b.Date));
        long today = day(DataBase.CurrentDate());
        double balance = opening[0];
        List<Transaction> rows = new ArrayList<>();
        for (Transaction t : all) {
            // Transactions that touch none of the accounts are skipped before they change the
            // balance.
            if (!rates.containsKey(t.WithdrawAccountID) && !rates.containsKey(t.TargetAccountID))
                continue;
            t.Amount = 0;
            for (Map.Entry<Long, Double> rate : rates.entrySet())
                t.Amount += signed(t, rate.getKey()) * rate.getValue();
            long day = day(t.Date);
            // Planned occurrences up to today are listed but do not move the balance.
            if (!t.IsGhost || day > today)
                balance += t.Amount;
            // Each transaction before fromDay updates the opening, so opening[0] ends as the
            // balance when the range starts.
            if (day < fromDay)
                opening[0] = balance;
            t.Balance = balance;
            // The balance runs over every transaction, filtered or not, so Balance stays the
            // accounts' real balance on a filtered list.
            if (day >= fromDay && day <= toDay && under(t.CategoryID, filters[0]) && under(t.FamilyID, filters[1])
                    && under(t.PayeeID, filters[2]) && under(t.ProjectID, filters[3]))
                rows.add(t);
        }
        return rows;
    }

    /** Whether a category is the filter or below it (any category for filter 0). */
    boolean under(long id, long filter) {
        return filter == 0 || id == filter || topParent(id, filter) != 0;
    }

    /**
     * The account's transactions that are not reconciled, up to a day (with includeFuture, later
     * ones too): root (Balance the reconciled balance, Amount that plus the cleared ones listed, as
     * the screen totals the ticked rows) > days > transactions, and splits holding their
     * transactions; unticked (uncleared) ones disabled.
     */
    Node reconciliation(Account account, long lastDay, boolean includeFuture) {
        Node root = node(Node.ROOT, 0, new Date(lastDay * DAY));
        root.Balance = account.InitialBalance;
        Map<Long, Node> days = new java.util.TreeMap<>();
        Map<Long, Node> splits = new LinkedHashMap<>();
        for (Transaction t : entities("transaction", Transaction.class)) {
            double amount = signed(t, account.ID());
            if (t.WithdrawAccountID != account.ID() && t.TargetAccountID != account.ID())
                continue;
            // Reconciled transactions go into the reconciled balance and are not listed;
            // unreconciled ones after lastDay are dropped unless includeFuture is set.
            if (t.Cleared == Transaction.CS_RECONCILED || day(t.Date) > lastDay && !includeFuture) {
                root.Balance += t.Cleared == Transaction.CS_RECONCILED ? amount : 0;
                continue;
            }
            Node n = node(Node.TRANSACTION, t.ID(), t.Date);
            n.Transaction = t;
            n.Amount = amount;
            n.Quantity = t.Quantity;
            n.Disabled = t.Cleared == Transaction.CS_NON_CLEARED;
            root.Amount += n.Disabled ? 0 : amount;
            // Days are kept in a TreeMap, so root.AllNodes comes out oldest day first.
            Node parent = days.computeIfAbsent(day(t.Date), day -> node(Node.DAY, 0, new Date(day * DAY)));
            if (t.SplitID != 0) {
                Node split = splits.get(t.SplitID);
                if (split == null) {
                    splits.put(t.SplitID, split = add(parent, node(Node.SPLIT, t.SplitID, t.Date)));
                    split.Split = fromJson(entry(t.SplitID, "split"), new Split());
                    split.Split.Cleared = t.Cleared;
                }
                // The split keeps the lowest Cleared value of its transactions and is disabled
                // when that value is CS_NON_CLEARED.
                split.Split.Cleared = Math.min(split.Split.Cleared, t.Cleared);
                split.Disabled = split.Split.Cleared == Transaction.CS_NON_CLEARED;
                parent = split;
            }
            add(parent, n);
        }
        // Adds the reconciled balance to the cleared sum. Example: reconciled 1000 plus cleared
        // +50 and -20 gives Amount 1030.
        root.Amount += root.Balance;
        root.AllNodes = days.values().toArray(new Node[0]);
        return root;
    }

    private static Node node(int type, long id, Date date) {
        Node node = new Node();
        node.Type = type;
        node.ID = id;
        node.Date = date;
        node.AllNodes = new Node[0];
        return node;
    }

    private static Node add(Node parent, Node child) {
        parent.AllNodes = Arrays.copyOf(parent.AllNodes, parent.AllNodes.length + 1);
        parent.AllNodes[parent.AllNodes.length - 1] = child;
        // The child is returned so the caller can use it as a parent, as the split node is.
        return child;
    }

    // ---- loans

    /** A loan with what has been paid (its transactions' income less expense, in its currency) and what remains of RepayAmount. */
    Loan loan(Loan loan, boolean withTransactions) {
        List<Transaction> payments = new ArrayList<>();
        for (Transaction t : entities("transaction", Transaction.class))
            if (loan.ID() != 0 && t.LoanID == loan.ID() && t.ID() != loan.InitialTransaction) {
                // The target account supplies the currency when there is one, otherwise the
                // withdraw account does.
                long account = t.TargetAccountID != 0 ? t.TargetAccountID : t.WithdrawAccountID;
                double amount = t.TargetAmount - t.WithdrawAmount;
                // A positive CurrencyAmount is already in the loan's currency and takes the
                // transaction's sign; otherwise the amount is converted at the stored rate.
                // Example: 90 withdrawn with CurrencyAmount 100 gives -100.
                t.Amount = t.CurrencyAmount > 0 ? Math.signum(amount) * t.CurrencyAmount
                        : amount * rate(get("account", account, new Account()).CurrencyID, loan.CurrencyID);
                payments.add(t);
            }
        // Oldest first, so each payment's Remainder is what was left right after it.
        payments.sort((a, b) -> a.Date.compareTo(b.Date));
        for (Transaction t : payments) {
            // Paid is computed and never stored, so a loan read by fromJson starts from 0 here.
            loan.Paid += t.Amount;
            t.Remainder = loan.RepayAmount - loan.Paid;
        }
        loan.Remainder = loan.RepayAmount - loan.Paid;
        // Listed newest first.
        Collections.reverse(payments);
        loan.Transactions = withTransactions ? payments.toArray(new Transaction[0]) : new Transaction[0];
        return loan;
    }

    // ---- budgets

    /** The days {first, last} of the budget period that holds the day, moved by shift periods. */
    static long[] period(Budget b, long day, int shift) {
        Calendar c = calendar(new Date(day * DAY));
        int months;
        switch (b.Interval) {
            case Budget.BI_DAY:
                // Daily periods: shift moves by whole days.
                return new long[]{day + shift, day + shift};
            case Budget.BI_WEEK:
            case Budget.BI_FORTNIGHT:
            case Budget.BI_FORTNIGHT_ODD:
            case Budget.BI_FORTNIGHT_EVEN:
                // Weeks from Monday; fortnights from the week of BeginDate, or from odd or even weeks.
                int length = b.Interval == Budget.BI_WEEK ? 7 : 14;
                // Steps back to Monday. Example: a Wednesday (DAY_OF_WEEK 4) goes back (4+5)%7 = 2
                // days.
                long monday = day - (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                if (b.Interval == Budget.BI_FORTNIGHT) {
                    long anchor = day(b.BeginDate);
                    anchor -= (calendar(new Date(anchor * DAY)).get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    // floorDiv also works for days before the anchor. Example: with the anchor on
                    // day 100, Monday 121 maps to 114 and Monday 93 maps to 86.
                    monday = anchor + Math.floorDiv(monday - anchor, 14) * 14;
                } else if (length == 14 && c.get(Calendar.WEEK_OF_YEAR) % 2 != (b.Interval == Budget.BI_FORTNIGHT_ODD ? 1 : 0))
                    monday -= 7;
                return new long[]{monday + shift * length, monday + shift * length + length - 1};
            case Budget.BI_MONTH:
                months = 1;
                break;
            case Budget.BI_QUARTER:
                months = 3;
                break;
            case Budget.BI_YEAR:
                months = 12;
                break;
            default:
                // Custom and other intervals use the budget's own begin and end days, and shift
                // has no effect.
                return new long[]{day(b.BeginDate), day(b.EndDate)};
        }
        c.set(Calendar.DATE, 1);
        // Goes back to the first month of the quarter or year, then moves by shift periods.
        // Example: quarters and a day in May (MONTH 4): 4 % 3 = 1 gives April, and shift -1 gives
        // January.
        c.add(Calendar.MONTH, -(c.get(Calendar.MONTH) % months) + shift * months);
        long begin = day(c.getTime());
        c.add(Calendar.MONTH, months);
        // The last day is the day before the next period begins.
        return new long[]{begin, day(c.getTime()) - 1};
    }

    private boolean matches(BudgetFilter f, Transaction t) {
        switch (f.Type) {
            case BudgetFilter.BF_ACCOUNT:
                return t.WithdrawAccountID == f.TypeID || t.TargetAccountID == f.TypeID;
            case BudgetFilter.BF_FAMILY:
                return under(t.FamilyID, f.TypeID);
            case BudgetFilter.BF_PAYEE:
                return under(t.PayeeID, f.TypeID);
            case BudgetFilter.BF_TAG:
                return Arrays.stream(t.Tags).anyMatch(tag -> under(tag, f.TypeID));
            case BudgetFilter.BF_PROJECT:
                return under(t.ProjectID, f.TypeID);
            default:
                // Category filters, and any type not listed above, test CategoryID.
                return under(t.CategoryID, f.TypeID);
        }
    }

    /**
     * What a transaction adds to a budget, in its currency, or null when it does not count: its
     * sides (expense, income, transfer, loan, uncleared, custom box), its category, family, payee,
     * project and tags (each with what is below them), and its filters (one of the included ones
     * of each type, none of the excluded); drill: category, family, payee, project to narrow to.
     */
    Double budgetAmount(Budget b, Transaction t, long[] drill) {
        // A transaction that is not a transfer and has no withdraw account counts as income.
        boolean transfer = t.isTransfer(), income = !transfer && t.WithdrawAccountID == 0;
        if (transfer ? !b.bTransfers : income ? !b.bIncome : !b.bExpenses)
            return null;
        if ((t.LoanID != 0 && !b.bLoans) || (b.bExcludeUncleared && t.Cleared == Transaction.CS_NON_CLEARED)
                || (b.bExcludeCustom && t.CustomCheckBox) || (b.bIncludeCustom && !t.CustomCheckBox))
            return null;
        long[] ids = {t.CategoryID, t.FamilyID, t.PayeeID, t.ProjectID};
        long[] wanted = {b.CategoryID, b.FamilyID, b.PayeeID, b.ProjectID};
        // The budget's own ids and the drill ids must each contain the transaction's id; 0 accepts
        // any.
        for (int i = 0; i < ids.length; i++)
            if (!under(ids[i], wanted[i]) || !under(ids[i], drill[i]))
                return null;
        // Every tag of the budget must be met by some tag of the transaction.
        for (long tag : b.Tags)
            if (Arrays.stream(t.Tags).noneMatch(id -> under(id, tag)))
                return null;
        Set<Integer> included = new HashSet<>(), met = new HashSet<>();
        List<Long> accounts = new ArrayList<>();
        // A matching excluded filter rejects the transaction at once. Included filters are grouped
        // by type, and each included type needs at least one match.
        for (BudgetFilter f : b.Filters) {
            if (f.Exclude && matches(f, t))
                return null;
            if (!f.Exclude) {
                included.add(f.Type);
                if (matches(f, t))
                    met.add(f.Type);
                if (f.Type == BudgetFilter.BF_ACCOUNT)
                    accounts.add(f.TypeID);
            }
        }
        // Example: included accounts A and B plus payee P pass a transaction from A to payee P,
        // but not one from A to another payee.
        if (!met.containsAll(included))
            return null;
        double amount = 0;
        // When account filters are included, only the listed accounts add. A transfer with both
        // sides listed nets its two amounts, each converted from its own account's currency.
        for (long account : new long[]{t.WithdrawAccountID, t.TargetAccountID})
            if (account != 0 && (accounts.isEmpty() || accounts.contains(account)))
                amount += (account == t.TargetAccountID ? t.TargetAmount : -t.WithdrawAmount)
                        * rate(get("account", account, new Account()).CurrencyID, b.CurrencyID);
        return amount;
    }

    /**
     * Works out a budget's periods: History[0] the one holding today, History[i] i before it, back
     * to its first entry or its begin date; Forecast 12 periods ahead down to the current one last.
     * A period's Amount is Value (negative for an expense budget, whose Value may hold the plain
     * amount), with Accumulate plus what was left of up to AccumulateDepth periods before (all for
     * 0); FactAmount the sum of what counts, Remainder the difference, and its Transactions newest
     * first with Remainder as it stood after each. Ahead, the template occurrences after today
     * count too, giving ForecastAmount for the current period.
     */
    Budget budget(Budget b, long[] drill) {
        long today = day(DataBase.CurrentDate());
        boolean custom = b.Interval == Budget.BI_CUSTOM;
        List<Transaction> counted = new ArrayList<>();
        // Without a begin date, the history reaches back to the oldest counted transaction, or
        // only to today when nothing counts.
        long first = b.bBeginDate ? day(b.BeginDate) : today;
        for (Transaction t : entities("transaction", Transaction.class)) {
            Double amount = budgetAmount(b, t, drill);
            if (amount != null) {
                t.Amount = amount;
                counted.add(t);
                first = b.bBeginDate ? first : Math.min(first, day(t.Date));
            }
        }
        List<Transaction> planned = new ArrayList<>();
        // Planned occurrences run from tomorrow to the end of the 12th period ahead, or to the end
        // of the custom period.
        for (Transaction t : planned(today + 1, period(b, today, custom ? 0 : 12)[1])) {
            Double amount = budgetAmount(b, t, drill);
            if (amount != null) {
                t.Amount = amount;
                planned.add(t);
            }
        }
        int back = 0;
        // Counts periods back to the one that holds first. Example: monthly, today in the sixth
        // month and first in the third gives back 3.
        while (!custom && period(b, today, -back)[0] > first)
            back++;
        double value = b.IsBudget() ? -Math.abs(b.Value) : b.Value;
        b.Forecast = new BudgetHistory[custom ? 1 : 13];
        // Forecast[0] is 12 periods ahead and the last element is the current period, and each
        // includes planned occurrences.
        for (int k = b.Forecast.length - 1; k >= 0; k--)
            b.Forecast[b.Forecast.length - 1 - k] = history(b, period(b, today, k), value, counted, planned);
        b.History = new BudgetHistory[back + 1];
        // Built oldest first, so each goal can use the FactAmount of the earlier periods already
        // filled in.
        for (int k = back; k >= 0; k--) {
            double goal = value;
            for (int j = k + 1; b.Accumulate && j <= back && (b.AccumulateDepth == 0 || j - k <= b.AccumulateDepth); j++)
                goal += value - b.History[j].FactAmount;
            // History leaves out planned occurrences.
            b.History[k] = history(b, period(b, today, -k), goal, counted, new ArrayList<>());
        }
        BudgetHistory now = b.Forecast[b.Forecast.length - 1];
        // The current forecast period takes History[0]'s accumulated goal, so its FactAmount,
        // planned ones included, is measured against the same goal.
        now.Amount = b.History[0].Amount;
        now.Remainder = now.FactAmount - now.Amount;
        b.ForecastAmount = now.FactAmount;
        return b;
    }

    private BudgetHistory history(Budget b, long[] days, double goal, List<Transaction> counted, List<Transaction> planned) {
        BudgetHistory h = new BudgetHistory();
        h.BeginDate = new Date(days[0] * DAY);
        h.EndDate = new Date(days[1] * DAY);
        h.Amount = goal;
        // inRange is false for periods wholly before BeginDate or after EndDate when those limits
        // are set.
        h.inRange = b.Interval == Budget.BI_CUSTOM || ((!b.bBeginDate || days[1] >= day(b.BeginDate))
                && (!b.bEndDate || days[0] <= day(b.EndDate)));
        List<Transaction> list = new ArrayList<>();
        for (List<Transaction> from : Arrays.asList(counted, planned))
            for (Transaction t : from)
                if (day(t.Date) >= days[0] && day(t.Date) <= days[1])
                    list.add(t);
        list.sort((x, y) -> x.Date.compareTo(y.Date));
        for (Transaction t : list) {
            h.FactAmount += t.Amount;
            t.Remainder = h.FactAmount - goal;
        }
        h.Remainder = h.FactAmount - goal;
        Collections.reverse(list);
        h.Transactions = list.toArray(new Transaction[0]);
        return h;
    }

    // ---- category trees

    /**
     * The categories under a root or category (root 4 holds the income and expense ones too); with
     * a currency, each with the amount of its tree over the current interval and the goals of the
     * budgets set on its tree for their current period, and the root's MaxAmount the largest goal.
     */
    Node grouped(long rootID, long currency) {
        // For an id above PROJECT_ROOT, the tree is the parent of its top ancestor; that tree
        // decides which transaction field is compared.
        long tree = rootID > DataBase.PROJECT_ROOT ? parent(topParent(rootID, 0)) : rootID;
        int field = tree == DataBase.FAMILY_ROOT ? 1 : tree == DataBase.PAYEE_ROOT ? 2 : tree == DataBase.PROJECT_ROOT ? 3
                : tree == DataBase.TAG_ROOT ? 4 : 0;
        List<Transaction> transactions = new ArrayList<>();
        long from = day(DataBase.IntervalBegin()), to = day(DataBase.IntervalEnd());
        // Without a currency, no transactions or budgets are loaded and every amount stays 0.
        for (Transaction t : currency == 0 ? new ArrayList<Transaction>() : entities("transaction", Transaction.class))
            if (day(t.Date) >= from && day(t.Date) <= to) {
                t.Amount = 0;
                for (long account : new long[]{t.WithdrawAccountID, t.TargetAccountID})
                    if (account != 0)
                        t.Amount += (account == t.TargetAccountID ? t.TargetAmount : -t.WithdrawAmount)
                                * rate(get("account", account, new Account()).CurrencyID, currency);
                transactions.add(t);
            }
        List<Budget> budgets = currency == 0 ? new ArrayList<>() : entities("budget", Budget.class);
        for (Budget b : budgets)
            b.Value = budget(b, new long[4]).History[0].Amount * rate(b.CurrencyID, currency);
        return grouped(rootID, field, transactions, budgets);
    }

    private Node grouped(long rootID, int field, List<Transaction> transactions, List<Budget> budgets) {
        Node root = node(Node.ROOT, rootID, null);
        for (Category category : entities("category", Category.class)) {
            long parent = category.RootID;
            // Only direct children are taken, with the income and expense roots counting as
            // children of the category root; each child recurses for its own subtree.
            if (parent == rootID || (rootID == DataBase.CATEGORY_ROOT && (parent == DataBase.INCOME_ROOT || parent == DataBase.EXPENSE_ROOT))) {
                Node node = add(root, grouped(category.ID(), field, transactions, budgets));
                node.Type = Node.CATEGORY;
                node.Category = category;
                // Amount sums every transaction whose field lies under this category, so it covers
                // the whole subtree.
                for (Transaction t : transactions)
                    if (uses(field, new long[]{t.CategoryID, t.FamilyID, t.PayeeID, t.ProjectID}, t.Tags, category.ID()))
                        node.Amount += t.Amount;
                for (Budget b : budgets)
                    if (uses(field, new long[]{b.CategoryID, b.FamilyID, b.PayeeID, b.ProjectID}, b.Tags, category.ID()))
                        node.Budget += b.Value;
                // Only budget goals feed MaxAmount, passed up from each subtree; transaction
                // amounts do not.
                root.MaxAmount = Math.max(root.MaxAmount, Math.max(Math.abs(node.Budget), node.MaxAmount));
            }
        }
        return root;
    }

    /** Whether the field (category, family, payee, project, or 4 the tags) holds the category or one below it. */
    private boolean uses(int field, long[] ids, long[] tags, long category) {
        return field == 4 ? Arrays.stream(tags).anyMatch(id -> under(id, category)) : under(ids[field], category);
    }

    // ---- users and access

    /** Writable for the admin (user 0); another user may not write a read-only entry that someone else owns. */
    boolean readOnly(BaseEntry e) {
        // Another user may still write a read-only entry they own.
        return readOnly || (activeUser != 0 && e.ReadOnly() && e.OwnerID() != activeUser);
    }

    // ---- dates: wall-clock time stored as UTC, day = time / DAY

    static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Monday-first weeks with at least four days in week 1 give the week numbers that the odd
        // and even week rules use.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        c.setTime(date);
        return c;
    }

    static long now() {
        long now = System.currentTimeMillis();
        // The local wall-clock time written as if it were UTC, which is how dates are stored.
        return now + TimeZone.getDefault().getOffset(now);
    }

    static long day(Date date) {
        // floorDiv puts instants before the epoch on the right day: -1 ms is day -1, not day 0.
        return Math.floorDiv(date.getTime(), DAY);
    }
}
