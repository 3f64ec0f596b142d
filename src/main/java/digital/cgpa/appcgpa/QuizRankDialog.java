/*
 * Builds a dialog that loads a quiz leaderboard over HTTP with Volley and fills it in. show sizes
 * the window, sends a GET with the uid and quiz id, and ties the request queue's lifetime to the
 * dialog through its dismiss listener. The response either shows an error line or goes to bind,
 * which fills the student's own rank header, adds one row per leaderboard entry through createRow,
 * adds a separate own row when the student isn't listed, and caps the list height. badgeColors and
 * formatDuration are pure helpers used by the rows and the header. The loading spinner is hidden
 * on every outcome.
 */
package digital.cgpa.appcgpa;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the leaderboard for a quiz: top participants with their score and
 * duration, and the student's own rank.
 */
public class QuizRankDialog {

    private static final String RANK_URL =
            "https://quiz-server.example/app-api/getQuizRank.php";

    public static void show(Context context, String uid, final AssignedQuiz quiz) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_quiz_rank, null);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Example: a 1080 px wide screen gives 1080 × 0.92 = 993.6, truncated to 993 px. The
            // height wraps the content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.92f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ((TextView) view.findViewById(R.id.rank_quiz_title)).setText(quiz.getTitle());
        view.findViewById(R.id.rank_close).setOnClickListener(v -> dialog.dismiss());

        final ProgressBar loading = view.findViewById(R.id.rank_loading);
        final TextView error = view.findViewById(R.id.rank_error);
        final View content = view.findViewById(R.id.rank_content);

        // Uri.encode escapes both values, so characters such as & or spaces in them can't split or
        // break the query string.
        String url = RANK_URL + "?uid=" + Uri.encode(uid)
                + "&quiz_id=" + Uri.encode(quiz.getQuizId());

        // The "quiz_rank" tag lets the dismiss listener cancel this request, so its callbacks
        // never update the views of a closed dialog. The queue is the dialog's own and stops with
        // it.
        final RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    loading.setVisibility(View.GONE);
                    try {
                        // A response without a "success" key counts as failure. The server's
                        // "error" text is shown when present, otherwise a generic message.
                        if (!response.optBoolean("success", false)) {
                            showError(error, response.optString("error", "Unable to load leaderboard"));
                            return;
                        }
                        // Content becomes visible only after bind returns. If bind throws on a
                        // missing required field, the catch shows the generic error and the
                        // content stays hidden, along with any rows already added.
                        bind(context, view, response);
                        content.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(error, "Unable to load leaderboard");
                    }
                },
                volleyError -> {
                    loading.setVisibility(View.GONE);
                    showError(error, "Check your connection and try again");
                });
        request.setTag("quiz_rank");
        queue.add(request);

        // Registered before show, so every way of closing the dialog cancels the tagged request
        // and stops the queue.
        dialog.setOnDismissListener(d -> {
            queue.cancelAll("quiz_rank");
            queue.stop();
        });
        dialog.show();
    }

    private static void showError(TextView errorView, String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private static void bind(Context context, View view, JSONObject data) throws Exception {
        // total_participants falls back to 0 and "me" is optional; "leaderboard" is required, and
        // getJSONArray throws without it.
        int total = data.optInt("total_participants", 0);
        JSONObject me = data.optJSONObject("me");
        JSONArray leaderboard = data.getJSONArray("leaderboard");

        TextView myRank = view.findViewById(R.id.rank_my_number);
        TextView myCaption = view.findViewById(R.id.rank_my_caption);
        TextView myStats = view.findViewById(R.id.rank_my_stats);

        if (me != null) {
            // When "me" is present, it must carry rank, score and duration_seconds, or getInt or
            // getDouble throws.
            myRank.setText("#" + me.getInt("rank"));
            myCaption.setText("Your rank out of " + total);
            myStats.setText(String.format(Locale.getDefault(), "%.1f%%  •  %s",
                    me.getDouble("score"), formatDuration(me.getInt("duration_seconds"))));
        } else {
            myRank.setText("–");
            myCaption.setText("Your rank is not available");
            myStats.setText(total + " students ranked");
        }

        TextView topLabel = view.findViewById(R.id.rank_top_label);
        // Example: 10 rows out of 57 participants gives "TOP 10". When the rows cover the total,
        // or the total is 0 or missing, the label reads "ALL STUDENTS".
        topLabel.setText(leaderboard.length() < total
                ? "TOP " + leaderboard.length() : "ALL STUDENTS");

        LinearLayout list = view.findViewById(R.id.rank_list);
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean meInList = false;
        for (int i = 0; i < leaderboard.length(); i++) {
            JSONObject attempt = leaderboard.getJSONObject(i);
            list.addView(createRow(inflater, list, attempt));
            // createRow has already read is_me with getBoolean for this row, so a row without it
            // would have thrown before reaching this line.
            if (attempt.optBoolean("is_me", false)) {
                meInList = true;
            }
        }

        // When the student isn't inside the listed leaderboard, show their own row separately.
        if (me != null && !meInList) {
            LinearLayout meContainer = view.findViewById(R.id.rank_me_container);
            // The "me" object is rendered with the same row layout, so it needs the same fields
            // createRow reads: rank, name, is_me, duration_seconds and score.
            meContainer.addView(createRow(inflater, meContainer, me));
            meContainer.setVisibility(View.VISIBLE);
        }

        // Cap the list height at 45% of the screen so it scrolls once it grows past that
        final ScrollView scroll = view.findViewById(R.id.rank_scroll);
        final int maxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.45f);
        // Posting defers the check until after layout, so getHeight reflects the rows just added;
        // read immediately, it would still hold the pre-layout height. Example: a 2000 px tall
        // screen caps the scroll view at 900 px.
        list.post(() -> {
            if (list.getHeight() > maxHeight) {
                scroll.getLayoutParams().height = maxHeight;
                scroll.requestLayout();
            }
        });
    }

    private static View createRow(LayoutInflater inflater, ViewGroup parent, JSONObject attempt) throws Exception {
        View row = inflater.inflate(R.layout.item_quiz_rank, parent, false);
        // rank, is_me, name, duration_seconds and score are all read with get methods, so any
        // missing one throws up to the catch in show.
        int rank = attempt.getInt("rank");

        TextView numberView = row.findViewById(R.id.rank_row_number);
        numberView.setText(String.valueOf(rank));
        int[] colors = badgeColors(rank);
        numberView.setTextColor(colors[1]);
        // Tinting recolours the badge's background from the layout while keeping its shape.
        ViewCompat.setBackgroundTintList(numberView, ColorStateList.valueOf(colors[0]));

        TextView nameView = row.findViewById(R.id.rank_row_name);
        nameView.setText(attempt.getBoolean("is_me")
                ? attempt.getString("name") + " (You)" : attempt.getString("name"));

        ((TextView) row.findViewById(R.id.rank_row_time))
                .setText(formatDuration(attempt.getInt("duration_seconds")));
        ((TextView) row.findViewById(R.id.rank_row_score))
                .setText(String.format(Locale.getDefault(), "%.1f%%", attempt.getDouble("score")));

        if (attempt.getBoolean("is_me")) {
            row.setBackgroundResource(R.drawable.qz_row_me);
        }
        return row;
    }

    /** [fill, text] colours for the rank badge. */
    private static int[] badgeColors(int rank) {
        // Ranks 1, 2 and 3 each get their own pair; every other rank, including 0 or a negative
        // value, shares the default pair.
        switch (rank) {
            case 1: return new int[]{Color.parseColor("#FFF3CD"), Color.parseColor("#B7791F")};
            case 2: return new int[]{Color.parseColor("#E5E7EB"), Color.parseColor("#4B5563")};
            case 3: return new int[]{Color.parseColor("#FDE6D3"), Color.parseColor("#B45309")};
            default: return new int[]{Color.parseColor("#F3F4F6"), Color.parseColor("#6B7280")};
        }
    }

    private static String formatDuration(int totalSeconds) {
        // Zero or negative durations print as "0 sec".
        if (totalSeconds <= 0) return "0 sec";
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        // Examples: 3725 s gives 1 h, 2 min, 5 s and prints "1 hr 2 min", dropping the seconds;
        // 125 s prints "2 min 5 sec"; 42 s prints "42 sec".
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d hr %d min", hours, minutes);
        }
        if (minutes > 0) {
            return String.format(Locale.getDefault(), "%d min %d sec", minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%d sec", seconds);
    }
}
