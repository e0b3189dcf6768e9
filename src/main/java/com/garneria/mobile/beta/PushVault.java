/*
 * Stores the device's push identity as an AES-GCM encrypted JSON file in the no-backup files
 * directory, with the key kept in the Android Keystore. identity reads the state through read. If
 * the installation or secret value is missing or malformed, it replaces the whole state with fresh
 * random values and writes it back through save. read, save and identity all synchronize on the
 * class, so a read never overlaps a save.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class PushVault {
    /**
     * Keystore alias; the key is created on first use and looked up by this alias after that.
     */
    private static final String KEY = "orbuy-push-device-v1";

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
        // The key is limited to GCM with no padding, the same transformation that read and save
        // request.
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private static AtomicFile file(Context context) {
        // The no-backup directory keeps this file out of automatic backups.
        return new AtomicFile(new File(context.getNoBackupFilesDir(),
                "orbuy-push-device-v1.json"));
    }

    static synchronized JSONObject read(Context context) {
        try (InputStream stream = file(context).openRead()) {
            JSONObject envelope = new JSONObject(new String(
                    NativeApi.bounded(stream, 16 * 1024), StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With the 128-bit tag, a file whose contents were altered fails in doFinal instead of
            // producing garbled JSON.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
            byte[] body = cipher.doFinal(Base64.decode(envelope.getString("body"),
                    Base64.NO_WRAP));
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static synchronized void save(Context context, JSONObject state) throws Exception {
        byte[] plain = state.toString().getBytes(StandardCharsets.UTF_8);
        // The plaintext is capped at 8 KB so that the envelope stays under read's 16 KB bound.
        if (plain.length > 8 * 1024) throw new IOException("Invalid push state");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a new one on every save; it is stored next to the
        // body so read can use it.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        JSONObject envelope = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("body", Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP));
        AtomicFile output = file(context); FileOutputStream stream = null;
        try {
            stream = output.startWrite();
            stream.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (Exception failure) {
            // On failure the partial write is discarded, the previous file stays, and the error is
            // rethrown to the caller.
            if (stream != null) output.failWrite(stream);
            throw failure;
        }
    }

    /**
     * 16 random bytes give 32 lowercase hex characters, exactly the pattern identity checks for.
     */
    static String random() {
        byte[] bytes = new byte[16]; new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    static synchronized JSONObject identity(Context context) throws Exception {
        JSONObject state = read(context);
        // If either field fails the check, the whole state is replaced: other stored fields are
        // dropped and generation restarts at 1.
        if (!state.optString("installation").matches("[a-f0-9]{32}")
                || !state.optString("secret").matches("[a-f0-9]{32}")) {
            state = new JSONObject().put("installation", random())
                    .put("secret", random()).put("generation", 1);
            save(context, state);
        }
        return state;
    }

    private PushVault() { }
}
