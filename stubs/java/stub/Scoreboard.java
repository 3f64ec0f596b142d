/*
 * Part of the backend stand-in (see StubServer): the scoreboards, ranked from the quiz attempts
 * and the coin ledger, and the logout call.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class Scoreboard {
    private final StubServer server;

    Scoreboard(StubServer server) {
        this.server = server;
        server.routes.put("newGetScoreDataAPI.php", this::scores);
        server.routes.put("logoutAPI.php", this::logout);
    }

    private Object logout(StubServer.Call call) throws Exception {
        JSONObject student = server.student(call.get("uid"));
        if (student == null) return StubServer.result(false, "Unknown student");
        student.put("online", false);
        return StubServer.result(true, "Logged out");
    }

    /**
     * Regular board: quiz points from assigned quizzes over the period, or coins (the ledger over
     * the period, which all time is the balance). AI board: coins won in generated practice
     * quizzes. Students with nothing to show are not ranked.
     */
    private Object scores(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        boolean ai = call.get("board").equals("ai"), coinsFirst = ai || call.get("sort_by").equals("coins");
        String month = call.get("period").equals("month") ? StubServer.now().substring(0, 7) : "";
        JSONArray students = server.data.getJSONArray("students"), quizzes = server.data.getJSONArray("quizzes");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < students.length(); i++) {
            String student = students.getJSONObject(i).getString("uid");
            int points = 0, coins = 0;
            JSONArray attempts = StubServer.filter(server.data.getJSONArray("attempts"), "uid", student);
            for (int k = 0; k < attempts.length(); k++) {
                JSONObject attempt = attempts.getJSONObject(k);
                JSONObject quiz = StubServer.find(quizzes, "quiz_id", attempt.getString("quiz_id"));
                String status = attempt.getString("status");
                if (!attempt.optString("finished_at").startsWith(month) || quiz.has("owner") != ai
                        || !(status.equals("completed") || status.equals("timed_out"))) continue;
                points += pointsAwarded(quiz, attempt);
                if (ai) coins += attempt.getInt("coins_earned");
            }
            if (!ai) {
                JSONArray ledger = StubServer.filter(server.data.getJSONArray("coin_transactions"), "uid", student);
                for (int k = 0; k < ledger.length(); k++) {
                    JSONObject entry = ledger.getJSONObject(k);
                    if (entry.getString("transaction_date").startsWith(month)) coins += entry.getInt("coins");
                }
            }
            rows.add(new JSONObject().put("uid", student).put("name", students.getJSONObject(i).getString("name"))
                    .put("total_points", points).put("coins", coins));
        }
        String metric = coinsFirst ? "coins" : "total_points";
        rows.sort(Comparator.comparing((JSONObject r) -> -r.optInt(metric)).thenComparing(r -> r.optString("name")));
        JSONArray top = new JSONArray();
        JSONObject me = null;
        for (JSONObject row : rows) {
            row.put("rank", row.getInt(metric) > 0 ? top.length() + 1 : 0);
            if (row.getInt("rank") > 0) top.put(row);
            if (row.getString("uid").equals(uid)) me = row;
        }
        String label = month.isEmpty() ? "All time"
                : new SimpleDateFormat("MMMM yyyy", Locale.US).format(new Date());
        JSONObject data = new JSONObject().put("top_students", top).put("period_label", label)
                .put("points_period_supported", true);
        if (me != null) data.put("requesting_user", me);
        return new JSONObject().put("success", true).put("data", data);
    }

    /** The points of the questions the attempt answered right. */
    static int pointsAwarded(JSONObject quiz, JSONObject attempt) throws Exception {
        JSONArray questions = quiz.getJSONArray("questions");
        int points = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            if (Quizzes.chosen(attempt, question) == question.getInt("correct_option_id")) points += question.optInt("points", 1);
        }
        return points;
    }
}
