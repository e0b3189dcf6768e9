package com.garneria.mobile.beta;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encrypted, app-private draft of the photo-analysis form: up to 30 photos or video frames, the
 * e-mail, the confirm and uncertain flags and, while supplementing, the case and request ids. One
 * draft for the device, expiring like ListingDraft after its TTL.
 */
final class DraftStore {
    static final String KEY = "orbuy-analysis-draft-v1";
    static final int MAX_PHOTOS = 30;
    /**
     * 30 photos of 600 KiB are 24,576,000 base64 characters; 26 MiB leaves room for the rest of the
     * draft, the IV and the tag.
     */
    static final int MAX_BYTES = 26 * 1024 * 1024;

    private DraftStore() {}

    static final class State {
        final List<MediaPreparer.Photo> photos = new ArrayList<>();
        final String email, caseId, requestId;
        final boolean confirm, uncertain;
        final long time;

        State(JSONObject draft) throws Exception {
            JSONArray items = draft.getJSONArray("photos");
            if (items.length() > MAX_PHOTOS) throw new IOException("Invalid draft");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                byte[] jpeg = Base64.decode(item.getString("jpeg"), Base64.NO_WRAP);
                if (jpeg.length > 600 * 1024 || !MediaPreparer.allowedImage(jpeg)) throw new IOException("Invalid image");
                MediaPreparer.Photo photo = new MediaPreparer.Photo(jpeg, item.getString("source"),
                        item.getDouble("seconds"));
                photo.label = item.has("label") ? item.getString("label") : null;
                photos.add(photo);
            }
            email = draft.getString("email");
            confirm = draft.getBoolean("confirm");
            uncertain = draft.getBoolean("uncertain");
            caseId = draft.getString("case");
            requestId = draft.getString("request");
            time = draft.getLong("time");
        }
    }

    /**
     * Copies each Photo as well as the list, because label can still change on the UI thread. The
     * JPEG bytes are shared.
     */
    static List<MediaPreparer.Photo> snapshot(List<MediaPreparer.Photo> photos) {
        List<MediaPreparer.Photo> copy = new ArrayList<>();
        for (MediaPreparer.Photo photo : photos) {
            MediaPreparer.Photo item = new MediaPreparer.Photo(photo.jpeg, photo.source, photo.seconds);
            item.label = photo.label;
            copy.add(item);
        }
        return copy;
    }

    /**
     * time marks this save, so a later clear can tell whether the draft is still this one.
     */
    static void saveAt(Context c, String email, List<MediaPreparer.Photo> photos, boolean confirm,
                       boolean uncertain, long time) throws Exception {
        save(c, email, photos, confirm, uncertain, "", "", time);
    }

    static void saveContinuation(Context c, String email, List<MediaPreparer.Photo> photos,
                                 boolean confirm, boolean uncertain, String caseId,
                                 String requestId) throws Exception {
        save(c, email, photos, confirm, uncertain, caseId, requestId, System.currentTimeMillis());
    }

    /**
     * A form with nothing to bring back removes the draft instead, so the next start does not
     * announce an empty restore.
     */
    private static synchronized void save(Context c, String email, List<MediaPreparer.Photo> photos,
                                          boolean confirm, boolean uncertain, String caseId,
                                          String requestId, long time) throws Exception {
        if (photos.isEmpty() && email.isEmpty() && caseId.isEmpty() && !uncertain) {
            clear(c);
            return;
        }
        if (photos.size() > MAX_PHOTOS) throw new IOException("Invalid draft");
        JSONArray encoded = new JSONArray();
        for (MediaPreparer.Photo photo : photos) {
            if (photo.jpeg.length > 600 * 1024 || !MediaPreparer.allowedImage(photo.jpeg))
                throw new IOException("Invalid image");
            encoded.put(new JSONObject().put("jpeg", Base64.encodeToString(photo.jpeg, Base64.NO_WRAP))
                    .put("source", photo.source).put("seconds", photo.seconds).put("label", photo.label));
        }
        JSONObject draft = new JSONObject().put("email", email).put("photos", encoded)
                .put("confirm", confirm).put("uncertain", uncertain).put("case", caseId)
                .put("request", requestId).put("time", time);
        seal(file(c), KEY, draft.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null when there is no draft. A draft that is expired or stamped more than 5 minutes ahead
     * is deleted and reads as none; an unreadable one is deleted and throws.
     */
    static synchronized State read(Context c) throws Exception {
        try {
            byte[] plain = open(file(c), KEY, MAX_BYTES);
            if (plain == null) return null;
            JSONObject draft = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            long saved = draft.getLong("time");
            if (now - saved >= ListingDraft.TTL || saved > now + 5 * 60 * 1000L) {
                clear(c);
                return null;
            }
            return new State(draft);
        } catch (Exception error) {
            clear(c);
            throw error;
        }
    }

    static synchronized void clear(Context c) {
        new AtomicFile(file(c)).delete();
    }

    /**
     * The no-backup directory keeps the draft out of device backups.
     */
    private static File file(Context c) {
        return new File(c.getNoBackupFilesDir(), "analysis-draft-v1.bin");
    }

    /**
     * Seals plain under ListingDraft's keystore key with label as the AAD, as TransferStore does:
     * the file is the 12-byte IV, then the ciphertext and its 16-byte tag. The previous file stays
     * intact until finishWrite succeeds. PrivateHistory and AccountVault store through it too.
     */
    static void seal(File target, String label, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, ListingDraft.key());
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain);
        AtomicFile out = new AtomicFile(target);
        FileOutputStream stream = null;
        try {
            stream = out.startWrite();
            stream.write(cipher.getIV());
            stream.write(sealed);
            out.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) out.failWrite(stream);
            throw error;
        }
    }

    /**
     * The plaintext of a file written by seal, or null when there is none. A file longer than
     * limit, or one that does not open under label, throws.
     */
    static byte[] open(File source, String label, int limit) throws Exception {
        InputStream input;
        try {
            input = new AtomicFile(source).openRead();
        } catch (FileNotFoundException missing) {
            return null;
        }
        byte[] bytes = NativeApi.bounded(input, limit);
        // 28 bytes is the 12-byte IV plus the 16-byte GCM tag.
        if (bytes.length < 28) throw new IOException("Invalid sealed file");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, ListingDraft.key(), new GCMParameterSpec(128, Arrays.copyOf(bytes, 12)));
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(bytes, 12, bytes.length - 12);
    }
}
