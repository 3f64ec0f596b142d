/*
 * Part of the backend stand-in (see StubServer): the student's notifications.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

class Inbox {
    private final StubServer server;

    Inbox(StubServer server) {
        this.server = server;
        server.routes.put("getNotificationsData.php", this::notifications);
        server.routes.put("markNotificationAsRead.php", this::markRead);
        server.routes.put("deleteNotification.php", this::delete);
    }

    private JSONArray all() throws Exception {
        return server.data.getJSONArray("notifications");
    }

    private Object notifications(StubServer.Call call) throws Exception {
        JSONArray mine = StubServer.filter(all(), "uid", call.get("uid"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < mine.length(); i++) {
            JSONObject item = new JSONObject(mine.getJSONObject(i).toString());
            item.remove("uid");
            list.put(item);
        }
        return StubServer.result(true, list.length() + " notifications").put("notifications", list);
    }

    /** The caller's notification with the id sent, or null. */
    private JSONObject mine(StubServer.Call call) throws Exception {
        JSONObject item = StubServer.find(all(), "notification_id", call.getInt("notification_id"));
        return item != null && item.getString("uid").equals(call.get("uid")) ? item : null;
    }

    private Object markRead(StubServer.Call call) throws Exception {
        JSONObject item = mine(call);
        if (item == null) return StubServer.result(false, "Notification not found");
        item.put("is_read", true);
        return StubServer.result(true, "Marked as read");
    }

    private Object delete(StubServer.Call call) throws Exception {
        JSONObject item = mine(call);
        if (item != null) all().remove(indexOf(item));
        // A repeated delete of the same notification still succeeds.
        return StubServer.result(true, "Notification deleted");
    }

    private int indexOf(JSONObject item) throws Exception {
        for (int i = 0; i < all().length(); i++) {
            if (all().get(i) == item) return i;
        }
        return -1;
    }
}
