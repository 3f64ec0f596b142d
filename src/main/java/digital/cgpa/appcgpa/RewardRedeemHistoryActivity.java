/*
 * Shows a student's redeemed rewards and lets a request be cancelled. onCreate wires the views,
 * adapter and listeners, then reads the uid; without a uid no request queue is made and every
 * later load shows an error. loadRewardHistory posts the uid, and handleApiResponse passes the
 * data array to parseRewardHistory. That method refills the list given to the adapter in place,
 * puts active orders first and sets which cards start expanded. A cancel goes through a confirm
 * dialog and a second POST, then reloads the list whatever the outcome.
 */
package digital.cgpa.appcgpa;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardRedeemHistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * After any showLoading, showContent, showEmptyState or showError call, exactly one of these
     * three layouts or the recycler is visible.
     */
    private LinearLayout loadingLayout, emptyStateLayout, errorLayout;
    private TextView errorMessage;
    private Button retryButton;
    private ImageView backButton, refreshButton;

    private RewardHistoryAdapter adapter;
    /**
     * Created once in initializeViews and never reassigned; parseRewardHistory and sortActiveFirst
     * change its contents in place.
     */
    private List<RewardHistoryItem> rewardHistoryList;
    /**
     * Stays null when the intent has no uid, and loadRewardHistory checks for that.
     */
    private RequestQueue requestQueue;

    private static final String API_URL = "https://rewards-api.example/app-api/getUserRewardRedeemDetailsAPI.php";
    private static final String CANCEL_API_URL = "https://rewards-api.example/app-api/cancelRewardRequestAPI.php";
    /**
     * Sent as "uid" in both the history and cancel request bodies.
     */
    private String userUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_reward_history);

        // initializeViews must run first, because it creates the list and finds the views that
        // setupRecyclerView and setupListeners use.
        initializeViews();
        setupRecyclerView();
        setupListeners();

        // Get user UID from intent
        userUid = getIntent().getStringExtra("uid");
        // Returning here skips creating the queue, but the listeners are already set, so retry,
        // refresh and swipe reach the null-queue check and show this same message again.
        if (userUid == null || userUid.isEmpty()) {
            showError("Invalid user session");
            return;
        }

        // Initialize Volley request queue
        requestQueue = Volley.newRequestQueue(this);

        // Load reward history
        loadRewardHistory();
    }

    private void initializeViews() {
        recyclerView = findViewById(R.id.recycler_reward_history);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        loadingLayout = findViewById(R.id.loading_layout);
        emptyStateLayout = findViewById(R.id.empty_state_layout);
        errorLayout = findViewById(R.id.error_layout);
        errorMessage = findViewById(R.id.error_message);
        retryButton = findViewById(R.id.retry_button);
        backButton = findViewById(R.id.back_button);
        refreshButton = findViewById(R.id.refresh_button);

        rewardHistoryList = new ArrayList<>();
    }

    private void setupRecyclerView() {
        adapter = new RewardHistoryAdapter(this, rewardHistoryList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The adapter hands the tapped item to confirmCancel, which asks before any request is
        // sent.
        adapter.setOnCancelClickListener(this::confirmCancel);

        // Add animation to RecyclerView items
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> {
            addClickAnimation(v);
            onBackPressed();
        });

        refreshButton.setOnClickListener(v -> {
            addClickAnimation(v);
            // Add rotation animation to refresh button
            v.animate().rotationBy(360f).setDuration(500).start();
            loadRewardHistory();
        });

        // A swipe runs the same load; showLoading stops the swipe spinner at once and shows the
        // full loading layout instead.
        swipeRefresh.setOnRefreshListener(this::loadRewardHistory);
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.orange_primary),
                getResources().getColor(R.color.orange_secondary)
        );

        retryButton.setOnClickListener(v -> {
            addClickAnimation(v);
            loadRewardHistory();
        });
    }

    private void loadRewardHistory() {
        // No queue means the session was invalid in onCreate
        if (requestQueue == null) {
            showError("Invalid user session");
            return;
        }

        // This hides the list, empty and error layouts, so the old rows disappear for the length
        // of each reload.
        showLoading();

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("uid", userUid);
        } catch (JSONException e) {
            e.printStackTrace();
            showError("Error creating request");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                requestBody,
                response -> {
                    // hideLoading only hides the spinner; handleApiResponse then decides which
                    // layout becomes visible.
                    hideLoading();
                    handleApiResponse(response);
                },
                error -> {
                    hideLoading();
                    // This text is used when the error has no HTTP response, or when the status is
                    // not 404, 500 or 503; for example, a 401 shows it.
                    String errorMsg = "Network error occurred";
                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            case 404:
                                errorMsg = "Service not found";
                                break;
                            case 500:
                                errorMsg = "Server error occurred";
                                break;
                            case 503:
                                errorMsg = "Service temporarily unavailable";
                                break;
                        }
                    }
                    showError(errorMsg);
                }
        );

        // Set retry policy
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                10000,
                com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Each attempt times out after 10 seconds, with Volley's default retry count and backoff
        // multiplier from the policy above.
        requestQueue.add(request);
    }

    /**
     * Both "success" and "message" are required; if either is missing, the response shows "Error
     * parsing response", even when success is true.
     */
    private void handleApiResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            String message = response.getString("message");

            if (success) {
                // A successful response without "data" shows the empty state; a "data" value that
                // is not an array throws and is caught below.
                if (response.has("data")) {
                    JSONArray dataArray = response.getJSONArray("data");
                    parseRewardHistory(dataArray);
                } else {
                    // No data but valid response
                    showEmptyState();
                }
            } else {
                showError(message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showError("Error parsing response");
        }
    }

    private void parseRewardHistory(JSONArray dataArray) {
        // Clearing first makes a reload replace the previous rows instead of adding to them.
        rewardHistoryList.clear();

        try {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);

                RewardHistoryItem historyItem = new RewardHistoryItem();
                // The keys read with get* are required, and a missing one ends the whole parse
                // with an error. The opt* keys fall back to "", or to "pending" for the tracking
                // status.
                historyItem.setTransactionId(item.getInt("transaction_id"));
                historyItem.setStudentUid(item.getString("student_uid"));
                historyItem.setRewardUid(item.getInt("reward_uid"));
                historyItem.setRewardName(item.getString("reward_name"));
                historyItem.setRewardPrice(item.getDouble("reward_price"));
                historyItem.setImageUrl(item.optString("image_url", ""));
                historyItem.setImageName(item.optString("image_name", ""));
                historyItem.setQuantity(item.getInt("quantity"));
                historyItem.setStatus(item.getString("status"));
                historyItem.setPointsUsed(item.getInt("points_used"));
                historyItem.setRequestedDate(item.getString("requested_date"));
                historyItem.setRawDate(item.getString("raw_date"));
                // The "pending" default puts an item with no tracking data in the active group.
                historyItem.setTrackingStatus(item.optString("tracking_status", "pending"));
                historyItem.setCreatedDate(item.optString("tracking_created_at", ""));
                historyItem.setUpdatedDate(item.optString("tracking_updated_at", ""));

                rewardHistoryList.add(historyItem);
            }

            // Pending/in-flight orders first; auto-expand whichever group leads.
            sortActiveFirst();
            // This must run after sorting, because when no order is active it opens index 0, which
            // the sort has just decided.
            applyDefaultExpansion();

            if (rewardHistoryList.isEmpty()) {
                showEmptyState();
            } else {
                showContent();
                adapter.notifyDataSetChanged();
                animateRecyclerView();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showError("Error parsing reward history");
        }
    }

    /** Orders that are still being worked on vs ones that have reached an end-state. */
    private boolean isActive(RewardHistoryItem it) {
        // A null status is treated as "pending", and lowercasing with ROOT lets "Delivered" or
        // "CANCELLED" match. Any other value, such as "shipped", counts as active.
        String st = it.getTrackingStatus() == null ? "pending" : it.getTrackingStatus().toLowerCase(Locale.ROOT);
        return !st.equals("delivered") && !st.equals("approved") && !st.equals("rejected") && !st.equals("cancelled");
    }

    /** Move active orders to the top, keeping their relative order. */
    private void sortActiveFirst() {
        // The split into two buckets keeps the original order inside each; for example, [A
        // delivered, B pending, C shipped] becomes [B, C, A].
        List<RewardHistoryItem> active = new ArrayList<>();
        List<RewardHistoryItem> finished = new ArrayList<>();
        for (RewardHistoryItem it : rewardHistoryList) {
            if (isActive(it)) active.add(it); else finished.add(it);
        }
        rewardHistoryList.clear();
        rewardHistoryList.addAll(active);
        rewardHistoryList.addAll(finished);
    }

    /** Auto-expand the active group; if there are no active orders, open the first card. */
    private void applyDefaultExpansion() {
        boolean anyPending = false;
        for (RewardHistoryItem it : rewardHistoryList) {
            // Every item's flag is overwritten, so cards the user opened or closed are reset on
            // each reload. Two pending orders both open; if all are delivered, only the first
            // opens.
            boolean pending = isActive(it);
            it.setExpanded(pending);
            anyPending |= pending;
        }
        if (!anyPending && !rewardHistoryList.isEmpty()) {
            rewardHistoryList.get(0).setExpanded(true);
        }
    }

    private void animateRecyclerView() {
        // post waits until the layout pass has attached the rows, and only the attached (visible)
        // rows animate. Each row starts i*100 ms later; for example, the fourth row (i=3) starts
        // at 300 ms and finishes at 900 ms.
        recyclerView.post(() -> {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);

                child.setAlpha(0f);
                child.setTranslationY(100f);

                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(child, "alpha", 0f, 1f);
                ObjectAnimator slideUp = ObjectAnimator.ofFloat(child, "translationY", 100f, 0f);

                fadeIn.setDuration(600);
                slideUp.setDuration(600);

                fadeIn.setStartDelay(i * 100);
                slideUp.setStartDelay(i * 100);

                fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
                slideUp.setInterpolator(new AccelerateDecelerateInterpolator());

                fadeIn.start();
                slideUp.start();
            }
        });
    }

    private void confirmCancel(RewardHistoryItem item) {
        new AlertDialog.Builder(this)
                .setTitle("Cancel Request")
                .setMessage("Cancel \"" + item.getRewardName() + "\"? Your " + item.getPointsUsed() + " points will be refunded.")
                .setPositiveButton("Yes, Cancel", (d, w) -> cancelRequest(item))
                .setNegativeButton("No", null)
                .show();
    }

    private void cancelRequest(RewardHistoryItem item) {
        // The list is hidden while the cancel call is in flight, and the reload in either callback
        // brings it back.
        showLoading();
        JSONObject body = new JSONObject();
        try {
            body.put("uid", userUid);
            body.put("transaction_id", item.getTransactionId());
        } catch (JSONException e) { loadRewardHistory(); return; }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                CANCEL_API_URL, body,
                response -> {
                    // The server's message is shown without checking any success flag; "Done"
                    // appears only when the response has no message key.
                    Toast.makeText(this, response.optString("message", "Done"), Toast.LENGTH_LONG).show();
                    loadRewardHistory(); // refresh list
                },
                error -> {
                    Toast.makeText(this, "Network error occurred", Toast.LENGTH_SHORT).show();
                    loadRewardHistory();
                });
        // A 10-second timeout with zero retries means Volley sends the cancel POST only once; the
        // backoff multiplier has no effect here.
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 0, 1f));
        requestQueue.add(req);
    }

    private void showLoading() {
        // The swipe indicator is turned off so only the full-screen loading layout shows progress.
        swipeRefresh.setRefreshing(false);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void hideLoading() {
        swipeRefresh.setRefreshing(false);
        loadingLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        hideLoading();
        recyclerView.setVisibility(View.VISIBLE);
        emptyStateLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        hideLoading();
        recyclerView.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // Add animation to empty state
        emptyStateLayout.setAlpha(0f);
        // Alpha is set to 0 just before this, so the fade plays every time the empty state is
        // shown.
        emptyStateLayout.animate()
                .alpha(1f)
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Like the empty state, the error layout is set transparent and faded in, so each new error
     * message visibly replays the fade.
     */
    private void showError(String error) {
        hideLoading();
        recyclerView.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);

        // Add animation to error layout
        errorLayout.setAlpha(0f);
        errorLayout.animate()
                .alpha(1f)
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Shrinks the view to 95% over 100 ms, then restores it over 100 ms. The callers start their
     * action at once, so this plays alongside it, not before it.
     */
    private void addClickAnimation(View view) {
        view.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction(() -> {
                    view.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start();
                })
                .start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is called after super so the slide animation applies to the finishing transition.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when onCreate returned early for a missing uid, so there is nothing to
        // cancel.
        if (requestQueue != null) {
            // Every pending call is dropped, tagged or not, and the queue ends with the screen.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
}
