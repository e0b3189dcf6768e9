package com.garneria.mobile.beta;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Keeps chat-draft writes in order. ChatActivity draws a generation on the main thread before it
 * queues each write; a write older than one already stored, or drawn before a clear, is dropped,
 * so a late save never brings back a sent or emptied draft. The draft itself lives in the
 * MessengerVault slot "draft-" + room, where ChatActivity reads it.
 */
final class MessengerDrafts {
  /**
   * Last generation handed out, per "owner:room".
   */
  private static final HashMap<String, Long> issued = new HashMap<>();
  /**
   * Lowest generation still allowed to write, per "owner:room". A write raises it to its own
   * generation, so that generation may be written again; a clear raises it past every one issued.
   */
  private static final HashMap<String, Long> floor = new HashMap<>();

  static synchronized long next(String owner, String room) {
    String key = owner + ":" + room;
    long generation = issued.getOrDefault(key, 0L) + 1;
    issued.put(key, generation);
    return generation;
  }

  /**
   * The class lock is held through the vault write, so a clear can't slip in between the check
   * and the write.
   */
  static synchronized void save(Context context, String owner, String room, long generation,
      JSONObject draft) throws Exception {
    String key = owner + ":" + room;
    if (generation < floor.getOrDefault(key, 0L)) return;
    MessengerVault.save(context, owner, "draft-" + room, draft);
    floor.put(key, generation);
  }

  static synchronized void clear(Context context, String owner, String room) {
    String key = owner + ":" + room;
    floor.put(key, issued.getOrDefault(key, 0L) + 1);
    MessengerVault.clear(context, owner, "draft-" + room);
  }

  private MessengerDrafts() {
  }
}
