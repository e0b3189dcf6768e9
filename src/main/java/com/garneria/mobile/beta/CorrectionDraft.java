/*
 * Keeps one encrypted photo-correction draft per owner under no-backup storage, sealed with an
 * AES-GCM key from the Android keystore. An owner id is derived from an item and its receipt;
 * callers then claim an editing slot with activate, and saveForm, freeze, next and clear act only
 * while that slot's nonce is still current. A submission moves through freeze (phase "uncertain"),
 * confirmed (phase "confirmed" with a server result) and next, which drops the operation and
 * installs a fresh form. Each write is checked by decrypting the file back, and read rejects any
 * draft whose schema, owner, form or operation breaks the limits.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class CorrectionDraft {
  /**
   * Keystore alias for the draft key; the same text plus ":" and the owner is used as GCM
   * associated data, so a file renamed to another owner fails authentication.
   */
  private static final String KEY = "orbuy-photo-corrections-v1";
  /**
   * Maps each owner to the nonce of its latest activate call; held in memory only and touched
   * solely from synchronized methods.
   */
  private static final Map<String, String> EDITORS = new HashMap<>();

  static String owner(Context context, String item) throws Exception {
    JSONObject packet = PrivateHistory.find(context, item);
    String receipt = packet.optString("receipt");
    // A missing receipt yields "" from optString and fails the 64-hex pattern, so both unknown
    // items and malformed ids throw here.
    if (!item.matches("[a-f0-9]{32}") || !receipt.matches("[a-f0-9]{64}")) {
      throw new IOException("Missing receipt");
    }
    // Hashing "item:receipt" gives a 64-hex id that file() accepts as a file name.
    byte[] hash = MessageDigest.getInstance("SHA-256")
      .digest((item + ":" + receipt).getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    // Masking with 255 makes each byte an int in 0..255, so every byte prints as exactly two hex
    // digits.
    for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 255));
    return out.toString();
  }

  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The keystore must be loaded before containsAlias or getKey can be used.
    store.load(null);
    // The first call creates the key and later calls reuse it, so all drafts share one key.
    if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore"
    );
    generator.init(new KeyGenParameterSpec.Builder(
        KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return generator.generateKey();
  }

  static File directory(Context context) {
    // Lives under the no-backup directory, so drafts are left out of automatic backups.
    return new File(context.getNoBackupFilesDir(), "photo-corrections-v1");
  }

  static File file(Context context, String owner) {
    // Only 64 lowercase hex characters pass, so the name can never contain a path separator.
    if (!owner.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
    return new File(directory(context), owner + ".bin");
  }

  static boolean exists(Context context, String owner) {
    File file = file(context, owner);
    // AtomicFile can leave a ".bak" copy after an interrupted write and restores it on openRead,
    // so that copy also counts as an existing draft.
    return file.exists() || new File(file.getPath() + ".bak").exists();
  }

  synchronized static String activate(String owner) {
    String nonce = PlusScreens.nonce();
    // Replaces any earlier nonce, so a previous editor's calls start failing the active check.
    EDITORS.put(owner, nonce);
    return nonce;
  }

  synchronized static void release(String owner, String nonce) {
    // Removes the claim only when this nonce still owns it, so a stale editor cannot evict a newer
    // one.
    if (nonce.equals(EDITORS.get(owner))) EDITORS.remove(owner);
  }

  synchronized static boolean active(String owner, String nonce) {
    return nonce.equals(EDITORS.get(owner));
  }

  static JSONObject form() {
    try {
      // These defaults pass read's form checks: empty strings are allowed in a form, unlike in a
      // snapshot.
      return new JSONObject().put("photo", "1").put("type", 0)
        .put("part", "").put("value", "").put("reason", "");
    } catch (JSONException failure) {
      throw new IllegalStateException(failure);
    }
  }

  synchronized static JSONObject read(Context context, String owner) throws Exception {
    if (!exists(context, owner)) {
      // A fresh draft without an operation; nothing is written until a save.
      return new JSONObject().put("schema", 1).put("owner", owner).put("form", form());
    }
    byte[] payload;
    try (InputStream input = new AtomicFile(file(context, owner)).openRead()) {
      payload = NativeApi.bounded(input, 20480);
    }
    // 28 bytes is the 12-byte IV plus the 16-byte (128-bit) tag, the smallest possible file.
    if (payload.length < 28) throw new IOException("Unreadable correction draft");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      new GCMParameterSpec(128, Arrays.copyOf(payload, 12))
    );
    // Must match the associated data used by write exactly, or doFinal throws.
    cipher.updateAAD(("orbuy-photo-corrections-v1:" + owner)
      .getBytes(StandardCharsets.UTF_8));
    JSONObject draft = new JSONObject(new String(
      cipher.doFinal(Arrays.copyOfRange(payload, 12, payload.length)),
      StandardCharsets.UTF_8
    ));
    // The instanceof test rejects values such as "1" or 1.0 that getInt would otherwise coerce to
    // 1.
    if (!(draft.get("schema") instanceof Integer) || draft.getInt("schema") != 1
        || !owner.equals(draft.optString("owner"))) {
      throw new IOException("Unknown correction draft");
    }
    JSONObject form = draft.getJSONObject("form");
    for (String field : new String[] { "photo", "part", "value", "reason" }) {
      // form.get throws when a field is missing, so absent fields are rejected too.
      if (!(form.get(field) instanceof String)) throw new IOException("Invalid form");
    }
    // type must be 0, 1 or 2 and photo at most 3 characters.
    if (!(form.get("type") instanceof Integer) || form.getInt("type") < 0
        || form.getInt("type") > 2 || form.getString("photo").length() > 3
        || form.getString("part").length() > 80
        || form.getString("value").length() > 400
        || form.getString("reason").length() > 600) {
      throw new IOException("Invalid form limits");
    }
    if (draft.has("operation")) {
      JSONObject operation = draft.getJSONObject("operation");
      JSONObject target = operation.getJSONObject("snapshot");
      // The operation's nonce must equal its snapshot's, and a "confirmed" phase additionally
      // needs a valid result.
      if (!operation.getString("nonce").matches("[a-f0-9]{32}")
          || !operation.getString("nonce").equals(target.getString("nonce"))
          ||
          !Arrays.asList("uncertain", "confirmed").contains(operation.getString("phase"))) {
        throw new IOException("Invalid correction operation");
      }
      validate(target);
      if (operation.getString("phase").equals("confirmed")) {
        validateResult(operation.getJSONObject("result"));
      }
    }
    return draft;
  }

  static void validate(JSONObject snapshot) throws Exception {
    // getInt runs first and throws on non-numeric values; the instanceof check then rejects
    // coerced ones like "3".
    int imageIndex = snapshot.getInt("image_index");
    if (!(snapshot.get("image_index") instanceof Integer)
        || imageIndex < 0 || imageIndex > 29
        || !snapshot.getString("nonce").matches("[a-f0-9]{32}")
        || !Arrays.asList("detail", "ocr", "brand").contains(snapshot.getString("field"))) {
      throw new IOException("Invalid correction");
    }
    // Paired by index with fields: part up to 80, value up to 400, reason up to 600 characters,
    // matching the form limits.
    int[] limits = { 80, 400, 600 };
    String[] fields = { "part", "value", "reason" };
    for (int index = 0; index < fields.length; index += 1) {
      String value = snapshot.getString(fields[index]);
      // Blank text is refused; (?s) lets the scan cross line breaks, and tab, LF and CR remain
      // allowed while other control characters and angle brackets are rejected.
      if (value.trim().isEmpty() || value.length() > limits[index]
          || value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f<>].*")) {
        throw new IOException("Invalid correction text");
      }
    }
    // Caps the whole snapshot at 4096 UTF-8 bytes after serialization.
    if (snapshot.toString().getBytes(StandardCharsets.UTF_8).length > 4096) {
      throw new IOException("Correction too large");
    }
  }

  static void validateResult(JSONObject result) throws Exception {
    // A result needs a 32-hex id, one of four states and a revision of at least 1.
    if (!result.getString("id").matches("[a-f0-9]{32}")
        || !Arrays.asList("pending", "approved", "rejected", "retired")
        .contains(result.getString("state")) || result.getInt("revision") < 1) {
      throw new IOException("Invalid correction receipt");
    }
  }

  private static void write(Context context, String owner, JSONObject draft)
      throws Exception {
    byte[] plain = draft.toString().getBytes(StandardCharsets.UTF_8);
    // With the 12-byte IV and 16-byte tag, the largest file is 16412 bytes, below the 20480 passed
    // when reading.
    if (plain.length > 16384) throw new IOException("Draft too large");
    File folder = directory(context);
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new IOException("Draft directory unavailable");
    }
    File[] files = folder.listFiles((directory, name) -> name.endsWith(".bin"));
    // A new owner is refused when 50 or more drafts exist or the listing fails; an existing owner
    // may always rewrite.
    if (!exists(context, owner) && (files == null || files.length >= 50)) {
      throw new IOException("Draft capacity reached");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher picks a fresh one per write, read back through getIV.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(("orbuy-photo-corrections-v1:" + owner)
      .getBytes(StandardCharsets.UTF_8));
    byte[] encrypted = cipher.doFinal(plain);
    AtomicFile atomic = new AtomicFile(file(context, owner));
    FileOutputStream output = null;
    try {
      // Stored layout: IV followed by ciphertext with tag.
      output = atomic.startWrite();
      output.write(cipher.getIV());
      output.write(encrypted);
      atomic.finishWrite(output);
    } catch (Exception failure) {
      // Discards the partial new file, leaving the previous draft intact.
      if (output != null) atomic.failWrite(output);
      throw failure;
    }
    // Runs after finishWrite, so a mismatch is reported although the new file has already replaced
    // the old one.
    if (!MessageDigest.isEqual(plain, decrypt(context, owner))) {
      throw new IOException("Correction draft readback failed");
    }
  }

  /**
   * Same decryption as read, returning raw bytes without parsing or validation.
   */
  private static byte[] decrypt(Context context, String owner) throws Exception {
    byte[] payload;
    try (InputStream input = new AtomicFile(file(context, owner)).openRead()) {
      payload = NativeApi.bounded(input, 20480);
    }
    if (payload.length < 28) throw new IOException("Unreadable correction draft");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      new GCMParameterSpec(128, Arrays.copyOf(payload, 12))
    );
    cipher.updateAAD(("orbuy-photo-corrections-v1:" + owner)
      .getBytes(StandardCharsets.UTF_8));
    return cipher.doFinal(Arrays.copyOfRange(payload, 12, payload.length));
  }

  synchronized static boolean saveForm(Context context, String owner, String nonce,
      JSONObject form) throws Exception {
    // A stale editor gets false here rather than an exception.
    if (!active(owner, nonce)) return false;
    JSONObject draft = read(context, owner);
    draft.put("form", new JSONObject(form.toString()));
    write(context, owner, draft);
    return true;
  }

  synchronized static JSONObject freeze(Context context, String owner, String nonce,
      JSONObject form, JSONObject snapshot) throws Exception {
    if (!active(owner, nonce)) throw new IOException("Inactive editor");
    validate(snapshot);
    JSONObject draft = read(context, owner);
    // Any operation, even a confirmed one, blocks a new freeze until next removes it.
    if (draft.has("operation")) throw new IOException("Previous operation unresolved");
    JSONObject operation = new JSONObject()
      .put("nonce", snapshot.getString("nonce"))
      .put("phase", "uncertain")
      .put("snapshot", new JSONObject(snapshot.toString()));
    draft.put("form", new JSONObject(form.toString())).put("operation", operation);
    write(context, owner, draft);
    return operation;
  }

  synchronized static boolean confirmed(Context context, String owner, String nonce,
      JSONObject result) throws Exception {
    // No editor check here: the draft is matched only by the operation nonce, returning false when
    // no draft exists or the nonces differ.
    validateResult(result);
    if (!exists(context, owner)) return false;
    JSONObject draft = read(context, owner);
    JSONObject operation = draft.optJSONObject("operation");
    if (operation == null || !nonce.equals(operation.optString("nonce"))) return false;
    operation.put("phase", "confirmed").put("result", new JSONObject(result.toString()));
    write(context, owner, draft);
    return true;
  }

  synchronized static void next(
    Context context,
    String owner,
    String nonce,
    JSONObject form
  ) throws Exception {
    if (!active(owner, nonce)) throw new IOException("Inactive editor");
    JSONObject draft = read(context, owner);
    JSONObject operation = draft.optJSONObject("operation");
    // Only a confirmed operation may be dropped; an uncertain one keeps blocking the next form.
    if (operation == null || !"confirmed".equals(operation.optString("phase"))) {
      throw new IOException("Unresolved submission");
    }
    draft.remove("operation");
    draft.put("form", new JSONObject(form.toString()));
    write(context, owner, draft);
  }

  synchronized static void clear(Context context, String owner, String nonce)
      throws Exception {
    if (!active(owner, nonce)) throw new IOException("Inactive editor");
    // AtomicFile.delete removes the ".bak" copy as well, which the exists check then confirms.
    new AtomicFile(file(context, owner)).delete();
    if (exists(context, owner)) throw new IOException("Draft not cleared");
  }

  synchronized static void clearAll(Context context) {
    // Drops every editor claim; the keystore key itself is kept.
    EDITORS.clear();
    File[] files = directory(context).listFiles();
    if (files == null) return;
    for (File file : files) {
      // Deletes only drafts and their ".bak" or ".new" companions, leaving other files in the
      // directory.
      if (file.getName().matches("[a-f0-9]{64}\\.bin(?:\\.bak|\\.new)?")) {
        file.delete();
      }
    }
  }

  /**
   * Not instantiable; all members are static.
   */
  private CorrectionDraft() {}
}
