/*
 * Part of the backend stand-in (see StubServer): notifications, announcements and the
 * dashboard's popups with the actions taken on them.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class Inbox {
    private final StubServer server;

    Inbox(StubServer server) {
        this.server = server;
        server.routes.put("getNotificationsData.php", this::notifications);
        server.routes.put("markNotificationAsRead.php", this::markRead);
        server.routes.put("deleteNotification.php", this::delete);
        server.routes.put("getAnnouncements.php", this::announcements);
        server.routes.put("getPopupsAPI.php", this::appAndFeePopups);
        server.routes.put("getFeedbackPopupAPI.php", this::feedbackPopups);
        server.routes.put("getSpecialRewardPopupAPI.php", this::rewardPopups);
        server.routes.put("recordPopupActionAPI.php", this::recordAction);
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

    // ---- Announcements ------------------------------------------------------------------------

    /** Active announcements running today, highest priority first, then newest. */
    private Object announcements(StubServer.Call call) throws Exception {
        String today = StubServer.now().substring(0, 10);
        List<JSONObject> running = new ArrayList<>();
        JSONArray all = server.data.getJSONArray("announcements");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            String end = item.optString("end_date");
            if (item.optInt("is_active", 1) == 1 && item.optString("start_date").compareTo(today) <= 0
                    && (end.isEmpty() || end.compareTo(today) >= 0)) running.add(item);
        }
        running.sort(Comparator.comparing((JSONObject a) -> -a.optInt("priority"))
                .thenComparing(a -> a.optString("start_date"), Comparator.reverseOrder()));
        return new JSONArray(running);
    }

    // ---- Popups -------------------------------------------------------------------------------

    /** Whether the student already opened or closed this popup; "remind_later" shows it again. */
    private boolean settled(String uid, String type, long referenceId) throws Exception {
        JSONArray actions = StubServer.filter(server.data.getJSONArray("popup_actions"), "uid", uid);
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            if (action.getString("type").equals(type) && action.getLong("referenceId") == referenceId
                    && !action.getString("action").equals("remind_later")) return true;
        }
        return false;
    }

    private JSONObject popups(String uid, JSONArray candidates) throws Exception {
        JSONArray popups = new JSONArray();
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject popup = candidates.getJSONObject(i);
            if (popup.optBoolean("mandatory") || !settled(uid, popup.getString("type"), popup.getLong("referenceId"))) {
                popups.put(popup);
            }
        }
        return new JSONObject().put("status", "success").put("data", new JSONObject().put("popups", popups));
    }

    private static String display(String date) throws Exception {
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
    }

    private Object appAndFeePopups(StubServer.Call call) throws Exception {
        String uid = call.get("studentUID");
        JSONArray candidates = new JSONArray();
        JSONObject release = server.data.getJSONObject("app_release");
        int versionCode = call.getInt("versionCode");
        if (versionCode < release.getInt("version_code")) {
            candidates.put(new JSONObject().put("type", "app_update").put("referenceId", release.getInt("version_code"))
                    .put("mandatory", versionCode < release.getInt("min_supported_code"))
                    .put("versionNumber", release.getString("version_number")).put("apkName", release.getString("apk_url"))
                    .put("patches", release.getJSONArray("patches")));
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long today = day.parse(StubServer.now().substring(0, 10)).getTime();
        JSONArray fees = StubServer.filter(server.data.getJSONArray("fees"), "uid", uid);
        for (int i = 0; i < fees.length(); i++) {
            JSONObject fee = fees.getJSONObject(i);
            if (fee.getBoolean("paid")) continue;
            int daysToDue = (int) Math.round((day.parse(fee.getString("due_date")).getTime() - today) / 86_400_000.0);
            if (daysToDue > 7) continue;
            candidates.put(new JSONObject().put("type", daysToDue < 0 ? "fee_overdue" : "fee_before_due")
                    .put("referenceId", fee.getInt("id")).put("amount", String.valueOf(fee.getInt("amount")))
                    .put("dueDate", display(fee.getString("due_date"))).put("daysToDue", daysToDue));
        }
        return popups(uid, candidates);
    }

    private Object feedbackPopups(StubServer.Call call) throws Exception {
        String uid = call.get("studentUID"), today = StubServer.now().substring(0, 10);
        JSONArray forms = server.data.getJSONArray("feedback_forms"), candidates = new JSONArray();
        for (int i = 0; i < forms.length(); i++) {
            JSONObject form = forms.getJSONObject(i);
            if (form.getJSONArray("students").toString().contains("\"" + uid + "\"")
                    && form.getString("start_date").compareTo(today) <= 0 && form.getString("end_date").compareTo(today) >= 0) {
                candidates.put(new JSONObject().put("type", "feedback").put("referenceId", form.getInt("id"))
                        .put("formTitle", form.getString("title")).put("endDate", display(form.getString("end_date"))));
            }
        }
        return popups(uid, candidates);
    }

    private Object rewardPopups(StubServer.Call call) throws Exception {
        String uid = call.get("studentUID");
        JSONArray rewards = StubServer.filter(server.data.getJSONArray("special_rewards"), "uid", uid), candidates = new JSONArray();
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject reward = rewards.getJSONObject(i);
            candidates.put(new JSONObject().put("type", "coin_reward").put("referenceId", reward.getInt("id"))
                    .put("coins", reward.getInt("coins")).put("totalCoins", server.balance(uid))
                    .put("rewardDescription", reward.getString("description")));
        }
        return popups(uid, candidates);
    }

    private Object recordAction(StubServer.Call call) throws Exception {
        String uid = call.get("studentUID"), type = call.get("type"), action = call.get("action");
        long referenceId = call.json.optLong("referenceId");
        if (!action.matches("opened|closed|remind_later")) return StubServer.result(false, "Unknown action");
        // A repeated delivery of the same action is stored once.
        if (!settled(uid, type, referenceId) || action.equals("remind_later")) {
            server.data.getJSONArray("popup_actions").put(new JSONObject().put("uid", uid).put("type", type)
                    .put("referenceId", referenceId).put("action", action).put("at", StubServer.now()));
        }
        return StubServer.result(true, "Recorded");
    }
}
