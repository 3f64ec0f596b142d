/*
 * Shows a leaderboard for the user whose uid comes in the launching Intent. Three filter toggles
 * (board, period, rank metric) become fields of a POST request, and the JSON reply is parsed into
 * StudentScore objects. Those objects fill a three-place podium, a RecyclerView list from fourth
 * place on, and a pinned bar for the requesting user. Every filter change restyles the toggles and
 * refetches, and a request counter lets only the newest reply reach the screen. The logout button
 * posts to a second endpoint and then, whatever the outcome, clears the stored session and returns
 * to LoginActivity.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreboardActivity extends AppCompatActivity {
    private static final String TAG = "ScoreboardActivity";
    private static final String API_URL = "https://app.example/app-api/newGetScoreDataAPI.php";
    private static final String LOGOUT_API_URL = "https://app.example/app-api/logoutAPI.php";

    // Views
    private ImageView backButton, logoutButton;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private RecyclerView recycler;
    private LinearLayout userRankSection, sortRow;
    private View userPointsBlock;
    private TextView userRank, userName, userPoints, userCoins, userCoinsLabel;
    // filters
    private TextView tabStudents, tabAi, chipMonth, chipAll, chipPoints, chipCoins;
    private TextView periodLabel, noteText, emptyText;
    // podium
    private final View[] podium = new View[3];
    private final TextView[] pInitial = new TextView[3], pName = new TextView[3],
            pScore = new TextView[3], pUnit = new TextView[3];

    // Data
    private String userUid;
    private RequestQueue requestQueue;
    /**
     * Raised by each fetch. A reply is applied only if the id it captured still equals this value,
     * so replies to older requests are dropped.
     */
    private int requestCounter = 0;
    private boolean aiBoard = false;     // false = regular students, true = AI leaderboard
    private boolean monthOnly = false;   // false = all time, true = this month
    private boolean sortByCoins = false; // false = points, true = coins (regular board only)

    private final List<StudentScore> topStudents = new ArrayList<>();   // full ranked list from the server
    /**
     * This list object is handed to ScoreboardAdapter, which reads it directly, so any change to
     * its contents must be followed by an adapter notify call, as updateUI does.
     */
    private final List<StudentScore> listStudents = new ArrayList<>();  // #4+ for the list
    private ScoreboardAdapter adapter;
    /**
     * Null when the reply's requesting_user is absent or JSON null, which hides the pinned bar.
     */
    private StudentScore currentUserScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scoreboard);

        userUid = getIntent().getStringExtra("uid");
        // Without a uid there is nothing to request, so the screen closes. The return skips
        // creating the views and the queue, which is why onDestroy checks the queue for null.
        if (userUid == null || userUid.isEmpty()) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initializeViews();
        setupClickListeners();

        // The adapter receives listStudents itself, not a copy, so later refills in updateUI
        // appear after notifyDataSetChanged.
        adapter = new ScoreboardAdapter(listStudents, userUid);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        requestQueue = Volley.newRequestQueue(this);
        // Painted once before the first fetch so the defaults (Students, All time, Points) appear
        // selected while loading.
        updateFilterStyles();
        fetchScoreboardData();
    }

    private void initializeViews() {
        backButton = findViewById(R.id.back_button);
        logoutButton = findViewById(R.id.logout_button);
        progressBar = findViewById(R.id.progress_bar);
        scrollView = findViewById(R.id.scroll_view);
        recycler = findViewById(R.id.top_students_recycler);
        userRankSection = findViewById(R.id.user_rank_section);
        userPointsBlock = findViewById(R.id.user_points_block);
        userRank = findViewById(R.id.user_rank);
        userName = findViewById(R.id.user_name);
        userPoints = findViewById(R.id.user_points);
        userCoins = findViewById(R.id.user_coins);
        userCoinsLabel = findViewById(R.id.user_coins_label);

        tabStudents = findViewById(R.id.tab_students);
        tabAi = findViewById(R.id.tab_ai);
        chipMonth = findViewById(R.id.chip_month);
        chipAll = findViewById(R.id.chip_all);
        chipPoints = findViewById(R.id.chip_points);
        chipCoins = findViewById(R.id.chip_coins);
        sortRow = findViewById(R.id.sort_row);
        periodLabel = findViewById(R.id.period_label);
        noteText = findViewById(R.id.note_text);
        emptyText = findViewById(R.id.empty_text);

        podium[0] = findViewById(R.id.podium_1);
        podium[1] = findViewById(R.id.podium_2);
        podium[2] = findViewById(R.id.podium_3);
        pInitial[0] = findViewById(R.id.p1_initial);
        pInitial[1] = findViewById(R.id.p2_initial);
        pInitial[2] = findViewById(R.id.p3_initial);
        pName[0] = findViewById(R.id.p1_name);
        pName[1] = findViewById(R.id.p2_name);
        pName[2] = findViewById(R.id.p3_name);
        pScore[0] = findViewById(R.id.p1_score);
        pScore[1] = findViewById(R.id.p2_score);
        pScore[2] = findViewById(R.id.p3_score);
        pUnit[0] = findViewById(R.id.p1_unit);
        pUnit[1] = findViewById(R.id.p2_unit);
        pUnit[2] = findViewById(R.id.p3_unit);
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_button));
            // The transition is set after finish so this screen closes with a slide to the right.
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        });
        logoutButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_button));
            performLogout();
        });

        // Each toggle acts only when it changes the current value, so tapping an already-selected
        // tab or chip neither restyles nor refetches.
        tabStudents.setOnClickListener(v -> { if (aiBoard) { aiBoard = false; onFilterChanged(); } });
        tabAi.setOnClickListener(v -> { if (!aiBoard) { aiBoard = true; onFilterChanged(); } });
        chipMonth.setOnClickListener(v -> { if (!monthOnly) { monthOnly = true; onFilterChanged(); } });
        chipAll.setOnClickListener(v -> { if (monthOnly) { monthOnly = false; onFilterChanged(); } });
        chipPoints.setOnClickListener(v -> { if (sortByCoins) { sortByCoins = false; onFilterChanged(); } });
        chipCoins.setOnClickListener(v -> { if (!sortByCoins) { sortByCoins = true; onFilterChanged(); } });
    }

    /**
     * Restyles first so the new selection shows at once, then reloads, because every filter is
     * part of the request body.
     */
    private void onFilterChanged() {
        updateFilterStyles();
        fetchScoreboardData();
    }

    /** Paints the Students/AI-Quiz tabs and the Month/All-time + Points/Coins chips. */
    private void updateFilterStyles() {
        styleSegment(tabStudents, !aiBoard, true);
        styleSegment(tabAi, aiBoard, true);
        styleSegment(chipMonth, monthOnly, false);
        styleSegment(chipAll, !monthOnly, false);
        styleSegment(chipPoints, !sortByCoins, false);
        styleSegment(chipCoins, sortByCoins, false);
        // "Rank by" only applies to the regular board
        sortRow.setVisibility(aiBoard ? View.GONE : View.VISIBLE);
    }

    /**
     * A selected segment gets a filled rounded background and white text. An unselected tab loses
     * its background entirely, while an unselected chip keeps a light rounded one. Tabs use an 18
     * dp radius and chips use 20 dp.
     */
    private void styleSegment(TextView v, boolean selected, boolean isTab) {
        if (selected) {
            v.setBackground(rounded("#00796B", isTab ? 18 : 20));
            v.setTextColor(Color.WHITE);
        } else {
            v.setBackground(isTab ? null : rounded("#ECEFF1", 20));
            v.setTextColor(Color.parseColor(isTab ? "#00695C" : "#546E7A"));
        }
    }

    private void fetchScoreboardData() {
        // Hides the content and the pinned bar while loading. updateUI brings them back on
        // success, and showError brings back only the scroll view.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        userRankSection.setVisibility(View.GONE);

        // Captured by both callbacks. For example, the first load is id 1, and three quick taps
        // make ids 2, 3 and 4; only the reply for 4 is applied.
        final int reqId = ++requestCounter;

        try {
            // Each filter maps to one field: board is ai/regular, period is month/all and sort_by
            // is coins/points. sort_by is sent even on the AI board, where the rank-by row is
            // hidden.
            JSONObject requestData = new JSONObject();
            requestData.put("uid", userUid);
            requestData.put("board", aiBoard ? "ai" : "regular");
            requestData.put("period", monthOnly ? "month" : "all");
            requestData.put("sort_by", sortByCoins ? "coins" : "points");

            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    API_URL,
                    requestData,
                    response -> {
                        if (reqId != requestCounter) return;  // superseded by a newer tap
                        handleScoreboardResponse(response);
                    },
                    error -> {
                        // Errors from outdated requests are ignored too, so an old failure can't
                        // raise a toast over newer data.
                        if (reqId != requestCounter) return;
                        handleScoreboardError(error);
                    }
            );

            // The tag lets onDestroy cancel this request through cancelAll(TAG).
            jsonRequest.setTag(TAG);
            // single attempt with a 20 s timeout
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
            requestQueue.add(jsonRequest);

        } catch (JSONException e) {
            // If building the body fails, no request is queued and showError replaces the spinner
            // with a toast.
            Log.e(TAG, "Error creating request JSON", e);
            showError("Error preparing request");
        }
    }

    private void handleScoreboardResponse(JSONObject response) {
        try {
            // optBoolean gives false when the key is missing, so a reply without success takes the
            // error branch.
            boolean success = response.optBoolean("success");

            if (success) {
                // getJSONObject and getJSONArray throw when data or top_students is absent. The
                // catch below turns that into a parse-error toast, and the views keep what they
                // showed before.
                JSONObject data = response.getJSONObject("data");

                // Cleared before parsing. The server's order is kept, and updateUI relies on it
                // already being ranked.
                topStudents.clear();
                JSONArray topStudentsArray = data.getJSONArray("top_students");
                for (int i = 0; i < topStudentsArray.length(); i++) {
                    topStudents.add(parseStudent(topStudentsArray.getJSONObject(i)));
                }

                // isNull is true both for a JSON null and for a missing key, and either way the
                // pinned bar is hidden.
                currentUserScore = data.isNull("requesting_user")
                        ? null
                        : parseStudent(data.getJSONObject("requesting_user"));

                // Missing fields default to an empty label and to month filtering being supported,
                // which suppresses the all-time note.
                updateUI(data.optString("period_label", ""),
                        data.optBoolean("points_period_supported", true));

            } else {
                String message = response.optString("message", "Failed to fetch scoreboard data");
                showError(message);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing response", e);
            showError("Error parsing server response");
        }
    }

    /**
     * Every field is required: getString and getInt throw on a missing key, and getInt also throws
     * on a value that can't become an int, so the whole reply fails. total_points maps to
     * totalPoints and coins maps to remainingCoins.
     */
    private StudentScore parseStudent(JSONObject j) throws JSONException {
        return new StudentScore(
                j.getString("uid"),
                j.getString("name"),
                j.getInt("rank"),
                j.getInt("total_points"),
                j.getInt("coins")
        );
    }

    /**
     * A networkResponse means the server answered with an HTTP status; for example, 500 gives
     * "Server error: 500". Without one, the generic network message is used.
     */
    private void handleScoreboardError(VolleyError error) {
        Log.e(TAG, "Volley error: " + error.toString());
        String errorMessage = "Network error. Please check your connection.";
        if (error.networkResponse != null) {
            errorMessage = "Server error: " + error.networkResponse.statusCode;
        }
        showError(errorMessage);
    }

    /**
     * Expects topStudents, currentUserScore and the filter flags to already describe the reply
     * being shown. The periodLabel parameter shadows the field, hence this.periodLabel below.
     */
    private void updateUI(String periodLabel, boolean serverSupportsMonth) {
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        scrollView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        // Resets to the top so a new board doesn't open at the previous board's scroll position.
        scrollView.scrollTo(0, 0);

        // Period label next to the filters
        this.periodLabel.setText((aiBoard ? "AI Quiz Leaderboard" : "Student Leaderboard")
                + "  ·  " + periodLabel);

        // When the server can't filter points by month, the regular-board points
        // shown are all-time — say so.
        boolean showNote = !aiBoard && monthOnly && !serverSupportsMonth;
        // For example, the Students board with This month selected and points_period_supported
        // false shows the note. On the AI board the note never shows.
        noteText.setVisibility(showNote ? View.VISIBLE : View.GONE);
        if (showNote) noteText.setText("Monthly points aren't available yet – points shown are all-time.");

        // Podium (top 3, ranked order straight from the server)
        for (int i = 0; i < 3; i++) {
            // Places beyond the list size are hidden. For example, two students fill places 1 and
            // 2 and hide the third.
            if (i < topStudents.size()) {
                StudentScore s = topStudents.get(i);
                podium[i].setVisibility(View.VISIBLE);
                pInitial[i].setText(initials(s.getName()));
                pName[i].setText(s.getName());
                // metricValue picks the podium number and metricUnit picks its label, so both
                // follow the current filters.
                pScore[i].setText(String.valueOf(metricValue(s)));
                pUnit[i].setText(metricUnit());
            } else {
                podium[i].setVisibility(View.GONE);
            }
        }

        // List (#4 onwards)
        listStudents.clear();
        // Only entries from index 3 onward go to the list. For example, 7 students give a podium
        // of 3 and 4 list rows.
        if (topStudents.size() > 3) {
            listStudents.addAll(topStudents.subList(3, topStudents.size()));
        }
        // setMode comes before the notify so the rebound rows use the current board and metric.
        adapter.setMode(aiBoard, sortByCoins);
        adapter.notifyDataSetChanged();

        // The empty message depends on the board, and on the period for the AI board only.
        boolean empty = topStudents.isEmpty();
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            emptyText.setText(aiBoard
                    ? (monthOnly ? "No AI quiz scores this month yet" : "No AI quiz scores yet")
                    : "No scores yet");
        }

        // Current user pinned bar
        if (currentUserScore != null) {
            StudentScore me = currentUserScore;
            userRankSection.setVisibility(View.VISIBLE);
            // A rank of 0 or below means unranked: a dash replaces the number and the name gets a
            // suffix.
            userRank.setText(me.getRank() > 0 ? "#" + me.getRank() : "–");
            userName.setText(me.getRank() > 0 ? me.getName() : me.getName() + " · not ranked yet");
            // The points block is hidden on the AI board. The colors match the list rows and
            // emphasize points or coins according to the active metric.
            userPointsBlock.setVisibility(aiBoard ? View.GONE : View.VISIBLE);
            userPoints.setText(String.valueOf(me.getTotalPoints()));
            userPoints.setTextColor(Color.parseColor(sortByCoins ? "#78909C" : "#00695C"));
            userCoins.setText(String.valueOf(me.getRemainingCoins()));
            // highlight the coin number when coins are the metric in play
            boolean coinsMetric = aiBoard || sortByCoins;
            userCoins.setTextColor(Color.parseColor(coinsMetric ? "#00695C" : "#78909C"));
            userCoinsLabel.setText(aiBoard ? "Quiz coins" : "Coins");
        } else {
            userRankSection.setVisibility(View.GONE);
        }
    }

    /**
     * Uses coins on the AI board or when sorting by coins, and points otherwise. metricUnit
     * follows the same split.
     */
    private int metricValue(StudentScore s) {
        return (aiBoard || sortByCoins) ? s.getRemainingCoins() : s.getTotalPoints();
    }

    private String metricUnit() {
        if (aiBoard) return "quiz coins";
        return sortByCoins ? "coins" : "points";
    }

    /** First letters of the first and last words of the name, or "?" when blank. */
    static String initials(String name) {
        // Blank or null names give "?". Otherwise the split collapses runs of whitespace; for
        // example, "  anna  maria lee " becomes [anna, maria, lee], then "al", then "AL". A single
        // word gives one letter.
        if (name == null || name.trim().isEmpty()) return "?";
        String[] parts = name.trim().split("\\s+");
        String out = parts[0].substring(0, 1);
        if (parts.length > 1) out += parts[parts.length - 1].substring(0, 1);
        return out.toUpperCase();
    }

    /**
     * The radius is given in dp and converted with the screen density; for example, 20 dp at
     * density 2.0 is 40 px.
     */
    private GradientDrawable rounded(String color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor(color));
        g.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        return g;
    }

    /**
     * Shows the scroll view again without changing its content, so the last successful load stays
     * visible. The pinned bar stays hidden.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Every outcome (success, a failure reply, a network error or a failure to build the body)
     * ends in completeLogout, so the local session is cleared even when the server call fails.
     */
    private void performLogout() {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("uid", userUid);

            JsonObjectRequest logoutRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    LOGOUT_API_URL,
                    requestData,
                    response -> {
                        try {
                            // getBoolean throws when success is missing; that exception is only
                            // logged. The toast appears only when success is true.
                            if (response.getBoolean("success")) {
                                Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing logout response", e);
                        }
                        completeLogout();
                    },
                    error -> {
                        Log.e(TAG, "Logout error: " + error.toString());
                        completeLogout();
                    }
            );
            requestQueue.add(logoutRequest);

        } catch (JSONException e) {
            Log.e(TAG, "Error creating logout request", e);
            completeLogout();
        }
    }

    /**
     * Clears every key in the UserSession preferences, then starts LoginActivity in a fresh task.
     * CLEAR_TASK removes this screen and any others in the task, so Back can't return to them.
     */
    private void completeLogout() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();

        Intent intent = new Intent(ScoreboardActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when onCreate finished early because the uid was missing.
        if (requestQueue != null) {
            // Cancels the tagged scoreboard requests so their callbacks aren't delivered after the
            // screen is gone.
            requestQueue.cancelAll(TAG);
            // The queue ends with the screen, so its dispatcher threads stop.
            requestQueue.stop();
        }
    }

    /** One student row. totalPoints = points, remainingCoins = coins. */
    public static class StudentScore {
        private final String uid;
        private final String name;
        /**
         * rank is the only mutable field and can be changed through setRank. A value of 0 or below
         * is displayed as unranked.
         */
        private int rank;
        private final int totalPoints;
        private final int remainingCoins;

        /**
         * All values are stored as given. rank is the server's position and is shown as-is.
         */
        public StudentScore(String uid, String name, int rank, int totalPoints, int remainingCoins) {
            this.uid = uid;
            this.name = name;
            this.rank = rank;
            this.totalPoints = totalPoints;
            this.remainingCoins = remainingCoins;
        }

        public String getUid() { return uid; }
        public String getName() { return name; }
        public int getRank() { return rank; }
        public int getTotalPoints() { return totalPoints; }
        public int getRemainingCoins() { return remainingCoins; }

        public void setRank(int rank) { this.rank = rank; }
    }
}
