/*
 * Part of the backend stand-in (see StubServer): the dashboard's summary of this month's
 * attendance and the student's next class.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class Attendance {
    private final StubServer server;

    Attendance(StubServer server) {
        this.server = server;
        server.routes.put("getDashboardSummary.php", this::summary);
    }

    private Object summary(StubServer.Call call) throws Exception {
        String uid = call.get("uid");
        if (server.student(uid) == null) return StubServer.result(false, "Unknown student");
        return new JSONObject().put("success", true).put("attendance", attendance(uid))
                .put("schedule", schedule(uid));
    }

    /** The counts of the student's records in this calendar month. */
    private JSONObject attendance(String uid) throws Exception {
        String month = StubServer.now().substring(0, 7);
        JSONArray records = StubServer.filter(server.data.getJSONArray("attendance"), "uid", uid);
        int present = 0, absent = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (!record.getString("date").startsWith(month)) continue;
            if ("present".equals(record.getString("status"))) present++;
            else absent++;
        }
        double percentage = present + absent == 0 ? 0 : present * 100.0 / (present + absent);
        return new JSONObject().put("percentage", percentage).put("present", present).put("absent", absent)
                .put("month_label", new SimpleDateFormat("MMMM yyyy", Locale.US).format(new Date()));
    }

    /** The student's first entry that has not ended, or no timing when none is ahead. */
    private JSONObject schedule(String uid) throws Exception {
        String now = StubServer.now().substring(0, 16);
        JSONArray entries = StubServer.filter(server.data.getJSONArray("class_schedule"), "uid", uid);
        JSONObject next = null;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // "yyyy-MM-dd HH:mm" texts compare in time order. A holiday lasts the whole day.
            if (bound(entry, "end", "24:00").compareTo(now) > 0
                    && (next == null || bound(entry, "start", "00:00").compareTo(bound(next, "start", "00:00")) < 0)) {
                next = entry;
            }
        }
        if (next == null) return new JSONObject().put("has_timing", false);

        String date = next.getString("date");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        boolean isToday = date.equals(now.substring(0, 10));
        Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        String dayLabel = isToday ? "Today"
                : date.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime())) ? "Tomorrow"
                : new SimpleDateFormat("EEEE", Locale.US).format(day);
        return new JSONObject().put("has_timing", true).put("is_today", isToday)
                .put("ongoing", isToday && bound(next, "start", "00:00").compareTo(now) <= 0)
                .put("day_label", dayLabel)
                .put("date_display", new SimpleDateFormat("EEE, d MMM", Locale.US).format(day))
                .put("start_time", clock(next.optString("start"))).put("end_time", clock(next.optString("end")))
                .put("type", next.getString("type")).put("message", next.optString("message"))
                .put("lines", next.optJSONArray("lines") == null ? new JSONArray() : next.getJSONArray("lines"));
    }

    private static String bound(JSONObject entry, String key, String wholeDay) throws Exception {
        return entry.getString("date") + " " + entry.optString(key, wholeDay);
    }

    /** "14:00" as "02:00 PM"; a holiday has no time. */
    private static String clock(String time) throws Exception {
        if (time.isEmpty()) return "";
        return new SimpleDateFormat("hh:mm a", Locale.US).format(new SimpleDateFormat("HH:mm", Locale.US).parse(time));
    }
}
