/*
 * Part of the backend stand-in (see StubServer): subjects, chapters, assignments and progress.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Learning {
    static final double PASS_MARK = 40;

    private final StubServer server;

    Learning(StubServer server) {
        this.server = server;
        server.routes.put("getSubjectDetailsAPI.php", this::subjects);
        server.routes.put("getChapterDetailsAPI.php", this::chapters);
        server.routes.put("getAssignmentsAPI.php", this::assignments);
        server.routes.put("getProgressDataAPI.php", this::progress);
    }

    private JSONArray list(String name) throws Exception {
        return server.data.getJSONArray(name);
    }

    // ---- Subjects -----------------------------------------------------------------------------

    private Object subjects(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        if (server.student(uid) == null) return StubServer.result(false, "Unknown student");
        JSONArray enrolments = StubServer.filter(list("enrolments"), "uid", uid);
        switch (call.get("action")) {
            case "get_subjects": {
                JSONArray data = new JSONArray();
                for (int i = 0; i < enrolments.length(); i++) data.put(summary(enrolments.getJSONObject(i)));
                return StubServer.result(true, data.length() + " subjects").put("data", data);
            }
            case "get_available_subjects": {
                JSONArray data = new JSONArray();
                JSONArray catalog = list("subjects_catalog");
                for (int i = 0; i < catalog.length(); i++) {
                    JSONObject subject = catalog.getJSONObject(i);
                    if (StubServer.find(enrolments, "subject_id", subject.getString("subject_id")) == null) {
                        data.put(new JSONObject().put("subject_id", subject.getString("subject_id"))
                                .put("subject_name", subject.getString("subject_name")));
                    }
                }
                return StubServer.result(true, data.length() + " subjects available").put("data", data);
            }
            case "add_subject": {
                String subjectId = call.get("subject_id");
                JSONObject subject = StubServer.find(list("subjects_catalog"), "subject_id", subjectId);
                if (subject == null) return StubServer.result(false, "Unknown subject");
                if (StubServer.find(enrolments, "subject_id", subjectId) != null) {
                    return StubServer.result(false, "Subject already added");
                }
                String enrolment = "E" + server.nextId("last_enrolment_id");
                list("enrolments").put(new JSONObject().put("subject_unique_id", enrolment)
                        .put("uid", uid).put("subject_id", subjectId));
                // The new subject starts with the catalogue's chapters, none completed.
                JSONArray chapters = subject.getJSONArray("chapters");
                for (int i = 0; i < chapters.length(); i++) {
                    addChapter(enrolment, chapters.getJSONArray(i).getString(0), chapters.getJSONArray(i).getString(1));
                }
                return StubServer.result(true, subject.getString("subject_name") + " added");
            }
            default:
                return StubServer.result(false, "Unknown action");
        }
    }

    private JSONObject summary(JSONObject enrolment) throws Exception {
        JSONArray chapters = StubServer.filter(list("chapters"), "subject_unique_id",
                enrolment.getString("subject_unique_id"));
        int completed = 0;
        for (int i = 0; i < chapters.length(); i++) {
            if (chapters.getJSONObject(i).getBoolean("completion_status")) completed++;
        }
        int total = chapters.length();
        double percentage = total == 0 ? 0 : Math.round(1000.0 * completed / total) / 10.0;
        return new JSONObject().put("subject_unique_id", enrolment.getString("subject_unique_id"))
                .put("subject_name", server.subjectName(enrolment))
                .put("subject_id", enrolment.getString("subject_id"))
                .put("total_chapters", total).put("completed_chapters", completed)
                .put("chapter_status", completed + " of " + total + " chapters completed")
                .put("completion_percentage", percentage);
    }

    // ---- Chapters -----------------------------------------------------------------------------

    private JSONObject addChapter(String enrolment, String name, String term) throws Exception {
        JSONObject chapter = new JSONObject().put("chapter_id", "C" + server.nextId("last_chapter_id"))
                .put("subject_unique_id", enrolment).put("chapter_name", name)
                .put("chapter_term", term).put("completion_status", false);
        list("chapters").put(chapter);
        return chapter;
    }

    private Object chapters(StubServer.Call call) throws Exception {
        String enrolmentId = call.get("subject_unique_id");
        JSONObject enrolment = StubServer.find(list("enrolments"), "subject_unique_id", enrolmentId);
        if (enrolment == null || !enrolment.getString("uid").equals(call.get("uid"))) {
            return StubServer.result(false, "Subject not found");
        }
        JSONArray mine = StubServer.filter(list("chapters"), "subject_unique_id", enrolmentId);
        JSONObject chapter = StubServer.find(mine, "chapter_id", call.get("chapter_id"));
        switch (call.get("action")) {
            case "get_chapters": {
                JSONArray chapters = new JSONArray();
                for (int i = 0; i < mine.length(); i++) {
                    JSONObject item = new JSONObject(mine.getJSONObject(i).toString());
                    item.remove("subject_unique_id");
                    chapters.put(item);
                }
                return StubServer.result(true, "").put("subject_name", server.subjectName(enrolment))
                        .put("chapters", chapters);
            }
            case "toggle_completion": {
                if (chapter == null) return StubServer.result(false, "Chapter not found");
                boolean done = !chapter.getBoolean("completion_status");
                chapter.put("completion_status", done);
                if (done) {
                    chapter.put("completion_date", StubServer.now().substring(0, 10));
                } else {
                    chapter.remove("completion_date");
                }
                return StubServer.result(true, done ? "Chapter marked as completed" : "Chapter marked as pending")
                        .put("new_status", done);
            }
            case "edit_chapter": {
                String name = call.get("chapter_name").trim();
                if (chapter == null) return StubServer.result(false, "Chapter not found");
                if (name.isEmpty()) return StubServer.result(false, "Chapter name is required");
                chapter.put("chapter_name", name);
                return StubServer.result(true, "Chapter updated");
            }
            case "add_chapter": {
                String name = call.get("chapter_name").trim();
                String term = call.get("chapter_term");
                if (name.isEmpty()) return StubServer.result(false, "Chapter name is required");
                if (!term.matches("(1st|2nd|3rd) Term")) return StubServer.result(false, "Unknown term");
                addChapter(enrolmentId, name, term);
                return StubServer.result(true, "Chapter added");
            }
            default:
                return StubServer.result(false, "Unknown action");
        }
    }

    // ---- Assignments --------------------------------------------------------------------------

    private Object assignments(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        JSONObject student = server.student(uid);
        if (student == null) return StubServer.result(false, "Unknown student");
        if (call.get("action").equals("updateOnlineStatus")) {
            student.put("online", call.json.optBoolean("isOnline"));
            return StubServer.result(true, "Status updated");
        }
        if (!call.get("action").equals("getAssignments")) return StubServer.result(false, "Unknown action");

        String now = StubServer.now();
        List<JSONObject> upcoming = new ArrayList<>(), past = new ArrayList<>();
        JSONArray mine = StubServer.filter(list("assignments"), "uid", uid);
        for (int i = 0; i < mine.length(); i++) {
            JSONObject item = new JSONObject(mine.getJSONObject(i).toString());
            item.remove("uid");
            String due = item.getString("submissionDate");
            boolean submitted = item.has("studentSubmissionDate");
            item.put("status", submitted ? "submitted" : due.compareTo(now) < 0 ? "overdue" : "pending");
            (due.compareTo(now) >= 0 ? upcoming : past).add(item);
        }
        Comparator<JSONObject> byDue = Comparator.comparing(a -> a.optString("submissionDate"));
        upcoming.sort(byDue);
        past.sort(byDue.reversed());
        return new JSONObject().put("success", true).put("data", new JSONObject()
                .put("upcoming", new JSONArray(upcoming)).put("past", new JSONArray(past)));
    }

    // ---- Progress -----------------------------------------------------------------------------

    private Object progress(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        if (server.student(uid) == null) return StubServer.result(false, "Unknown student");

        JSONArray tests = list("tests");
        Map<String, double[]> mineBySubject = new LinkedHashMap<>(), allBySubject = new LinkedHashMap<>();
        int taken = 0, passed = 0;
        for (int i = 0; i < tests.length(); i++) {
            JSONObject test = tests.getJSONObject(i);
            double score = test.getDouble("score");
            add(allBySubject, test.getString("subject"), score);
            if (test.getString("uid").equals(uid)) {
                taken++;
                if (score >= PASS_MARK) passed++;
                add(mineBySubject, test.getString("subject"), score);
            }
        }
        JSONArray performance = new JSONArray();
        for (Map.Entry<String, double[]> entry : mineBySubject.entrySet()) {
            double mine = round(entry.getValue()[0] / entry.getValue()[1]);
            double[] all = allBySubject.get(entry.getKey());
            double classAverage = round(all[0] / all[1]);
            performance.put(new JSONObject().put("subject", entry.getKey()).put("student_average", mine)
                    .put("class_average", classAverage).put("difference", round(mine - classAverage))
                    .put("test_count", (int) entry.getValue()[1]));
        }

        JSONArray ledger = StubServer.filter(list("coin_transactions"), "uid", uid);
        Map<String, int[]> months = new LinkedHashMap<>();
        int earned = 0, spent = 0;
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject entry = ledger.getJSONObject(i);
            int coins = entry.getInt("coins");
            int[] month = months.computeIfAbsent(entry.getString("transaction_date").substring(0, 7), k -> new int[3]);
            month[coins >= 0 ? 0 : 1] += Math.abs(coins);
            month[2]++;
            if (coins >= 0) earned += coins; else spent -= coins;
        }
        List<String> keys = new ArrayList<>(months.keySet());
        keys.sort(Comparator.reverseOrder());
        JSONArray breakdown = new JSONArray();
        for (String key : keys) {
            int[] month = months.get(key);
            String label = new SimpleDateFormat("MMMM yyyy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM", Locale.US).parse(key));
            breakdown.put(new JSONObject().put("month", label).put("coins_earned", month[0])
                    .put("coins_spent", month[1]).put("net_coins", month[0] - month[1])
                    .put("transaction_count", month[2]));
        }

        JSONArray assignments = StubServer.filter(list("assignments"), "uid", uid);
        int completed = 0;
        for (int i = 0; i < assignments.length(); i++) {
            if (assignments.getJSONObject(i).has("studentSubmissionDate")) completed++;
        }
        int total = assignments.length();

        return new JSONObject().put("success", true)
                .put("test_statistics", new JSONObject().put("total_tests", taken).put("passed_tests", passed)
                        .put("pass_rate", taken == 0 ? 0 : round(100.0 * passed / taken)))
                .put("subject_wise_performance", performance)
                .put("coin_summary", new JSONObject().put("total_earned", earned).put("total_spent", spent)
                        .put("current_balance", earned - spent).put("monthly_breakdown", breakdown))
                .put("assignment_summary", new JSONObject().put("total_assignments", total)
                        .put("completed_assignments", completed)
                        .put("completion_rate", total == 0 ? 0 : round(100.0 * completed / total)));
    }

    private static void add(Map<String, double[]> sums, String subject, double score) {
        double[] sum = sums.computeIfAbsent(subject, k -> new double[2]);
        sum[0] += score;
        sum[1]++;
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
