/*
 * Stores listing drafts as AES-GCM encrypted files in the no-backup directory, one file per nonce,
 * using an Android Keystore key with KEY as both alias and associated data. save builds a JSON
 * record of owner, kind, fields, Base64 photos, nonce and time, then writes the IV followed by the
 * ciphertext through AtomicFile. The per-file read decrypts and validates a record. It deletes
 * expired, future-dated or unreadable files and filters by owner. The newest-draft lookup, the
 * drafts list, nonce lookups, clearing and previews are all built on it.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted, app-private listing drafts, each bound to one account and expiring after TTL. */
final class ListingDraft {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; read deletes a draft once it is at least this old.
     */
    static final long TTL = 24L * 60 * 60 * 1000;
    /**
     * Changing this value selects a different key and different associated data, so existing
     * drafts fail decryption and read deletes them.
     */
    static final String KEY = "orbuy-listing-draft-v1";

    private ListingDraft() {}

    /**
     * The no-backup directory keeps the drafts out of device backups. Each draft has its own file,
     * named by its nonce.
     */
    static File file(Context context, String nonce) {
        return new File(context.getNoBackupFilesDir(), "listing-draft-v1-" + nonce + ".bin");
    }

    private static File[] files(Context context) {
        File[] found = context.getNoBackupFilesDir().listFiles(
            (folder, name) -> name.startsWith("listing-draft-v1-") && name.endsWith(".bin"));
        // listFiles returns null when the directory cannot be listed; an empty array lets callers
        // loop zero times instead.
        return found == null ? new File[0] : found;
    }

