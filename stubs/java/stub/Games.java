/*
 * Part of the backend stand-in (see StubServer): the number-series game. It generates the puzzles
 * of a level, records rounds and keeps each student's status and the leaderboards.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

class Games {
    static final int QUESTIONS_PER_ROUND = 5;
    static final String[] STAT_KEYS = {"highest_score", "highest_level", "best_time", "last_score", "last_level", "last_time"};

    private final StubServer server;

    Games(StubServer server) {
        this.server = server;
        server.routes.put("gamesAPI/math_series_gameAPI.php", this::game);
    }

    private Object game(StubServer.Call call) throws Exception {
        switch (call.get("action")) {
            case "status":
                return new JSONObject().put("success", true).put("data", stats(call.get("uid")));
            case "generate":
                return new JSONObject().put("success", true).put("questions", generate(Math.max(0, call.getInt("level"))));
            case "submit":
                return submit(call);
            case "reset": {
                JSONObject stats = stats(call.get("uid"));
                stats.put("last_level", 0);
                return new JSONObject().put("success", true);
            }
            case "leaderboard":
                return leaderboard(call.get("uid"));
            default:
                return new JSONObject().put("success", false);
        }
    }

    /** The student's stored status; a new player starts with zeros. */
    private JSONObject stats(String uid) throws Exception {
        JSONArray all = server.data.getJSONArray("game_stats");
        JSONObject stats = StubServer.find(all, "uid", uid);
        if (stats == null) {
            stats = new JSONObject().put("uid", uid);
            for (String key : STAT_KEYS) stats.put(key, 0);
            all.put(stats);
        }
        return stats;
    }

    /**
     * The puzzles of a level, the same each time the level is asked for. Low levels are short
     * counting series with one blank; higher levels bring bigger steps, products, squares and
     * sums of the two numbers before, with two blanks.
     */
    static JSONArray generate(int level) throws Exception {
        Random random = new Random(level * 1_000_003L + 17);
        JSONArray questions = new JSONArray();
        for (int q = 0; q < QUESTIONS_PER_ROUND; q++) {
            int length = 5 + Math.min(level / 2, 3);
            long[] values = new long[length];
            String hint;
            int kind = Math.min(level / 2, 3) == 0 ? 0 : random.nextInt(Math.min(level / 2, 3) + 1);
            if (kind == 0) {
                int start = 1 + random.nextInt(10), step = 1 + random.nextInt(3 + level);
                for (int i = 0; i < length; i++) values[i] = start + (long) i * step;
                hint = "Each number is " + step + " more than the one before";
            } else if (kind == 1) {
                int start = 1 + random.nextInt(4), ratio = 2 + random.nextInt(2);
                for (int i = 0; i < length; i++) values[i] = start * (long) Math.pow(ratio, i);
                hint = "Each number is " + ratio + " times the one before";
            } else if (kind == 2) {
                int offset = random.nextInt(6), first = 1 + random.nextInt(5);
                for (int i = 0; i < length; i++) values[i] = (long) (first + i) * (first + i) + offset;
                hint = "Squares of consecutive numbers" + (offset == 0 ? "" : ", plus " + offset);
            } else {
                values[0] = 1 + random.nextInt(3);
                values[1] = values[0] + 1 + random.nextInt(3);
                for (int i = 2; i < length; i++) values[i] = values[i - 1] + values[i - 2];
                hint = "Each number is the sum of the two before it";
            }
            // Blanks never take the first two places, so the rule can always be seen.
            List<Integer> blanks = new ArrayList<>();
            blanks.add(2 + random.nextInt(length - 2));
            if (level >= 3) {
                int second;
                do {
                    second = 2 + random.nextInt(length - 2);
                } while (Math.abs(second - blanks.get(0)) < 2);
                blanks.add(second);
                blanks.sort(Comparator.naturalOrder());
            }
            JSONArray series = new JSONArray(), answers = new JSONArray();
            for (int i = 0; i < length; i++) {
                if (blanks.contains(i)) {
                    series.put(JSONObject.NULL);
                    answers.put(values[i]);
                } else {
                    series.put(values[i]);
                }
            }
            questions.put(new JSONObject().put("series", series).put("correct_answer", answers).put("hint", hint));
        }
        return questions;
    }

    private Object submit(StubServer.Call call) throws Exception {
        JSONObject stats = stats(call.get("uid"));
        JSONArray answers = call.json.optJSONArray("answers");
        int total = answers == null ? 0 : answers.length(), correct = 0, score = 0;
        for (int i = 0; i < total; i++) {
            JSONObject answer = answers.getJSONObject(i);
            if (answer.optString("status").equals("correct")) {
                correct++;
                score += answer.optBoolean("hint_used") ? 1 : 2;
            }
        }
        int level = call.getInt("level"), time = call.getInt("time_taken");
        int accuracy = total == 0 ? 0 : correct * 100 / total;
        int nextLevel = accuracy >= 80 ? level + 1 : level;
        stats.put("last_score", score).put("last_time", time).put("last_level", nextLevel)
                .put("highest_score", Math.max(stats.getInt("highest_score"), score))
                .put("highest_level", Math.max(stats.getInt("highest_level"), nextLevel));
        if (time > 0 && (stats.getInt("best_time") == 0 || time < stats.getInt("best_time"))) stats.put("best_time", time);
        return new JSONObject().put("success", true);
    }

    private Object leaderboard(String uid) throws Exception {
        int userLevel = stats(uid).getInt("last_level");
        List<JSONObject> players = new ArrayList<>();
        JSONArray all = server.data.getJSONArray("game_stats");
        for (int i = 0; i < all.length(); i++) {
            if (server.student(all.getJSONObject(i).getString("uid")) != null) players.add(all.getJSONObject(i));
        }
        players.sort(Comparator.comparing((JSONObject p) -> -p.optInt("highest_level"))
                .thenComparing(p -> -p.optInt("highest_score")));
        JSONArray topThree = new JSONArray();
        for (JSONObject player : players.subList(0, Math.min(3, players.size()))) {
            topThree.put(named(player).put("highest_level", player.getInt("highest_level")));
        }
        List<JSONObject> atLevel = new ArrayList<>();
        for (JSONObject player : players) if (player.getInt("last_level") == userLevel) atLevel.add(player);
        atLevel.sort(Comparator.comparing((JSONObject p) -> -p.optInt("last_score")).thenComparing(p -> p.optInt("last_time")));
        JSONArray board = new JSONArray();
        for (int i = 0; i < atLevel.size(); i++) {
            JSONObject player = atLevel.get(i);
            board.put(named(player).put("rank", i + 1).put("student_id", player.getString("uid"))
                    .put("last_level", player.getInt("last_level")).put("last_score", player.getInt("last_score"))
                    .put("last_time", player.getInt("last_time")));
        }
        return new JSONObject().put("success", true).put("user_level", userLevel)
                .put("top_three_highest_level", topThree).put("level_leaderboard", board);
    }

    private JSONObject named(JSONObject player) throws Exception {
        String name = server.student(player.getString("uid")).getString("name");
        int space = name.indexOf(' ');
        return new JSONObject().put("first_name", space < 0 ? name : name.substring(0, space))
                .put("last_name", space < 0 ? "" : name.substring(space + 1));
    }
}
