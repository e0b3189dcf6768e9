package com.garneria.mobile.beta;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Chat and inbox copy for one language, read from the bundled messenger.json ({lang:{key:text}}),
 * the same table MainActivity.messengerText reads. ChatActivity has no MainActivity, so this reads
 * the asset itself.
 */
final class MessengerCopy {
  private final JSONObject values;

  MessengerCopy(Context context, String lang) {
    try (InputStream input = context.getAssets().open("messenger.json")) {
      // 2 << 20 is the same 2 MiB limit MainActivity applies to each bundled JSON asset.
      values = new JSONObject(new String(NativeApi.bounded(input, 2 << 20), StandardCharsets.UTF_8))
          .getJSONObject(Routes.language(lang));
    } catch (Exception error) {
      // As in MainActivity, nothing can be labelled without the bundled copy.
      throw new IllegalStateException("Bundled content unavailable", error);
    }
  }

  /**
   * A missing key shows the key itself.
   */
  String get(String key) {
    return values.optString(key, key);
  }

  /**
   * A refusal whose reason is a key of the table (such as "invalid_photo") shows that text; other
   * refusals the generic "rejected" text. Anything else failed on the way, so it reads as a
   * connection problem.
   */
  String error(Exception e) {
    if (e instanceof NativeApi.Rejected) {
      String reason = ((NativeApi.Rejected) e).reason;
      return values.has(reason) ? get(reason) : get("rejected");
    }
    return get("connection");
  }
}
