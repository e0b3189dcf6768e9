package com.garneria.mobile.beta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides which chat rooms get a notification from one rooms poll. The cursor, stored per owner
 * by MessageAlerts, is {"seen": {room id: newest marker}}; the marker is last.time, else
 * updated_at, both in epoch seconds. The same data seen twice never notifies twice, whichever of
 * the hub, the push gate or the sync job polled it.
 */
final class AlertPlanner {
  /**
   * Returns [{room, peer}] for each room whose marker moved past the cursor, that has unread
   * messages and is not the room open on screen. The cursor is advanced in place for every room
   * seen, notified or not. The first poll on an empty cursor only records, so signing in on a new
   * device doesn't raise a notice for every old unread room. Only 32-hex room ids are used,
   * because they go into a notification tag and Uri. peer is "" for official rooms.
   */
  static JSONArray next(JSONObject cursor, JSONArray rooms, String activeRoom)
      throws JSONException {
    JSONArray notices = new JSONArray();
    JSONObject seen = cursor.optJSONObject("seen");
    boolean primed = seen != null;
    if (!primed) {
      seen = new JSONObject();
      cursor.put("seen", seen);
    }
    for (int i = 0; rooms != null && i < rooms.length(); i++) {
      JSONObject room = rooms.optJSONObject(i);
      if (room == null) continue;
      String id = room.optString("id");
      if (!id.matches("[a-f0-9]{32}")) continue;
      JSONObject last = room.optJSONObject("last");
      long marker = last != null && last.optLong("time") > 0
          ? last.optLong("time") : room.optLong("updated_at");
      if (marker <= seen.optLong(id)) continue;
      seen.put(id, marker);
      if (primed && room.optInt("unread") > 0 && !id.equals(activeRoom))
        notices.put(new JSONObject().put("room", id)
            .put("peer", room.optBoolean("official") ? "" : room.optString("peer_name")));
    }
    return notices;
  }

  private AlertPlanner() {
  }
}
