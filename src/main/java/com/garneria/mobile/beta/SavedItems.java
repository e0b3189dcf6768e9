/*
 * Keeps a list of saved items as a JSON array string under one SharedPreferences key and checks
 * every read, so corrupt or ambiguous data is reported as unreadable instead of being silently
 * replaced. Each entry is identified by its url and fingerprinted with a SHA-256 marker of its
 * key-sorted JSON. The write paths (setExpected, removeExpected, toggle) compare that marker with
 * the caller's expected one before changing anything, which works like compare-and-set. The
 * non-private methods lock on the class, and each successful write notifies the registered
 * observers.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Saved public products/articles only, kept as a JSON array in SharedPreferences.
public final class SavedItems {
    private static final String FILE = "saved_public_items";
    private static final String KEY = "items";
    /**
     * Each save stores a fresh random UUID under this key, so saving the same item again yields a
     * different marker.
     */
    private static final String VERSION = "_orbuy_saved_version";
    private static final int MAX_CHARS = 262144;
    /**
     * Stored strings longer than this are treated as unreadable.
     */
    private static final int MAX_READ_CHARS = 1_500_000;
    public static final int LIMIT = 80;
    /**
     * A copy-on-write set lets changed() iterate while observers are added or removed, even from
     * inside a callback.
     */
    private static final Set<Observer> OBSERVERS = new CopyOnWriteArraySet<>();

    interface Observer { void changed(); }
    static final class Failure extends IllegalStateException {
        Failure(String msg) { super(msg); }
    }

    static final class Snapshot {
        final JSONArray items;
        final boolean readable;
        /**
         * The exact stored string, which write uses both for its size comparison and as the value
         * to restore if a commit fails.
         */
        final String raw;
        Snapshot(JSONArray items, boolean readable, String raw) {
            this.items = items;
            this.readable = readable;
            this.raw = raw;
        }
        /**
         * Returns -1 for an unreadable snapshot, so callers can tell it apart from an empty list.
         */
        int count() { return readable ? items.length() : -1; }
    }

    static final class Entry {
        final JSONObject value;
        final String marker;

        Entry(JSONObject value) {
            // The string round-trip gives a separate object, and the marker is computed from that
            // copy.
            this.value = copy(value);
            this.marker = marker(this.value);
        }
    }

    private SavedItems() {}

    static void observe(Observer o) { OBSERVERS.add(o); }
    static void forget(Observer o) { OBSERVERS.remove(o); }
    private static void changed() {
        for (Observer o : OBSERVERS) {
            // An observer that throws does not stop the others or fail the write that triggered
            // it.
            try { o.changed(); } catch (RuntimeException ignored) {}
        }
    }
    private static JSONObject copy(JSONObject value) {
        try { return new JSONObject(value.toString()); }
        catch (JSONException e) { throw new Failure("saved_invalid"); }
    }
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // Strict validation: a missing key while the prefs file or its backup
    // exists counts as unreadable, as do malformed or duplicate entries.
    private static Snapshot strict(Context c) {
        try {
            SharedPreferences prefs = prefs(c);
            // With no key and neither file present the store is simply new and reads as "[]"; a
            // file without the key means data that could not be loaded.
            if (!prefs.contains(KEY)) {
                File dir = new File(c.getDataDir(), "shared_prefs");
                if (new File(dir, FILE + ".xml").isFile()
                        || new File(dir, FILE + ".xml.bak").isFile()) {
                    throw new Failure("saved_unreadable");
                }
            }
            String raw = prefs.getString(KEY, "[]");
            if (raw == null || raw.length() > MAX_READ_CHARS) throw new Failure("saved_unreadable");
            JSONArray a = new JSONArray(raw);
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject x = a.optJSONObject(i);
                Object url = x == null ? null : x.opt("url");
                // The url must really be a String, so {"url":5} fails even though optString would
                // turn it into "5"; an empty or repeated url also fails.
                if (!(url instanceof String) || x.optString("url").isEmpty()
                        || !seen.add(x.optString("url"))) {
                    throw new Failure("saved_unreadable");
                }
            }
            return new Snapshot(a, true, raw);
        } catch (Failure e) {
            // Rethrown as is, so the catch-all below does not replace it.
            throw e;
        } catch (Exception e) {
            // Any other parse error also counts as unreadable data.
            throw new Failure("saved_unreadable");
        }
    }

    static synchronized Snapshot inspect(Context c) {
        // Turns any Failure into an empty snapshot with readable false and raw "".
        try { return strict(c); }
        catch (Failure e) { return new Snapshot(new JSONArray(), false, ""); }
    }

    /**
     * Gives an empty array both for an empty list and for unreadable data.
     */
    public static synchronized JSONArray read(Context c) { return inspect(c).items; }

    public static synchronized boolean has(Context c, String url) {
        Snapshot s = inspect(c);
        // Unreadable data reports false rather than throwing.
        return s.readable && find(s, url) != null;
    }

    private static Entry find(Snapshot s, String url) {
        for (int i = 0; i < s.items.length(); i++) {
            JSONObject value = s.items.optJSONObject(i);
            if (value != null && url.equals(value.optString("url"))) {
                return new Entry(value);
            }
        }
        return null;
    }

    static synchronized Entry find(Context c, String url) {
        // Uses strict, so unreadable data throws a Failure instead of returning null.
        return find(strict(c), url);
    }

    // Key order is ignored so equal objects yield the same SHA-256 marker.
    private static String canonical(Object value) throws JSONException {
        // Example: {"b":1,"a":[true]} becomes {"a":[true,],"b":1,}; the trailing commas are kept
        // the same way in every output.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> names = new ArrayList<>();
            Iterator<String> it = object.keys();
            while (it.hasNext()) names.add(it.next());
            Collections.sort(names);
            StringBuilder out = new StringBuilder("{");
            for (String name : names) {
                out.append(JSONObject.quote(name)).append(':')
                        .append(canonical(object.get(name))).append(',');
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder out = new StringBuilder("[");
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                out.append(canonical(array.get(i))).append(',');
            }
            return out.append(']').toString();
        }
        // Both Java null and JSONObject.NULL map to the same text.
        if (value == null || value == JSONObject.NULL) return "null";
        return value instanceof String ? JSONObject.quote((String) value) : value.toString();
    }

    private static String marker(JSONObject value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Masking with 0xff keeps negative bytes as two hex digits, giving 64 characters for
            // the 32-byte digest.
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            throw new Failure("saved_invalid");
        }
    }

    private static void write(Context c, Snapshot s, JSONArray updated) {
        String raw = updated.toString();
        // An oversized list may still be written if it is shorter than the stored one.
        if (raw.length() > MAX_CHARS && raw.length() >= s.raw.length()) {
            throw new Failure("saved_capacity");
        }
        SharedPreferences prefs = prefs(c);
        // If the commit fails, the previous string is written back, the call throws, and observers
        // are not notified.
        if (!prefs.edit().putString(KEY, raw).commit()) {
            prefs.edit().putString(KEY, s.raw).commit();
            throw new Failure("saved_storage");
        }
        changed();
    }

    static synchronized boolean setExpected(Context c, JSONObject item,
                                            String type, boolean saved,
                                            String expected) {
        String url = item.optString("url");
        if (!NativeApi.publicUrl(url)
                || !(Arrays.asList("product", "article").contains(type))) {
            throw new Failure("saved_invalid");
        }
        Snapshot before = strict(c);
        Entry current = find(before, url);
        String actual = current == null ? "" : current.marker;
        // An expected value of "" means the caller expects no entry. The method returns false when
        // the stored marker differs, or when the requested state already holds, for example saving
        // a url that is already saved.
        if (!actual.equals(expected) || saved == (current != null)) {
            return false;
        }
        JSONArray next = new JSONArray();
        if (saved) {
            // The count limit is checked only when adding.
            if (before.items.length() >= 80) throw new Failure("saved_capacity");
            JSONObject fresh = copy(item);
            // Only the copy loses "blocks"; the caller's object is unchanged.
            fresh.remove("blocks");
            try {
                fresh.put("saved_kind", type)
                        .put(VERSION, UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new Failure("saved_invalid");
            }
            // The new entry goes first, followed by every other entry whose url differs.
            next.put(fresh);
        }
        for (int i = 0; i < before.items.length(); i++) {
            JSONObject value = before.items.optJSONObject(i);
            // strict has already guaranteed that every element is an object, so value is not null
            // here.
            if (!url.equals(value.optString("url"))) next.put(value);
        }
        write(c, before, next);
        return true;
    }

    static synchronized boolean removeExpected(Context c, Entry expected) {
        Snapshot before = strict(c);
        String url = expected.value.optString("url");
        Entry current = find(before, url);
        // An entry that was saved again since the caller read it has a new UUID and so a different
        // marker, and is left in place.
        if (current == null || !expected.marker.equals(current.marker)) return false;
        JSONArray next = new JSONArray();
        for (int i = 0; i < before.items.length(); i++) {
            JSONObject value = before.items.optJSONObject(i);
            if (!url.equals(value.optString("url"))) next.put(value);
        }
        write(c, before, next);
        return true;
    }

    public static synchronized boolean toggle(Context c, JSONObject item, String type) {
        // Throws on unreadable data, so toggle never overwrites a list it could not read.
        Entry current = find(c, item.optString("url"));
        boolean saved = current == null;
        if (!setExpected(c, item, type, saved, current == null ? "" : current.marker)) {
            // A failed compare becomes a saved_changed failure instead of a silent no-op.
            throw new Failure("saved_changed");
        }
        return saved;
    }
}
