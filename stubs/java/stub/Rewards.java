/*
 * Part of the backend stand-in (see StubServer): the reward catalogue, redeeming with coins,
 * redeem requests and their tracking.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

class Rewards {
    static final String IMAGE_BASE = "https://campus-app.example/images/rewards/";

    private final StubServer server;

    Rewards(StubServer server) {
        this.server = server;
        server.routes.put("getRewardDetailsAPI.php", this::details);
        server.routes.put("getRecentRewardsAPI.php", this::recent);
        server.routes.put("RedeemRewardsAPI.php", this::redeem);
        server.routes.put("getUserRewardRedeemDetailsAPI.php", this::history);
        server.routes.put("cancelRewardRequestAPI.php", this::cancel);
    }

    private JSONArray requests() throws Exception {
        return server.data.getJSONArray("redeem_requests");
    }

    private JSONObject product(int id) throws Exception {
        return StubServer.find(server.data.getJSONArray("rewards_catalog"), "product_id", id);
    }

    private static boolean counts(JSONObject request) {
        String status = request.optString("status");
        return !status.equals("cancelled") && !status.equals("rejected");
    }

    /** Redeemed rewards of every student, newest first, from offset on. */
    private JSONArray recentRewards(int offset, int limit) throws Exception {
        JSONArray all = requests(), page = new JSONArray();
        int skipped = 0;
        for (int i = all.length() - 1; i >= 0 && page.length() < limit; i--) {
            JSONObject request = all.getJSONObject(i);
            if (!counts(request) || skipped++ < offset) continue;
            JSONObject product = product(request.getInt("product_id"));
            page.put(new JSONObject().put("reward_name", product.getString("name"))
                    .put("image_name", product.getString("image")).put("quantity", request.getInt("quantity"))
                    .put("points", request.getInt("points_used"))
                    .put("student_name", server.student(request.getString("uid")).getString("name"))
                    .put("date", request.getString("requested_at")));
        }
        return page;
    }

    private int recentCount() throws Exception {
        int count = 0;
        for (int i = 0; i < requests().length(); i++) if (counts(requests().getJSONObject(i))) count++;
        return count;
    }

    private Object details(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        if (server.student(uid) == null) return StubServer.result(false, "Unknown student");
        JSONArray mine = StubServer.filter(requests(), "uid", uid);
        JSONArray history = new JSONArray();
        int claimed = 0;
        for (int i = 0; i < mine.length(); i++) {
            history.put(new JSONObject().put("status", mine.getJSONObject(i).getString("status")));
            if (counts(mine.getJSONObject(i))) claimed += mine.getJSONObject(i).getInt("points_used");
        }
        JSONArray recent = recentRewards(0, 10);
        return new JSONObject().put("success", true).put("data", new JSONObject()
                .put("coins_summary", new JSONObject().put("remaining_coins", server.balance(uid)).put("total_claimed", claimed))
                .put("redeem_history", history).put("recent_rewards", recent)
                .put("recent_has_more", recentCount() > recent.length()));
    }

    private Object recent(StubServer.Call call) throws Exception {
        int offset = call.getInt("offset"), limit = Math.max(1, call.getInt("limit"));
        JSONArray page = recentRewards(offset, limit);
        return StubServer.result(true, "").put("data", new JSONObject().put("recent_rewards", page)
                .put("has_more", recentCount() > offset + page.length()));
    }

    private Object redeem(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        if (server.student(uid) == null) return StubServer.json(404, StubServer.result(false, "Unknown student"));
        int balance = server.balance(uid);
        if (call.method.equals("GET")) {
            JSONArray catalog = server.data.getJSONArray("rewards_catalog"), rewards = new JSONArray();
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject product = catalog.getJSONObject(i);
                rewards.put(new JSONObject().put("product_id", product.getInt("product_id"))
                        .put("name", product.getString("name")).put("price", product.getInt("price"))
                        .put("image_url", IMAGE_BASE + product.getString("image"))
                        .put("can_redeem", product.getInt("stock") > 0 && product.getInt("price") <= balance));
            }
            return new JSONObject().put("data", new JSONObject().put("available_points", balance).put("rewards", rewards));
        }
        JSONObject product = product(call.getInt("product_id"));
        int quantity = call.getInt("quantity");
        if (product == null) return StubServer.json(404, StubServer.result(false, "Reward not found"));
        if (quantity < 1 || quantity > 10) return StubServer.json(400, StubServer.result(false, "Quantity must be 1 to 10"));
        if (quantity > product.getInt("stock")) return StubServer.json(409, StubServer.result(false, "Not enough stock left"));
        int cost = product.getInt("price") * quantity;
        if (cost > balance) {
            return StubServer.json(400, StubServer.result(false,
                    "Not enough coins: this needs " + cost + " and you have " + balance));
        }
        product.put("stock", product.getInt("stock") - quantity);
        server.addCoins(uid, "reward_redeem", -cost, "Redeemed: " + product.getString("name") + " x" + quantity);
        String now = StubServer.now();
        requests().put(new JSONObject().put("transaction_id", server.nextId("last_request_id")).put("uid", uid)
                .put("product_id", product.getInt("product_id")).put("quantity", quantity).put("points_used", cost)
                .put("status", "pending").put("requested_at", now).put("updated_at", now));
        return StubServer.result(true, "Reward redeemed").put("data", new JSONObject().put("remaining_points", balance - cost));
    }

    private static String display(String dateTime) throws Exception {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)
                .format(new SimpleDateFormat(StubServer.DATE_TIME, Locale.US).parse(dateTime));
    }

    private Object history(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        if (server.student(uid) == null) return StubServer.result(false, "Unknown student");
        JSONArray mine = StubServer.filter(requests(), "uid", uid), data = new JSONArray();
        for (int i = mine.length() - 1; i >= 0; i--) {
            JSONObject request = mine.getJSONObject(i);
            JSONObject product = product(request.getInt("product_id"));
            data.put(new JSONObject().put("transaction_id", request.getInt("transaction_id"))
                    .put("reward_name", product.getString("name")).put("quantity", request.getInt("quantity"))
                    .put("points_used", request.getInt("points_used"))
                    .put("requested_date", display(request.getString("requested_at")))
                    .put("student_uid", uid).put("reward_uid", product.getInt("product_id"))
                    .put("reward_price", product.getInt("price")).put("status", request.getString("status"))
                    .put("raw_date", request.getString("requested_at"))
                    .put("image_url", IMAGE_BASE + product.getString("image")).put("image_name", product.getString("image"))
                    .put("tracking_status", request.getString("status"))
                    .put("tracking_created_at", display(request.getString("requested_at")))
                    .put("tracking_updated_at", display(request.getString("updated_at"))));
        }
        JSONObject reply = StubServer.result(true, data.length() + " requests");
        return data.length() == 0 ? reply : reply.put("data", data);
    }

    private Object cancel(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        JSONObject request = StubServer.find(requests(), "transaction_id", call.getInt("transaction_id"));
        if (request == null || !request.getString("uid").equals(uid)) return StubServer.result(false, "Request not found");
        if (!request.getString("status").equals("pending")) {
            return StubServer.result(false, "Only a pending request can be cancelled");
        }
        JSONObject product = product(request.getInt("product_id"));
        int refund = request.getInt("points_used");
        request.put("status", "cancelled").put("updated_at", StubServer.now());
        product.put("stock", product.getInt("stock") + request.getInt("quantity"));
        server.addCoins(uid, "reward_redeem", refund, "Refund: " + product.getString("name"));
        return StubServer.result(true, "Request cancelled. " + refund + " coins refunded.");
    }
}
