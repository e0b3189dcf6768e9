/*
 * Keeps one encrypted JSON payload in the no-backup directory. save encrypts it with AES-GCM and
 * writes the IV followed by the ciphertext atomically. read reverses this, drops stale or
 * unreadable data and returns the payload only to its owner. clear deletes the payload only when
 * both owner and nonce match. All three methods synchronize on the class.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class TransferStore {
    /**
     * This label is bound as associated data on both encryption and decryption, so data sealed
     * under a different label fails authentication.
     */
    static final String AAD = "sample-transfer-v1";

    static File file(Context context) { return new File(context.getNoBackupFilesDir(), "listing-transfer-v1.bin"); }

    static synchronized void save(Context context, JSONObject payload) throws Exception {
        byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
        // The 8 MiB plaintext cap keeps the blob under read's 9 MiB bound, because GCM adds only a
        // 12-byte IV and a 16-byte tag.
        if (json.length > 8 * 1024 * 1024) throw new IOException("Transfer too large");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, ListingDraft.key());
        cipher.updateAAD(AAD.getBytes(StandardCharsets.UTF_8));
        byte[] combined = cipher.doFinal(json);
        AtomicFile atomic = new AtomicFile(file(context));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(cipher.getIV());
            output.write(combined);
            atomic.finishWrite(output);
        } catch (Exception e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
    }

    static synchronized JSONObject read(Context context, String owner) throws Exception {
        if (!file(context).exists()) return null;
        // Any failure, such as a wrong key, tampered bytes or bad JSON, deletes the stored data
        // before the exception is rethrown.
        try {
            byte[] encrypted;
            try (InputStream input = new AtomicFile(file(context)).openRead()) { encrypted = NativeApi.bounded(input, 9 * 1024 * 1024); }
            // The first 12 bytes are the IV written by save. 28 bytes is that IV plus the 128-bit
            // tag, the smallest valid blob.
            if (encrypted.length < 28) throw new IOException("Transfer corrupt");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, ListingDraft.key(), new GCMParameterSpec(128, Arrays.copyOf(encrypted, 12)));
            cipher.updateAAD(AAD.getBytes(StandardCharsets.UTF_8));
            JSONObject payload = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(encrypted, 12, encrypted.length)), StandardCharsets.UTF_8));
            long age = System.currentTimeMillis() - payload.optLong("created");
            // Ages from minus 5 minutes to 24 hours (86,400,000 ms) are accepted. A payload
            // without "created" reads as 0, so its age is the whole clock value and it is deleted.
            if (age > 24L * 60L * 60L * 1000L || age < -5L * 60L * 1000L) { new AtomicFile(file(context)).delete(); return null; }
            // An owner mismatch returns null but leaves the data in place.
            return owner.equals(payload.optString("owner")) ? payload : null;
        } catch (Exception e) { new AtomicFile(file(context)).delete(); throw e; }
    }

    /**
     * clear runs read's full checks first. The class lock is reentrant, so this call to read does
     * not block.
     */
    static synchronized void clear(Context context, String owner, String nonce) throws Exception {
        JSONObject payload = read(context, owner);
        if (payload != null && nonce.equals(payload.optString("nonce"))) new AtomicFile(file(context)).delete();
    }

    private TransferStore() {}
}
