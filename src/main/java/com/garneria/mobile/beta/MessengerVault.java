/*
 * Stores per-owner JSON caches as AES-GCM encrypted files in the app's no-backup directory, using
 * an Android Keystore key created on first use. file() checks the owner and slot and maps them to
 * an AtomicFile named by a SHA-256 hash. save() wraps the data in an envelope holding the hashed
 * owner, the slot and an expiry, encrypts it and writes it atomically. read() reverses this and
 * drops envelopes that are expired or mismatched; read, save and clear are synchronized on the
 * class, so they run one at a time.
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
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class MessengerVault {

  private static final String KEY = "orbuy-messenger-v1";

  static String digest(String value) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte item : bytes) {
      // Masking with 255 turns the signed byte into 0..255, so -1 prints as "ff"; Locale.ROOT
      // keeps the digits stable under any device locale.
      hex.append(String.format(Locale.ROOT, "%02x", item & 255));
    }
    return hex.toString();
  }

  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore must be loaded before it can be queried.
    store.load(null);
    // Reuses the key under the alias if present; otherwise it generates an AES key limited to GCM
    // without padding.
    if (store.containsAlias(KEY)) {
      return (SecretKey) store.getKey(KEY, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore"
    );
    generator.init(
      new KeyGenParameterSpec.Builder(
        KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    );
    return generator.generateKey();
  }

  private static AtomicFile file(Context context, String owner, String slot)
    throws Exception {
    // Owner must be 1 to 200 characters, and slot must be a fixed name or a thread-/draft- prefix
    // followed by 32 lowercase hex digits.
    if (owner == null || owner.isEmpty() || owner.length() > 200 || !slot.matches("(?:inbox|intake-receipts|thread-[a-f0-9]{32}|draft-[a-f0-9]{32})")) {
      throw new IOException("Invalid cache identity");
    }
    File root = new File(context.getNoBackupFilesDir(), "messenger-v1");
    if (!root.isDirectory() && !root.mkdirs()) {
      throw new IOException("Cache unavailable");
    }
    // For example, owner "a" with slot "inbox" is stored as the 64-hex hash of "a:inbox" plus
    // ".json".
    return new AtomicFile(new File(root, digest(owner + ":" + slot) + ".json"));
  }

  static synchronized JSONObject read(Context context, String owner, String slot) {
    try {
      AtomicFile atomic = file(context, owner, slot);
      byte[] bytes;
      try (InputStream input = atomic.openRead()) {
        bytes = NativeApi.bounded(input, 4_194_304);
      }
      JSONObject document = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag length must match what save() produced, and doFinal fails if the IV or
      // body was altered.
      cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        new GCMParameterSpec(128, Base64.decode(document.getString("iv"), Base64.NO_WRAP))
      );
      JSONObject envelope = new JSONObject(
        new String(
          cipher.doFinal(Base64.decode(document.getString("body"), Base64.NO_WRAP)),
          StandardCharsets.UTF_8
        )
      );
      // An expiry equal to now already counts as expired; a mismatch or expiry deletes the file.
      if (!digest(owner).equals(envelope.getString("owner"))
        || !slot.equals(envelope.getString("slot"))
        || envelope.getLong("expires") <= System.currentTimeMillis()) {
        atomic.delete();
        return null;
      }
      return envelope.getJSONObject("data");
    } catch (Exception error) {
      return null;
    }
  }

  static synchronized void save(
    Context context,
    String owner,
    String slot,
    JSONObject data
  ) throws Exception {
    AtomicFile atomic = file(context, owner, slot);
    // Drafts last 86,400,000 ms (24 hours) and every other slot 604,800,000 ms (7 days) from the
    // save.
    long expires = System.currentTimeMillis() + (
      slot.startsWith("draft-") ? 86_400_000L : 604_800_000L
    );
    byte[] plain = new JSONObject()
      .put("owner", digest(owner))
      .put("slot", slot)
      .put("expires", expires)
      .put("data", data)
      .toString()
      .getBytes(StandardCharsets.UTF_8);
    // With the 16-byte tag and Base64, 2,800,000 bytes become at most 3,733,356 characters, which
    // is under read()'s 4,194,304 bound.
    if (plain.length > 2_800_000) {
      throw new IOException("Draft too large");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Initialising without parameters lets the keystore pick a fresh IV, which getIV() then stores
    // beside the body.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    JSONObject document = new JSONObject()
      .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .put("body", Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP));
    FileOutputStream output = null;
    try {
      // failWrite discards the partial file and keeps the previous version, and the error is still
      // rethrown.
      output = atomic.startWrite();
      output.write(document.toString().getBytes(StandardCharsets.UTF_8));
      atomic.finishWrite(output);
    } catch (Exception error) {
      if (output != null) {
        atomic.failWrite(output);
      }
      throw error;
    }
  }

  static synchronized void clear(Context context, String owner, String slot) {
    try {
      file(context, owner, slot).delete();
    } catch (Exception ignored) {
      // Best-effort removal.
    }
  }
}
