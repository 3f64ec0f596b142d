/*
 * Shows a student's progress screen. It reads a uid from the launching intent, fetches one JSON
 * report over HTTP with Volley and fills the test, subject, coin and assignment cards from it.
 * onCreate must bind the views and create the adapters and their backing lists before
 * loadProgressData runs, because the response handler clears and refills those same lists and then
 * notifies the adapters. showLoading and showError switch between the loading, error and content
 * states. The monthly coin list shows the first three months until the expand toggle reveals them
 * all, and back, retry and logout each play a short press animation before acting.
 */
package digital.cgpa.appcgpa;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressActivity extends AppCompatActivity {
    private static final String TAG = "ProgressActivity";
    /**
     * loadProgressData appends the uid as a query parameter, so every request goes to this address
     * followed by ?uid= and the value.
     */
    private static final String API_URL = "https://cgpa.example/app-api/getProgressDataAPI.php";

    // UI Components
    private ImageView backButton, logoutButton;
    private ProgressBar progressBar, assignmentProgressBar;
    private TextView totalTests, passedTests, passRate;
    private TextView coinsEarned, coinsSpent, coinsBalance;
    private TextView assignmentCompletion, assignmentRate;
    private TextView errorMessage, expandMonthlyCoins;
    private RecyclerView performanceRecycler;
    private RecyclerView monthlyCoinsRecycler;
    private CardView testStatsCard, performanceCard, coinsCard, assignmentsCard, monthlyCoinsCard;
    private LinearLayout loadingView, errorView;
    private LinearLayout monthlyCoinsEmptyState;
    private Button retryButton;

    // Data
    private String userUid;
    /**
     * Created only after the uid check passes and the views are set up, so a screen finished for a
     * missing uid never sends a request.
     */
    private RequestQueue requestQueue;
    private PerformanceAdapter performanceAdapter;
    private MonthlyCoinsAdapter monthlyCoinsAdapter;
    private List<SubjectPerformance> performanceList;
    /**
     * Holds every month parsed from the last response. monthlyCoinsDisplayList is the list given
     * to the adapter and holds either the first three of these or all of them, depending on
     * isMonthlyCoinsExpanded.
     */
    private List<MonthlyCoins> monthlyCoinsOriginalList;
    private List<MonthlyCoins> monthlyCoinsDisplayList;

    // States
    private boolean isMonthlyCoinsExpanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        // Get user data from intent
        userUid = getIntent().getStringExtra("uid");

        // A null or empty uid ends the screen before any view lookup, adapter or queue is created.
        // The early return stops the rest of onCreate from running after finish().
        if (userUid == null || userUid.isEmpty()) {
            Toast.makeText(this, "Invalid user data", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initialize views
        initializeViews();

        // Setup listeners
        setupClickListeners();

        // Setup RecyclerViews
        setupRecyclerViews();

        // Initialize Volley
        requestQueue = Volley.newRequestQueue(this);

        // Load progress data
        loadProgressData();
    }

    /**
     * Every later method reads these fields, so this must run before the listeners, adapters and
     * request are set up.
     */
    private void initializeViews() {
        backButton = findViewById(R.id.back_button);
        logoutButton = findViewById(R.id.logout_button);
        progressBar = findViewById(R.id.progress_bar);
        assignmentProgressBar = findViewById(R.id.assignment_progress_bar);

        // Test statistics
        totalTests = findViewById(R.id.total_tests);
        passedTests = findViewById(R.id.passed_tests);
        passRate = findViewById(R.id.pass_rate);

        // Coin statistics
        coinsEarned = findViewById(R.id.coins_earned);
        coinsSpent = findViewById(R.id.coins_spent);
        coinsBalance = findViewById(R.id.coins_balance);

        // Assignment statistics
        assignmentCompletion = findViewById(R.id.assignment_completion);
        assignmentRate = findViewById(R.id.assignment_rate);

        // Other
        errorMessage = findViewById(R.id.error_message);
        expandMonthlyCoins = findViewById(R.id.expand_monthly_coins);
        performanceRecycler = findViewById(R.id.performance_recycler);
        monthlyCoinsRecycler = findViewById(R.id.monthly_coins_recycler);

        // CardViews
        testStatsCard = findViewById(R.id.test_stats_card);
        performanceCard = findViewById(R.id.performance_card);
        coinsCard = findViewById(R.id.coins_card);
        assignmentsCard = findViewById(R.id.assignments_card);
        monthlyCoinsCard = findViewById(R.id.monthly_coins_card);

        // State layouts
        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_view);
        monthlyCoinsEmptyState = findViewById(R.id.monthly_coins_empty_state);
        retryButton = findViewById(R.id.retry_button);
    }

    private void setupClickListeners() {
        // The 150 ms delay equals the press animation's duration in animateButtonPress, so the
        // shrink and restore play out before the screen closes.
        backButton.setOnClickListener(v -> {
            animateButtonPress(v);
            new Handler().postDelayed(this::finish, 150);
        });

        logoutButton.setOnClickListener(v -> {
            animateButtonPress(v);
            new Handler().postDelayed(this::logout, 150);
        });

        // Retry re-runs the whole load, which hides the error view and shows the loading view
        // again.
        retryButton.setOnClickListener(v -> {
            animateButtonPress(v);
            new Handler().postDelayed(this::loadProgressData, 150);
        });

        // No press animation here. The toggle rebuilds the visible month list at once.
        expandMonthlyCoins.setOnClickListener(v -> {
            toggleMonthlyCoinsExpansion();
        });
    }

    private void setupRecyclerViews() {
        // Performance RecyclerView
        performanceList = new ArrayList<>();
        performanceAdapter = new PerformanceAdapter(performanceList);
        performanceRecycler.setLayoutManager(new LinearLayoutManager(this));
        performanceRecycler.setAdapter(performanceAdapter);

        // Monthly Coins RecyclerView
        monthlyCoinsOriginalList = new ArrayList<>();
        monthlyCoinsDisplayList = new ArrayList<>();
        monthlyCoinsAdapter = new MonthlyCoinsAdapter(monthlyCoinsDisplayList);
        monthlyCoinsRecycler.setLayoutManager(new LinearLayoutManager(this));
        monthlyCoinsRecycler.setAdapter(monthlyCoinsAdapter);
    }

    /**
     * Each call issues one GET. The cards stay hidden behind the loading view until a successful
     * response has been parsed.
     */
    private void loadProgressData() {
        showLoading(true);
        showError(false);
        progressBar.setVisibility(View.VISIBLE);

        String url = API_URL + "?uid=" + userUid;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    // The progress bar is hidden first on both the success and the failure path,
                    // whatever the body contains.
                    progressBar.setVisibility(View.GONE);

                    try {
                        // getBoolean throws if the key is missing or not a boolean. That lands in
                        // the catch below, which shows the parsing message instead of the
                        // server's.
                        boolean success = response.getBoolean("success");
                        if (success) {
                            populateProgressData(response);
                            // The cards are shown only after every section has parsed, and
                            // animateCards then fades them in from transparent.
                            showLoading(false);
                            animateCards();
                        } else {
                            // Falls back to the default text when the body has no message field;
                            // for example, {"success":false} shows "Failed to load progress data".
                            String errorMsg = response.optString("message", "Failed to load progress data");
                            showError(true, errorMsg);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON parsing error", e);
                        showError(true, "Error processing data");
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Log.e(TAG, "API request failed", error);
                    String errorMsg = "Network error. Please check your connection.";
                    // networkResponse is null when no HTTP response arrived, as with no connection
                    // or a timeout, so only then is the connection hint shown. Otherwise the
                    // status code is shown, for example "Server error: 500".
                    if (error.networkResponse != null) {
                        errorMsg = "Server error: " + error.networkResponse.statusCode;
                    }
                    showError(true, errorMsg);
                }
        );

        requestQueue.add(request);
    }

    /**
     * Reads four sections in a fixed order and throws JSONException on the first missing or
     * mistyped key. Sections parsed before that point have already been written to the views and
     * lists.
     */
    private void populateProgressData(JSONObject response) throws JSONException {
        // Populate test statistics
        JSONObject testStats = response.getJSONObject("test_statistics");
        totalTests.setText(String.valueOf(testStats.getInt("total_tests")));
        passedTests.setText(String.valueOf(testStats.getInt("passed_tests")));
        // The double is joined as Java prints it, so a pass_rate of 75 shows "75.0%" and 66.6667
        // shows "66.6667%".
        passRate.setText(testStats.getDouble("pass_rate") + "%");

        // Populate subject-wise performance
        JSONArray performanceArray = response.getJSONArray("subject_wise_performance");
        // Cleared before filling so that a reload replaces the subjects instead of appending to
        // them.
        performanceList.clear();
        for (int i = 0; i < performanceArray.length(); i++) {
            JSONObject perf = performanceArray.getJSONObject(i);
            SubjectPerformance subjectPerf = new SubjectPerformance(
                    perf.getString("subject"),
                    perf.getDouble("student_average"),
                    perf.getDouble("class_average"),
                    perf.getDouble("difference"),
                    perf.getInt("test_count")
            );
            performanceList.add(subjectPerf);
        }
        performanceAdapter.notifyDataSetChanged();

        // Populate coin summary
        JSONObject coinSummary = response.getJSONObject("coin_summary");
        coinsEarned.setText(String.valueOf(coinSummary.getInt("total_earned")));
        coinsSpent.setText(String.valueOf(coinSummary.getInt("total_spent")));
        coinsBalance.setText(String.valueOf(coinSummary.getInt("current_balance")));

        // Populate monthly coins
        JSONArray monthlyBreakdown = coinSummary.getJSONArray("monthly_breakdown");
        // Only the full month list is rebuilt here. updateMonthlyCoinsDisplay derives the subset
        // to show from it.
        monthlyCoinsOriginalList.clear();
        for (int i = 0; i < monthlyBreakdown.length(); i++) {
            JSONObject monthData = monthlyBreakdown.getJSONObject(i);
            MonthlyCoins monthlyCoin = new MonthlyCoins(
                    monthData.getString("month"),
                    monthData.getInt("coins_earned"),
                    monthData.getInt("coins_spent"),
                    monthData.getInt("net_coins"),
                    monthData.getInt("transaction_count")
            );
            monthlyCoinsOriginalList.add(monthlyCoin);
        }
        updateMonthlyCoinsDisplay();

        // Populate assignment summary
        JSONObject assignmentSummary = response.getJSONObject("assignment_summary");
        int totalAssignments = assignmentSummary.getInt("total_assignments");
        int completedAssignments = assignmentSummary.getInt("completed_assignments");
        double completionRate = assignmentSummary.getDouble("completion_rate");

        assignmentCompletion.setText(completedAssignments + " of " + totalAssignments + " completed");
        // The label is rounded to one decimal but the bar gets the truncated value: a rate of
        // 66.67 shows "66.7%" and sets the progress to 66.
        assignmentRate.setText(String.format("%.1f%%", completionRate));
        assignmentProgressBar.setProgress((int) completionRate);
    }

    /**
     * Rebuilds the adapter's list from monthlyCoinsOriginalList according to
     * isMonthlyCoinsExpanded. With five months collapsed it shows months one to three and the View
     * All button. Expanded, it shows all five and relabels the button Show Less. With two months
     * it shows both and hides the button.
     */
    private void updateMonthlyCoinsDisplay() {
        monthlyCoinsDisplayList.clear();

        if (monthlyCoinsOriginalList.isEmpty()) {
            // Show empty state
            monthlyCoinsEmptyState.setVisibility(View.VISIBLE);
            monthlyCoinsRecycler.setVisibility(View.GONE);
            expandMonthlyCoins.setVisibility(View.GONE);
        } else {
            monthlyCoinsEmptyState.setVisibility(View.GONE);
            monthlyCoinsRecycler.setVisibility(View.VISIBLE);

            // The expanded branch changes only the button's text and leaves its visibility as an
            // earlier collapsed pass set it.
            if (isMonthlyCoinsExpanded) {
                // Show all items
                monthlyCoinsDisplayList.addAll(monthlyCoinsOriginalList);
                expandMonthlyCoins.setText("Show Less");
            } else {
                // Show only first 3 items
                int displayCount = Math.min(3, monthlyCoinsOriginalList.size());
                monthlyCoinsDisplayList.addAll(monthlyCoinsOriginalList.subList(0, displayCount));

                // Show expand button if there are more than 3 items
                if (monthlyCoinsOriginalList.size() > 3) {
                    expandMonthlyCoins.setText("View All");
                    expandMonthlyCoins.setVisibility(View.VISIBLE);
                } else {
                    expandMonthlyCoins.setVisibility(View.GONE);
                }
            }

            monthlyCoinsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each tap flips the flag and rebuilds from the months already loaded, without a new request.
     */
    private void toggleMonthlyCoinsExpansion() {
        isMonthlyCoinsExpanded = !isMonthlyCoinsExpanded;
        updateMonthlyCoinsDisplay();
    }

    /**
     * Sets the loading view and the five cards to opposite visibility. It does not touch the error
     * view or progressBar.
     */
    private void showLoading(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        testStatsCard.setVisibility(show ? View.GONE : View.VISIBLE);
        performanceCard.setVisibility(show ? View.GONE : View.VISIBLE);
        coinsCard.setVisibility(show ? View.GONE : View.VISIBLE);
        monthlyCoinsCard.setVisibility(show ? View.GONE : View.VISIBLE);
        assignmentsCard.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * loadProgressData calls this with false to hide the error view. The message passed on is
     * written only when show is true.
     */
    private void showError(boolean show) {
        showError(show, "Failed to load progress data");
    }

    /**
     * Hiding the error view leaves the loading state as it is. Showing it also hides the spinner
     * view, and the cards stay hidden, so no empty or stale figures show beside the error.
     */
    private void showError(boolean show, String message) {
        errorView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            errorMessage.setText(message);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The array order sets the stagger. Card i starts after i × 100 ms and runs for 600 ms, so the
     * fifth card starts at 400 ms and settles at 1000 ms, rising 50 px while it fades in.
     */
    private void animateCards() {
        CardView[] cards = {testStatsCard, performanceCard, coinsCard, monthlyCoinsCard, assignmentsCard};

        for (int i = 0; i < cards.length; i++) {
            CardView card = cards[i];
            ObjectAnimator alpha = ObjectAnimator.ofFloat(card, "alpha", 0f, 1f);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(card, "translationY", 50f, 0f);

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(alpha, translationY);
            animSet.setDuration(600);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.setStartDelay(i * 100);
            animSet.start();
        }
    }

    /**
     * Scales the view to 95 % and back over 150 ms. The click handlers delay their action by the
     * same 150 ms.
     */
    private void animateButtonPress(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.95f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.95f, 1.0f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(scaleX, scaleY);
        animSet.setDuration(150);
        animSet.start();
    }

    /**
     * Clears every key in the "UserSession" preferences. apply() writes to disk asynchronously.
     * NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back cannot return
     * here after logging out.
     */
    private void logout() {
        SharedPreferences prefs = getSharedPreferences("UserSession", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Every exit from this screen comes through here, including the invalid-uid path in onCreate
     * and logout, so the slide transition is requested on each close.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it. It is null when onCreate returned early.
        if (requestQueue != null) requestQueue.stop();
    }

    // Model class for subject performance
    public static class SubjectPerformance {
        private String subject;
        private double studentAverage;
        private double classAverage;
        private double difference;
        private int testCount;

        public SubjectPerformance(String subject, double studentAverage, double classAverage,
                                  double difference, int testCount) {
            this.subject = subject;
            this.studentAverage = studentAverage;
            this.classAverage = classAverage;
            this.difference = difference;
            this.testCount = testCount;
        }

        public String getSubject() { return subject; }
        public double getStudentAverage() { return studentAverage; }
        public double getClassAverage() { return classAverage; }
        public double getDifference() { return difference; }
        public int getTestCount() { return testCount; }
    }

    // Model class for monthly coins
    public static class MonthlyCoins {
        private String month;
        private int coinsEarned;
        private int coinsSpent;
        private int netCoins;
        private int transactionCount;

        public MonthlyCoins(String month, int coinsEarned, int coinsSpent,
                            int netCoins, int transactionCount) {
            this.month = month;
            this.coinsEarned = coinsEarned;
            this.coinsSpent = coinsSpent;
            this.netCoins = netCoins;
            this.transactionCount = transactionCount;
        }

        public String getMonth() { return month; }
        public int getCoinsEarned() { return coinsEarned; }
        public int getCoinsSpent() { return coinsSpent; }
        public int getNetCoins() { return netCoins; }
        public int getTransactionCount() { return transactionCount; }
    }
}
