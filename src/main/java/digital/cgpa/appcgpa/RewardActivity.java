/*
 * Shows a user's reward coin totals, a redeem-request summary with a "ready to collect" banner,
 * and a paged list of recent rewards, all fetched with Volley POST requests keyed by the uid from
 * the launching intent. onCreate wires the views, listeners and list, then runs the first full
 * load after a short delay; swipe-to-refresh and every resume after the first repeat that load.
 * loadRewardDetails replaces the list with its first page, while loadMoreRecent appends further
 * pages, using the current list size as the offset. listVersion is bumped on each full reload, so
 * a load-more reply can tell that the list was reset meanwhile and drop its rows. onDestroy
 * cancels every pending request and stops the queue.
 */
package digital.cgpa.appcgpa;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardActivity extends AppCompatActivity {
    
    private static final String API_URL = "https://api.example/app-api/getRewardDetailsAPI.php";
    private static final String RECENT_API_URL = "https://api.example/app-api/getRecentRewardsAPI.php";
    /**
     * Page size sent as "limit" by each load-more request, and also the count a reply must reach
     * before the button may stay visible.
     */
    private static final int LOAD_MORE_SIZE = 10;
    
    // Views
    private TextView tvRemainingCoins, tvClaimedCoins;
    private Button btnLoadMore;
    private TextView tvTotalRequests, tvCollectMessage, tvRecentEmpty;
    private View bannerCollect;

    private SwipeRefreshLayout swipeRefresh;

    private CardView cardHero, cardRedeemHistory, cardPointsActivity,
            cardRedeemReward;
    private RecyclerView rvRecentRewards;
    private ProgressBar progressLoading;
    private ImageView backButton;


    // Data
    private List<RecentReward> recentRewardsList;
    private RecentRewardsAdapter recentRewardsAdapter;
    private String userUid;
    private RequestQueue requestQueue;

    /**
     * Skips the reload on the resume that directly follows onCreate, which already schedules the
     * first load; later resumes, such as returning from the history, points or redeem screens,
     * refresh the data.
     */
    private boolean firstResume = true;
    /**
     * Blocks overlapping load-more requests; both callbacks clear it before doing anything else.
     */
    private boolean isLoadingMore = false;
    /**
     * Incremented each time a full reload rebuilds the list; a load-more request remembers the
     * value it started with and ignores its reply if the value has changed.
     */
    private int listVersion = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        
        // Get UID from intent
        userUid = getIntent().getStringExtra("uid");

        // Without a uid no request body can be built, so the screen closes at once. Returning here
        // skips all setup and leaves requestQueue null, which onResume and onDestroy check for.
        if (userUid == null || userUid.isEmpty()) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Order matters: the listeners and list setup use the view fields found first, and
        // setupRecyclerView creates the list that the responses later fill.
        initializeViews();
        setupClickListeners();
        setupRecyclerView();

        // Initialize Volley
        requestQueue = Volley.newRequestQueue(this);

        // Add entrance animations
        addEntranceAnimations();

        // Load reward details with delay for smooth animation
        new Handler().postDelayed(this::loadRewardDetails, 500);
    }

    /**
     * Must run before any other setup, because every later method reads these fields without a
     * null check; an id missing from the layout would make findViewById return null and fail at
     * first use.
     */
    private void initializeViews() {
        tvRemainingCoins = findViewById(R.id.tv_remaining_coins);
        tvClaimedCoins = findViewById(R.id.tv_claimed_coins);
        btnLoadMore = findViewById(R.id.btn_load_more);
        tvTotalRequests = findViewById(R.id.tv_total_requests);
        tvCollectMessage = findViewById(R.id.tv_collect_message);
        tvRecentEmpty = findViewById(R.id.tv_recent_empty);
        bannerCollect = findViewById(R.id.banner_collect);

        swipeRefresh = findViewById(R.id.swipe_refresh);

        cardHero = findViewById(R.id.card_hero);
        cardRedeemHistory = findViewById(R.id.card_redeem_history);
        cardPointsActivity = findViewById(R.id.card_points_activity);
        cardRedeemReward = findViewById(R.id.card_redeem_reward);
        rvRecentRewards = findViewById(R.id.rv_recent_rewards);
        progressLoading = findViewById(R.id.progress_loading);
        backButton = findViewById(R.id.back_button);
    }
    
    private void setupClickListeners() {
        backButton.setOnClickListener(v -> {
            addClickAnimation(v);
            onBackPressed();
        });

        // One listener is shared by the history card and the collect banner, so both open the
        // redeem history screen with the same uid.
        View.OnClickListener openHistory = v -> {
            addClickAnimation(v);
            Intent intent = new Intent(RewardActivity.this, RewardRedeemHistoryActivity.class);
            intent.putExtra("uid", userUid);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        };
        cardRedeemHistory.setOnClickListener(openHistory);
        bannerCollect.setOnClickListener(openHistory);

        btnLoadMore.setOnClickListener(v -> loadMoreRecent());

        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.orange_primary),
                getResources().getColor(R.color.orange_secondary));
        // A pull reloads everything; the refresh spinner is only stopped by setRefreshing(false)
        // in the request callbacks.
        swipeRefresh.setOnRefreshListener(this::loadRewardDetails);

        cardPointsActivity.setOnClickListener(v -> {
            addClickAnimation(v);
            Intent intent = new Intent(RewardActivity.this, PointsActivity.class);
            intent.putExtra("uid", userUid);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        });

        cardRedeemReward.setOnClickListener(v -> {
            addClickAnimation(v);
            Intent intent = new Intent(RewardActivity.this, RedeemRewardActivity.class);
            intent.putExtra("uid", userUid);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        });
    }
    
    /**
     * The adapter is given this same list instance, so later clear and addAll calls on
     * recentRewardsList change what it shows, as long as an explicit notify call follows each
     * change.
     */
    private void setupRecyclerView() {
        recentRewardsList = new ArrayList<>();
        recentRewardsAdapter = new RecentRewardsAdapter(recentRewardsList);
        rvRecentRewards.setLayoutManager(new LinearLayoutManager(this));
        rvRecentRewards.setAdapter(recentRewardsAdapter);
        // With no item animator, refreshed and appended rows appear without RecyclerView's default
        // change animations.
        rvRecentRewards.setItemAnimator(null);
        rvRecentRewards.setHasFixedSize(false);
    }

    /**
     * Staggered fades: the hero card starts at 200 ms, the redeem card at 600, the history card at
     * 800 and the points card at 1000. A separate Animation is loaded for each view because each
     * one has its own start offset.
     */
    private void addEntranceAnimations() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeIn.setStartOffset(200);
        cardHero.startAnimation(fadeIn);

        Animation fadeInDelayed = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeInDelayed.setStartOffset(600);
        cardRedeemReward.startAnimation(fadeInDelayed);

        fadeInDelayed = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeInDelayed.setStartOffset(800);
        cardRedeemHistory.startAnimation(fadeInDelayed);

        Animation pointsCardFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        pointsCardFadeIn.setStartOffset(1000);
        cardPointsActivity.startAnimation(pointsCardFadeIn);
    }



    /**
     * Squeezes the view's width to 95% and back. Both animators start at once, but the 100 ms
     * start delay on scaleUp makes it run after scaleDown, giving a 200 ms pulse; only scaleX
     * changes, so the height stays put.
     */
    private void addClickAnimation(View view) {
        ObjectAnimator scaleDown = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.95f);
        scaleDown.setDuration(100);
        scaleDown.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator scaleUp = ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1f);
        scaleUp.setDuration(100);
        scaleUp.setInterpolator(new AccelerateDecelerateInterpolator());

        scaleDown.start();
        scaleUp.setStartDelay(100);
        scaleUp.start();
    }
    
    private void loadRewardDetails() {
        // The centre progress bar is shown only when the pull-to-refresh spinner isn't already
        // visible, so a pull shows one indicator, not two. Both callbacks hide both indicators
        // before anything else.
        if (!swipeRefresh.isRefreshing()) progressLoading.setVisibility(View.VISIBLE);

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("uid", userUid);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error creating request", Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            API_URL,
            requestData,
            response -> {
                progressLoading.setVisibility(View.GONE);

                swipeRefresh.setRefreshing(false);
                handleApiResponse(response);
            },
            error -> {
                progressLoading.setVisibility(View.GONE);

                swipeRefresh.setRefreshing(false);
                Toast.makeText(RewardActivity.this, "Failed to load reward details", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        );

        requestQueue.add(request);
    }

    /**
     * Keys read with get* (success, data, coins_summary with its two ints, recent_rewards) are
     * required and throw into the catch below; keys read with opt* (redeem_history,
     * recent_has_more) fall back to empty or false.
     */
    private void handleApiResponse(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                JSONObject data = response.getJSONObject("data");

                JSONObject coinsSummary = data.getJSONObject("coins_summary");
                int remainingCoins = coinsSummary.getInt("remaining_coins");
                int claimedCoins = coinsSummary.getInt("total_claimed");

                animateCounterText(tvRemainingCoins, remainingCoins);
                animateCounterText(tvClaimedCoins, claimedCoins);

                // Redeem summary + "collect" banner, derived from this page's fetch
                JSONArray history = data.optJSONArray("redeem_history");
                // Example: a history whose statuses are "pending", "collect" and "COLLECT" gives
                // totalRequests 3 and readyToCollect 2, so the banner reads "2 rewards are ready
                // to collect". A missing array leaves both at 0 and hides the banner; an entry
                // that is not an object counts toward the total but never toward ready.
                int totalRequests = 0;
                int readyToCollect = 0;
                if (history != null) {
                    totalRequests = history.length();
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject h = history.optJSONObject(i);
                        if (h != null && "collect".equalsIgnoreCase(h.optString("status"))) {
                            readyToCollect++;
                        }
                    }
                }
                tvTotalRequests.setText(String.valueOf(totalRequests));
                if (readyToCollect > 0) {
                    tvCollectMessage.setText(readyToCollect == 1
                            ? "1 reward is ready to collect" : readyToCollect + " rewards are ready to collect");
                    bannerCollect.setVisibility(View.VISIBLE);
                } else {
                    bannerCollect.setVisibility(View.GONE);
                }

                // Reset and load the first page of recent rewards; "Load more" pulls the rest
                listVersion++;
                // The version bump just above makes any load-more still in flight ignore its
                // reply, so a late page can't be appended after the new first page.
                recentRewardsList.clear();
                // If any entry is malformed this throws before adding anything, so the list stays
                // empty and control jumps to the catch.
                appendRecentRewards(data.getJSONArray("recent_rewards"));
                recentRewardsAdapter.resetAnimations();
                recentRewardsAdapter.notifyDataSetChanged();

                tvRecentEmpty.setVisibility(recentRewardsList.isEmpty() ? View.VISIBLE : View.GONE);
                // Load more appears only when the first page has rows and the server sets
                // recent_has_more; an empty first page hides the button whatever the flag says.
                showLoadMore(!recentRewardsList.isEmpty() && data.optBoolean("recent_has_more", false));
            } else {
                // On a reported failure the current counters, banner and list are left as they
                // were; a missing "message" key throws into the catch.
                Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show();
            // The list may have been cleared before the error, so the rows follow it.
            recentRewardsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every field is required. A malformed entry throws before any entry of the page is added.
     */
    private void appendRecentRewards(JSONArray array) throws JSONException {
        List<RecentReward> page = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject reward = array.getJSONObject(i);
            page.add(new RecentReward(
                    reward.getString("reward_name"),
                    reward.getString("image_name"),
                    reward.getInt("quantity"),
                    reward.getInt("points"),
                    reward.getString("student_name"),
                    reward.getString("date")
            ));
        }
        // Rows are added after the existing ones in server order, so the new page starts at the
        // old list size, which loadMoreRecent uses for notifyItemRangeInserted.
        recentRewardsList.addAll(page);
    }

    /**
     * Also restores the button from its disabled "Loading..." state, so every load-more outcome
     * calls this, even one that hides the button.
     */
    private void showLoadMore(boolean hasMore) {
        btnLoadMore.setEnabled(true);
        btnLoadMore.setText("Load more");
        btnLoadMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    /**
     * The offset is the number of rows already held, so with 10 rows shown the request asks for up
     * to LOAD_MORE_SIZE rows starting at index 10.
     */
    private void loadMoreRecent() {
        if (isLoadingMore) return;
        isLoadingMore = true;
        btnLoadMore.setEnabled(false);
        btnLoadMore.setText("Loading...");
        final int versionAtStart = listVersion;

        JSONObject body = new JSONObject();
        try {
            body.put("uid", userUid);
            body.put("offset", recentRewardsList.size());
            body.put("limit", LOAD_MORE_SIZE);
        } catch (JSONException e) {
            // If the body can't be built, the flag is cleared and the button is re-enabled so the
            // user can try again.
            isLoadingMore = false;
            showLoadMore(true);
            return;
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST, RECENT_API_URL, body,
                response -> {
                    // The flag is cleared before the version check, so a stale reply still frees
                    // the button for later loads.
                    isLoadingMore = false;
                    if (versionAtStart != listVersion) return; // list was refreshed meanwhile
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            int start = recentRewardsList.size();
                            appendRecentRewards(data.getJSONArray("recent_rewards"));
                            // Example: with 10 rows held and 7 returned, start is 10 and positions
                            // 10 to 16 are inserted; got is 7, below 10, so the button hides even
                            // if has_more is true. A full page of 10 with has_more true keeps it
                            // visible.
                            recentRewardsAdapter.notifyItemRangeInserted(start, recentRewardsList.size() - start);
                            int got = recentRewardsList.size() - start;
                            showLoadMore(got >= LOAD_MORE_SIZE && data.optBoolean("has_more", false));
                        } else {
                            Toast.makeText(this, response.optString("message", "Could not load more"), Toast.LENGTH_SHORT).show();
                            // On a reported failure or a parse error the button stays visible so
                            // the user can retry.
                            showLoadMore(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show();
                        showLoadMore(true);
                    }
                },
                error -> {
                    isLoadingMore = false;
                    if (versionAtStart != listVersion) return;
                    String detail;
                    // The detail prefers the HTTP status code, then the error message, then the
                    // simple class name of the Volley error, so the toast and the log always carry
                    // some text.
                    if (error.networkResponse != null) {
                        detail = "HTTP " + error.networkResponse.statusCode;
                    } else if (error.getMessage() != null) {
                        detail = error.getMessage();
                    } else {
                        detail = error.getClass().getSimpleName();
                    }
                    Log.e("RewardActivity", "Load more failed: " + detail, error);
                    Toast.makeText(this, "Couldn't load more: " + detail, Toast.LENGTH_LONG).show();
                    showLoadMore(true);
                });
        requestQueue.add(req);
    }

    /**
     * Counts up or down from the number currently shown, so a refresh from 120 to 150 ticks
     * through the values in between over 1.5 s. Text that is empty or not a number starts the
     * count at 0.
     */
    private void animateCounterText(TextView textView, int targetValue) {
        int startValue = 0;
        try {
            startValue = Integer.parseInt(textView.getText().toString().trim());
        } catch (NumberFormatException ignored) { }

        ValueAnimator animator = ValueAnimator.ofInt(startValue, targetValue);
        animator.setDuration(1500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            textView.setText(String.valueOf(animatedValue));
        });
        animator.start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            return;
        }
        // requestQueue is null only when onCreate returned early, in which case no request can be
        // made.
        if (requestQueue != null) loadRewardDetails();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every pending call is dropped, tagged or not, and the queue ends with the screen.
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
    }
    
    /**
     * Holds one recent-reward row as parsed by appendRecentRewards; its fields are set only in the
     * constructor and are read through getters.
     */
    public static class RecentReward {
        private String rewardName;
        private String imageName;
        private int quantity;
        private int points;
        private String studentName;
        private String date;
        
        public RecentReward(String rewardName, String imageName, int quantity, int points, String studentName, String date) {
            this.rewardName = rewardName;
            this.imageName = imageName;
            this.quantity = quantity;
            this.points = points;
            this.studentName = studentName;
            this.date = date;
        }
        
        public String getRewardName() { return rewardName; }
        public String getImageName() { return imageName; }
        public int getQuantity() { return quantity; }
        public int getPoints() { return points; }
        public String getStudentName() { return studentName; }
        public String getDate() { return date; }
    }
}
