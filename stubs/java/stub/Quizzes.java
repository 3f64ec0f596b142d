/*
 * Part of the backend stand-in (see StubServer): assigned quizzes, attempts, reviews, ranks and
 * the practice quizzes that the school's AI service would generate, built here from the seeded
 * question bank.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class Quizzes {
    private final StubServer server;

    Quizzes(StubServer server) {
        this.server = server;
        server.routes.put("getQuizData.php", this::quizData);
        server.routes.put("getQuizQuestions.php", this::questions);
        server.routes.put("submitQuiz.php", this::submit);
        server.routes.put("abandonQuiz.php", this::abandon);
        server.routes.put("getQuizReview.php", this::wrongAnswers);
        server.routes.put("getAssignedQuizReview.php", this::review);
        server.routes.put("getQuizRank.php", this::rank);
        server.routes.put("createQuizAI.php", this::createQuiz);
    }

    private JSONArray list(String name) throws Exception {
        return server.data.getJSONArray(name);
    }

    private JSONObject settings() throws Exception {
        return server.data.getJSONObject("quiz_settings");
    }

    private static boolean finished(JSONObject attempt) {
        return !attempt.optString("status").equals("in_progress");
    }

    /** The student's attempt at the quiz, or null. */
    private JSONObject attemptOf(String uid, String quizId) throws Exception {
        JSONArray attempts = StubServer.filter(list("attempts"), "quiz_id", quizId);
        return StubServer.find(attempts, "uid", uid);
    }

    private static int totalPoints(JSONObject quiz) throws Exception {
        JSONArray questions = quiz.getJSONArray("questions");
        int total = 0;
        for (int i = 0; i < questions.length(); i++) total += questions.getJSONObject(i).optInt("points", 1);
        return total;
    }

    // ---- Lists and stats ----------------------------------------------------------------------

    private Object quizData(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        if (server.student(uid) == null) return new JSONObject().put("error", "Unknown student");
        return call.get("type").equals("stats") ? stats(uid) : assigned(uid, call.getInt("page"), call.getInt("limit"));
    }

    private JSONObject assigned(String uid, int page, int limit) throws Exception {
        JSONArray pending = new JSONArray();
        List<JSONObject> attempted = new ArrayList<>();
        JSONArray quizzes = list("quizzes");
        for (int i = 0; i < quizzes.length(); i++) {
            JSONObject quiz = quizzes.getJSONObject(i);
            if (!String.valueOf(quiz.optJSONArray("assigned_to")).contains("\"" + uid + "\"")) continue;
            JSONObject item = new JSONObject().put("quiz_id", quiz.getString("quiz_id"))
                    .put("title", quiz.getString("title")).put("description", quiz.optString("description"))
                    .put("passing_score", quiz.getInt("passing_score"))
                    .put("question_count", quiz.getJSONArray("questions").length())
                    .put("total_points", totalPoints(quiz))
                    .put("start_time", quiz.getString("start_time")).put("quiz_end_time", quiz.getString("quiz_end_time"));
            JSONObject attempt = attemptOf(uid, quiz.getString("quiz_id"));
            if (attempt == null || !finished(attempt)) {
                pending.put(item.put("is_attempted", false));
            } else {
                attempted.add(item.put("is_attempted", true).put("score", attempt.getDouble("score"))
                        .put("passed", attempt.getBoolean("passed")).put("attempt_status", attempt.getString("status"))
                        .put("attempt_duration_seconds", attempt.getInt("duration_seconds"))
                        .put("attempt_id", attempt.getInt("attempt_id"))
                        .put("finished_at", attempt.getString("finished_at")));
            }
        }
        // Newest attempt first, paged by page (from 1) and limit.
        attempted.sort(Comparator.comparing((JSONObject a) -> a.optString("finished_at")).reversed());
        int size = limit <= 0 ? 5 : limit;
        int from = Math.min(attempted.size(), (Math.max(page, 1) - 1) * size);
        int to = Math.min(attempted.size(), from + size);
        JSONArray pageItems = new JSONArray();
        for (JSONObject item : attempted.subList(from, to)) {
            item.remove("finished_at");
            pageItems.put(item);
        }
        return new JSONObject().put("not_attempted", pending).put("attempted", pageItems)
                .put("has_more_attempted", to < attempted.size()).put("total_attempted", attempted.size());
    }

    /** How many practice quizzes the student may still generate today. */
    private int remainingToday(String uid) throws Exception {
        String today = StubServer.now().substring(0, 10);
        JSONArray generated = StubServer.filter(list("quizzes"), "owner", uid);
        int generatedToday = 0;
        for (int i = 0; i < generated.length(); i++) {
            if (generated.getJSONObject(i).getString("created_at").startsWith(today)) generatedToday++;
        }
        return Math.max(0, settings().getInt("quiz_limit_per_day") - generatedToday);
    }

    private JSONObject stats(String uid) throws Exception {
        String today = StubServer.now().substring(0, 10);
        JSONArray generated = StubServer.filter(list("quizzes"), "owner", uid);
        int attempts = 0, passed = 0, failed = 0;
        for (int i = 0; i < generated.length(); i++) {
            JSONObject quiz = generated.getJSONObject(i);
            JSONObject attempt = attemptOf(uid, quiz.getString("quiz_id"));
            if (attempt != null && finished(attempt)) {
                attempts++;
                if (attempt.getBoolean("passed")) passed++; else failed++;
            }
        }
        int coins = 0;
        JSONArray ledger = StubServer.filter(list("coin_transactions"), "uid", uid);
        for (int i = 0; i < ledger.length(); i++) {
            if (ledger.getJSONObject(i).getString("transaction_type").equals("quiz")) coins += ledger.getJSONObject(i).getInt("coins");
        }

        JSONArray terms = new JSONArray();
        JSONArray enrolments = StubServer.filter(list("enrolments"), "uid", uid);
        for (String term : new String[] {"1st Term", "2nd Term", "3rd Term"}) {
            JSONArray subjects = new JSONArray();
            for (int i = 0; i < enrolments.length(); i++) {
                JSONObject enrolment = enrolments.getJSONObject(i);
                JSONArray chapters = new JSONArray();
                JSONArray all = StubServer.filter(list("chapters"), "subject_unique_id", enrolment.getString("subject_unique_id"));
                for (int j = 0; j < all.length(); j++) {
                    JSONObject chapter = all.getJSONObject(j);
                    if (chapter.getString("chapter_term").equals(term)) chapters.put(chapterStats(uid, chapter, today));
                }
                if (chapters.length() > 0) {
                    subjects.put(new JSONObject().put("subject_name", server.subjectName(enrolment))
                            .put("subject_unique_id", enrolment.getString("subject_unique_id")).put("chapters", chapters));
                }
            }
            if (subjects.length() > 0) terms.put(new JSONObject().put("term_name", term).put("subjects", subjects));
        }
        return new JSONObject().put("total_coins", coins).put("total_attempts", attempts)
                .put("remaining_attempts", remainingToday(uid)).put("quiz_limit_per_day", settings().getInt("quiz_limit_per_day"))
                .put("passed_count", passed).put("failed_count", failed).put("terms", terms);
    }

    private JSONObject chapterStats(String uid, JSONObject chapter, String today) throws Exception {
        JSONArray quizzes = StubServer.filter(StubServer.filter(list("quizzes"), "owner", uid),
                "chapter_id", chapter.getString("chapter_id"));
        int todayCount = 0, passed = 0;
        for (int i = 0; i < quizzes.length(); i++) {
            JSONObject quiz = quizzes.getJSONObject(i);
            if (quiz.getString("created_at").startsWith(today)) todayCount++;
            JSONObject attempt = attemptOf(uid, quiz.getString("quiz_id"));
            if (attempt != null && finished(attempt) && attempt.getBoolean("passed")) passed++;
        }
        return new JSONObject().put("chapter_id", chapter.getString("chapter_id"))
                .put("chapter_name", chapter.getString("chapter_name"))
                .put("quizzes_generated", todayCount).put("quizzes_generated_total", quizzes.length())
                .put("passed_count", passed)
                .put("allowed_quiz_per_chapter", settings().getInt("allowed_quiz_per_chapter"))
                .put("quiz_limit", settings().getInt("quiz_limit_per_chapter"));
    }

    // ---- Generating a practice quiz -----------------------------------------------------------

    private Object createQuiz(StubServer.Call call) throws Exception {
        String uid = call.get("student_id");
        JSONObject enrolment = StubServer.find(list("enrolments"), "subject_unique_id", call.get("subject_unique_id"));
        JSONObject chapter = StubServer.find(list("chapters"), "chapter_id", call.get("chapter_id"));
        if (enrolment == null || !enrolment.getString("uid").equals(uid) || chapter == null
                || !chapter.getString("subject_unique_id").equals(enrolment.getString("subject_unique_id"))) {
            return failure("Chapter not found");
        }
        JSONObject counts = chapterStats(uid, chapter, StubServer.now().substring(0, 10));
        if (remainingToday(uid) <= 0) return failure("No quizzes left for today");
        if (counts.getInt("quizzes_generated") >= counts.getInt("quiz_limit")) return failure("Daily limit reached for this chapter");
        if (counts.getInt("passed_count") >= counts.getInt("allowed_quiz_per_chapter")) return failure("Chapter already completed");

        String types = call.json.optJSONArray("question_types") == null ? "" : call.json.getJSONArray("question_types").toString();
        JSONArray bank = server.data.getJSONObject("question_bank").optJSONArray(chapter.getString("chapter_name"));
        JSONArray questions = new JSONArray();
        int wanted = Math.max(1, call.getInt("number_of_questions"));
        for (int i = 0; bank != null && i < bank.length() && questions.length() < wanted; i++) {
            JSONObject source = bank.getJSONObject(i);
            if (!types.contains(source.getString("type_name"))) continue;
            int questionId = server.nextId("last_question_id");
            JSONObject question = new JSONObject().put("question_id", questionId)
                    .put("question_text", source.getString("question_text")).put("type_name", source.getString("type_name"))
                    .put("points", 1);
            JSONArray options = new JSONArray();
            JSONArray texts = source.getJSONArray("options");
            for (int k = 0; k < texts.length(); k++) {
                options.put(new JSONObject().put("option_id", questionId * 10 + k + 1).put("option_text", texts.getString(k)));
            }
            questions.put(question.put("options", options).put("correct_option_id", questionId * 10 + source.getInt("answer") + 1));
        }
        if (questions.length() == 0) return failure("No questions available for this chapter");

        String quizId = "AI" + server.nextId("last_generated_quiz_id");
        String title = chapter.getString("chapter_name") + " practice quiz";
        list("quizzes").put(new JSONObject().put("quiz_id", quizId).put("title", title).put("owner", uid)
                .put("chapter_id", chapter.getString("chapter_id")).put("created_at", StubServer.now())
                .put("passing_score", settings().getInt("practice_passing_score"))
                .put("time_per_question", 30).put("coins", settings().getInt("practice_coins"))
                .put("questions", questions));
        return new JSONObject().put("success", true).put("quiz_id", quizId).put("title", title)
                .put("total_questions", questions.length());
    }

    private static JSONObject failure(String error) throws Exception {
        return new JSONObject().put("success", false).put("error", error);
    }

    // ---- Taking a quiz ------------------------------------------------------------------------

    private Object questions(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        JSONObject quiz = StubServer.find(list("quizzes"), "quiz_id", call.get("quiz_id"));
        boolean mine = quiz != null && (uid.equals(quiz.optString("owner"))
                || String.valueOf(quiz.optJSONArray("assigned_to")).contains("\"" + uid + "\""));
        if (!mine) return new JSONObject().put("error", "Quiz not found");
        String now = StubServer.now();
        if (quiz.has("start_time") && now.compareTo(quiz.getString("start_time")) < 0) {
            return new JSONObject().put("error", "This quiz is not open yet");
        }
        if (quiz.has("quiz_end_time") && now.compareTo(quiz.getString("quiz_end_time")) > 0) {
            return new JSONObject().put("error", "This quiz has closed");
        }
        JSONObject attempt = attemptOf(uid, quiz.getString("quiz_id"));
        if (attempt != null && finished(attempt)) return new JSONObject().put("error", "You have already attempted this quiz");
        if (attempt == null) {
            attempt = new JSONObject().put("attempt_id", server.nextId("last_attempt_id")).put("uid", uid)
                    .put("quiz_id", quiz.getString("quiz_id")).put("status", "in_progress").put("started_at", now);
            list("attempts").put(attempt);
        }
        JSONArray questions = new JSONArray();
        JSONArray stored = quiz.getJSONArray("questions");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject question = new JSONObject(stored.getJSONObject(i).toString());
            question.remove("correct_option_id");
            questions.put(question);
        }
        return new JSONObject().put("title", quiz.getString("title"))
                .put("time_per_question", quiz.optInt("time_per_question", 30))
                .put("attempt_id", attempt.getInt("attempt_id")).put("questions", questions);
    }

    /** The attempt named by attempt_id, or else the caller's attempt at quiz_id. */
    private JSONObject attempt(StubServer.Call call) throws Exception {
        JSONObject attempt = StubServer.find(list("attempts"), "attempt_id", call.getInt("attempt_id"));
        return attempt != null ? attempt : attemptOf(call.get("user_id"), call.get("quiz_id"));
    }

    private Object submit(StubServer.Call call) throws Exception {
        JSONObject attempt = attempt(call);
        if (attempt == null || !attempt.getString("uid").equals(call.get("user_id"))) {
            return failure("Attempt not found");
        }
        if (attempt.getString("status").equals("abandoned")) return failure("This attempt was abandoned");
        if (!finished(attempt)) {
            JSONObject quiz = StubServer.find(list("quizzes"), "quiz_id", attempt.getString("quiz_id"));
            JSONObject responses = new JSONObject();
            JSONArray sent = call.json.optJSONArray("responses");
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject response = sent.getJSONObject(i);
                responses.put(String.valueOf(response.getInt("question_id")), response.getInt("option_id"));
            }
            attempt.put("responses", responses);
            JSONArray questions = quiz.getJSONArray("questions");
            int correct = 0;
            for (int i = 0; i < questions.length(); i++) {
                if (chosen(attempt, questions.getJSONObject(i)) == questions.getJSONObject(i).getInt("correct_option_id")) correct++;
            }
            double score = Math.round(1000.0 * Scoreboard.pointsAwarded(quiz, attempt) / totalPoints(quiz)) / 10.0;
            boolean passed = score >= quiz.getInt("passing_score");
            int duration = seconds(attempt.getString("started_at"), StubServer.now());
            int coins = passed ? quiz.optInt("coins", 0) : 0;
            attempt.put("score", score).put("correct_answers", correct)
                    .put("passed", passed).put("coins_earned", coins).put("duration_seconds", duration)
                    .put("finished_at", StubServer.now())
                    .put("status", duration > questions.length() * quiz.optInt("time_per_question", 30) + 60 ? "timed_out" : "completed");
            if (coins > 0) server.addCoins(attempt.getString("uid"), "quiz", coins, "Passed " + quiz.getString("title"));
        }
        // A repeated submit gets the stored result, and the coins are paid once.
        return new JSONObject().put("success", true).put("attempt_id", attempt.getInt("attempt_id"))
                .put("score", attempt.getDouble("score")).put("correct_answers", attempt.getInt("correct_answers"))
                .put("passed", attempt.getBoolean("passed")).put("coins_earned", attempt.getInt("coins_earned"));
    }

    private static int seconds(String from, String to) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(StubServer.DATE_TIME, Locale.US);
        return (int) ((format.parse(to).getTime() - format.parse(from).getTime()) / 1000);
    }

    private Object abandon(StubServer.Call call) throws Exception {
        JSONObject attempt = attempt(call);
        if (attempt == null || !attempt.getString("uid").equals(call.get("user_id"))) return failure("Attempt not found");
        if (!finished(attempt)) {
            attempt.put("status", "abandoned").put("score", 0).put("correct_answers", 0).put("passed", false)
                    .put("coins_earned", 0).put("responses", new JSONObject()).put("finished_at", StubServer.now())
                    .put("duration_seconds", seconds(attempt.getString("started_at"), StubServer.now()));
        }
        return StubServer.result(true, "Quiz abandoned");
    }

    // ---- Reviews and ranks --------------------------------------------------------------------

    private static String optionText(JSONObject question, int optionId) throws Exception {
        JSONObject option = StubServer.find(question.getJSONArray("options"), "option_id", optionId);
        return option == null ? null : option.getString("option_text");
    }

    /** The option the attempt chose for the question, or -1. */
    static int chosen(JSONObject attempt, JSONObject question) throws Exception {
        return attempt.getJSONObject("responses").optInt(String.valueOf(question.getInt("question_id")), -1);
    }

    /** The finished attempt named by attempt_id, or null. */
    private JSONObject finishedAttempt(StubServer.Call call) throws Exception {
        JSONObject attempt = StubServer.find(list("attempts"), "attempt_id", call.getInt("attempt_id"));
        return attempt != null && finished(attempt) ? attempt : null;
    }

    private Object wrongAnswers(StubServer.Call call) throws Exception {
        JSONObject attempt = finishedAttempt(call);
        if (attempt == null) return new JSONObject().put("error", "Attempt not found");
        JSONObject quiz = StubServer.find(list("quizzes"), "quiz_id", attempt.getString("quiz_id"));
        JSONArray questions = quiz.getJSONArray("questions");
        JSONArray wrong = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            int chosen = chosen(attempt, question);
            int right = question.getInt("correct_option_id");
            if (chosen == right) continue;
            JSONObject row = new JSONObject().put("question_number", i + 1)
                    .put("question_text", question.getString("question_text"))
                    .put("correct_answer", optionText(question, right));
            if (chosen != -1) row.put("selected_answer", optionText(question, chosen));
            wrong.put(row);
        }
        return new JSONObject().put("wrong_answers", wrong);
    }

    private Object review(StubServer.Call call) throws Exception {
        JSONObject attempt = finishedAttempt(call);
        if (attempt == null) return new JSONObject().put("error", "Attempt not found");
        JSONObject quiz = StubServer.find(list("quizzes"), "quiz_id", attempt.getString("quiz_id"));
        JSONArray stored = quiz.getJSONArray("questions");
        JSONArray questions = new JSONArray();
        int correct = 0;
        for (int i = 0; i < stored.length(); i++) {
            JSONObject question = stored.getJSONObject(i);
            int chosen = chosen(attempt, question);
            int right = question.getInt("correct_option_id");
            JSONArray options = new JSONArray();
            for (int k = 0; k < question.getJSONArray("options").length(); k++) {
                JSONObject option = question.getJSONArray("options").getJSONObject(k);
                options.put(new JSONObject(option.toString()).put("is_correct", option.getInt("option_id") == right));
            }
            if (chosen == right) correct++;
            JSONObject row = new JSONObject().put("question_id", question.getInt("question_id"))
                    .put("question_text", question.getString("question_text")).put("points", question.optInt("points", 1))
                    .put("points_awarded", chosen == right ? question.optInt("points", 1) : 0)
                    .put("is_correct", chosen == right).put("correct_option_id", right).put("options", options);
            if (chosen != -1) row.put("selected_option_id", chosen);
            questions.put(row);
        }
        return new JSONObject().put("quiz_title", quiz.getString("title")).put("correct_answers", correct)
                .put("wrong_answers", stored.length() - correct).put("score", attempt.getDouble("score"))
                .put("questions", questions);
    }

    private Object rank(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        List<JSONObject> ranked = new ArrayList<>();
        JSONArray attempts = StubServer.filter(list("attempts"), "quiz_id", call.get("quiz_id"));
        for (int i = 0; i < attempts.length(); i++) {
            JSONObject attempt = attempts.getJSONObject(i);
            String status = attempt.getString("status");
            if (status.equals("completed") || status.equals("timed_out")) ranked.add(attempt);
        }
        // Best score first, the quicker of equal scores ahead.
        ranked.sort(Comparator.comparing((JSONObject a) -> -a.optDouble("score"))
                .thenComparing(a -> a.optInt("duration_seconds")));
        JSONArray leaderboard = new JSONArray();
        JSONObject me = null;
        int top = settings().getInt("rank_list_size");
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject attempt = ranked.get(i);
            JSONObject row = new JSONObject().put("rank", i + 1)
                    .put("name", server.student(attempt.getString("uid")).getString("name"))
                    .put("score", attempt.getDouble("score")).put("duration_seconds", attempt.getInt("duration_seconds"))
                    .put("is_me", attempt.getString("uid").equals(uid));
            if (i < top) leaderboard.put(row);
            if (row.getBoolean("is_me")) me = row;
        }
        JSONObject reply = new JSONObject().put("success", true).put("total_participants", ranked.size())
                .put("leaderboard", leaderboard);
        return me == null ? reply : reply.put("me", me);
    }
}