    /**
     * Reuses the keystore entry if present, otherwise generates a GCM, no-padding AES key; the
     * cipher mode and padding in save and read must match these settings.
     */
    static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        return generator.generateKey();
    }

    static synchronized void save(
        Context context,
        String owner,
        String form,
        JSONObject fields,
        List<MediaPreparer.Photo> photos,
        String acceptedHash
    ) throws Exception {
        // Rejects an empty owner, more than 8 photos, or fields whose JSON text exceeds 10,000
        // characters, before anything is encrypted or written.
        if (owner.isEmpty() || photos.size() > 8 || fields.toString().length() > 10_000) {
            throw new IOException("Invalid draft");
        }
        JSONArray encoded = new JSONArray();
        for (MediaPreparer.Photo photo : photos) {
            // Each photo must be at most 614,400 bytes and pass allowedImage; a rejected photo
            // throws before the file is opened, so the stored version is untouched.
            if (photo.jpeg.length > 600 * 1024 || !MediaPreparer.allowedImage(photo.jpeg)) {
                throw new IOException("Invalid image");
            }
            encoded.put(Base64.encodeToString(photo.jpeg, Base64.NO_WRAP));
        }
        // The nonce field repeats acceptedHash, which also names the file, so a nonce lookup can
        // confirm that a file's content matches its name.
        JSONObject draft = new JSONObject()
            .put("owner", owner)
            .put("kind", form)
            .put("fields", fields)
            .put("photos", encoded)
            .put("nonce", acceptedHash)
            .put("time", System.currentTimeMillis());
        // No IV is passed in, so the cipher creates its own; it is written ahead of the ciphertext
        // and read splits it off as the first 12 bytes.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The same associated data is fed before decryption; any difference makes the tag check
        // fail.
        cipher.updateAAD(KEY.getBytes(StandardCharsets.UTF_8));
        byte[] protectedBytes = cipher.doFinal(draft.toString().getBytes(StandardCharsets.UTF_8));
        // The previous version of this draft stays intact until finishWrite succeeds.
        AtomicFile out = new AtomicFile(file(context, acceptedHash));
        FileOutputStream stream = null;
        try {
            stream = out.startWrite();
            stream.write(cipher.getIV());
            stream.write(protectedBytes);
            out.finishWrite(stream);
        } catch (Exception error) {
            // failWrite discards the partial new file; the error is then rethrown to the caller.
            if (stream != null) out.failWrite(stream);
            throw error;
        }
    }

    /**
     * The owner's newest live draft, for the sell form's resume prompt and the variant form.
     */
    static synchronized JSONObject read(Context context, String owner) throws Exception {
        JSONObject newest = null;
        // An unreadable file is deleted by read and its exception ends the whole lookup; expired
        // and other owners' drafts only yield null.
        for (File file : files(context)) {
            JSONObject draft = read(file, owner);
            if (draft != null && (newest == null || draft.optLong("time") > newest.optLong("time"))) newest = draft;
        }
        return newest;
    }

    private static synchronized JSONObject read(File file, String owner) throws Exception {
        if (!file.exists()) return null;
        try {
            // Reads the file with a limit of 8 * 1024 * 1024 bytes.
            byte[] bytes = NativeApi.bounded(new AtomicFile(file).openRead(), 8 * 1024 * 1024);
            // 28 bytes is the 12-byte IV plus the 16-byte tag, the size of an encrypted empty
            // record.
            if (bytes.length < 28) throw new IOException("Invalid draft");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                128, Arrays.copyOf(bytes, 12)));
            cipher.updateAAD(KEY.getBytes(StandardCharsets.UTF_8));
            JSONObject draft = new JSONObject(new String(
                cipher.doFinal(Arrays.copyOfRange(bytes, 12, bytes.length)),
                StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            long saved = draft.optLong("time");
            // A draft saved at time t and read at t + 86,400,000 is expired, since the difference
            // equals TTL. Times more than 300,000 ms ahead of the clock also count as invalid. A
            // missing time reads as 0 and is always expired.
            if (now - saved >= TTL || saved > now + 5 * 60 * 1000L) {
                new AtomicFile(file).delete();
                return null;
            }
            // A draft belonging to another owner is left on disk and merely hidden.
            if (!owner.equals(draft.optString("owner"))) return null;
            JSONArray photos = draft.getJSONArray("photos");
            if (photos.length() > 8) throw new IOException("Invalid draft");
            for (int index = 0; index < photos.length(); ++index) {
                String encoded = photos.getString(index);
                // 800 * 1024 = 819,200 characters is exactly the Base64 length of a 614,400-byte
                // photo, so longer text is rejected before decoding.
                if (encoded.length() > 800 * 1024) throw new IOException("Invalid image");
                byte[] image = Base64.decode(encoded, Base64.NO_WRAP);
                if (!MediaPreparer.allowedImage(image) || image.length > 600 * 1024) {
                    throw new IOException("Invalid image");
                }
            }
            return draft;
        } catch (Exception error) {
            // Any failure, whether I/O, tag mismatch, bad JSON or a rejected photo, removes the
            // file before rethrowing, so the same bad file is not hit again.
            new AtomicFile(file).delete();
            throw error;
        }
    }

    static synchronized void clear(Context context, String nonce) {
        // Deletes the file named by the nonce without checking owner or content; clearMatching
        // adds those checks.
        new AtomicFile(file(context, nonce)).delete();
    }

    /**
     * Deletes only a readable draft of this owner whose nonce matches, and says whether it did.
     * The read itself deletes unreadable drafts and throws.
     */
    static synchronized boolean clearMatching(Context context, String owner, String acceptedHash)
        throws Exception {
        // A missing draft, another owner's draft, or a nonce mismatch returns false without
        // deleting anything.
        if (read(context, owner, acceptedHash) == null) return false;
        clear(context, acceptedHash);
        return true;
    }

    /**
     * The drafts page's records of the owner's live drafts, newest first. An unreadable draft is
     * already deleted by read, so it is not listed.
     */
    static JSONArray list(Context context, String owner, String query) {
        List<JSONObject> records = new ArrayList<>();
        for (File file : files(context)) {
            // Exceptions are swallowed so that one bad file only drops out of the list; read has
            // already deleted it.
            try {
                JSONObject draft = read(file, owner);
                if (draft == null) continue;
                JSONObject fields = draft.getJSONObject("fields");
                String title = fields.optString("display_title");
                if (title.isEmpty()) title = fields.optString("title");
                // Matching is case-insensitive, and an empty query matches every title because
                // contains("") is true.
                if (!title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
                // marker and time both carry the saved timestamp.
                records.add(new JSONObject().put("nonce", draft.optString("nonce")).put("marker", draft.optLong("time"))
                    .put("kind", draft.optString("kind")).put("title", title)
                    .put("amount", fields.optString("asking_price")).put("currency", fields.optString("currency"))
                    .put("photo_count", draft.getJSONArray("photos").length()).put("time", draft.optLong("time"))
                    .put("pending", fields.optBoolean("draft_pending")));
            } catch (Exception ignored) {
            }
        }
        // Sorts by descending time, so the newest draft comes first.
        records.sort((first, second) -> Long.compare(second.optLong("time"), first.optLong("time")));
        return new JSONArray(records);
    }

    static JSONObject read(Context context, String owner, String nonce) throws Exception {
        JSONObject draft = read(file(context, nonce), owner);
        // Requires the stored nonce to equal the one naming the file.
        return draft != null && nonce.equals(draft.optString("nonce")) ? draft : null;
    }

    static boolean clearListed(Context context, String owner, JSONObject record) throws Exception {
        return clearMatching(context, owner, record.getString("nonce"));
    }

    static Bitmap preview(Context context, String owner, JSONObject record, int size) throws Exception {
        JSONObject draft = read(context, owner, record.getString("nonce"));
        JSONArray photos = draft == null ? new JSONArray() : draft.getJSONArray("photos");
        // Returns null when there is no matching draft or it has no photos; otherwise only the
        // first photo is decoded for the thumbnail.
        return photos.length() == 0 ? null
            : SellingFlow.thumbnail(Base64.decode(photos.getString(0), Base64.NO_WRAP), size);
    }
}
