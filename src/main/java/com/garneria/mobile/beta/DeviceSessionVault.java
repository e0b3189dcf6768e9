/*
 * Keeps one device credential JSON object encrypted with AES-GCM under an Android Keystore key and
 * stores the ciphertext in a private SharedPreferences file. save validates the credential,
 * encrypts it and writes an iv/body envelope. read reverses that, validates again and wipes the
 * stored data through clear on any failure.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class DeviceSessionVault {
    /**
     * Serves both as the Keystore alias and as the SharedPreferences file name.
     */
    private static final String KEY = "orbuy-member-device-v1";

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The existing key is reused so envelopes written earlier can still be decrypted.
        if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    static JSONObject read(Context context) {
        try {
            String stored = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString("data", "");
            if (stored.isEmpty()) return null;
            JSONObject envelope = new JSONObject(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
            JSONObject value = new JSONObject(new String(cipher.doFinal(Base64.decode(envelope.getString("body"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
            // Only lowercase hex passes: a 32-character selector, a 64-character secret, and
            // positive users_id and expires_at. optLong gives 0 for a missing field, so a missing
            // field fails here.
            if (!value.optString("selector").matches("[a-f0-9]{32}") || !value.optString("secret").matches("[a-f0-9]{64}") || value.optLong("users_id") < 1 || value.optLong("expires_at") < 1) throw new Exception("Invalid device credential");
            return value;
        } catch (Exception ignored) {
            // Unreadable, undecryptable or invalid data is deleted, so the next read finds nothing
            // and returns null at once.
            clear(context);
            return null;
        }
    }

    static void save(Context context, JSONObject value) throws Exception {
        if (!value.optString("selector").matches("[a-f0-9]{32}") || !value.optString("secret").matches("[a-f0-9]{64}") || value.optLong("users_id") < 1 || value.optLong("expires_at") < 1) throw new Exception("Invalid device credential");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one. getIV is read after init and stored with
        // the body because read needs it to decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        JSONObject envelope = new JSONObject()
            .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .put("body", Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        // commit writes synchronously and returns false on failure, which becomes an IOException
        // so the caller knows nothing was persisted.
        if (!context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putString("data", envelope.toString()).commit()) throw new IOException("Device credential not saved");
    }

    static void clear(Context context) {
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private DeviceSessionVault() {}
}
