/*
 * Shows a list of rewards fetched from a server for the user id passed in the launching intent,
 * and lets the user redeem a chosen quantity of one. onCreate wires the views, adapter and
 * listeners, checks the uid, and only then creates the Volley queue and calls loadRewards.
 * loadRewards fills the shared rewardsList that the adapter reads. The adapter reports a reward
 * and quantity through onRedeemClicked, and a confirmation dialog leads to redeemReward, which
 * posts the order and takes the new balance from the reply. Both replies write availablePoints,
 * which is pushed to the header text and the adapter, and logout clears the session preferences
 * and restarts at login.
 */
package digital.cgpa.appcgpa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRewardActivity extends AppCompatActivity {

    /**
     * One endpoint serves both calls: a GET with the uid in the query string loads rewards, and a
     * POST with a JSON body redeems one.
     */
    private static final String API_URL = "https://campus-app.example/app-api/RedeemRewardsAPI.php";
    /**
     * Preference file whose keys are all erased on logout.
     */
    private static final String PREFS_NAME = "UserSession";

    private RecyclerView rvRewards;
    private ProgressBar progressBar;
    private TextView tvAvailablePoints;
    private View layoutEmptyState;
    private ImageView backButton, logoutButton;

    private RewardsAdapter adapter;
    /**
     * The same list instance is handed to the adapter in setupRecyclerView, so loadRewards clears
     * and refills it in place; assigning a new list here would leave the adapter showing the old
     * one.
     */
    private List<Reward> rewardsList;
    /**
     * Starts at 0, so the adapter sees a zero balance until the first response overwrites it with
     * available_points, or later with remaining_points after a redemption.
     */
    private int availablePoints = 0;
    /**
     * Created only after the uid check passes, so it stays null when onCreate finishes early,
     * which onDestroy checks for.
     */
    private RequestQueue requestQueue;
    private String userUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_reward);

        // Views and rewardsList must exist before setupRecyclerView, which passes the list to the
        // adapter and configures rvRewards.
        initializeViews();
        setupRecyclerView();
        setupClickListeners();

        // A missing or empty "uid" extra closes the screen before any request is made.
        userUid = getIntent().getStringExtra("uid");
        if (userUid == null || userUid.isEmpty()) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        requestQueue = Volley.newRequestQueue(this);
        loadRewards();
    }

    private void initializeViews() {
        rvRewards = findViewById(R.id.rv_rewards);
        progressBar = findViewById(R.id.progress_bar);
        tvAvailablePoints = findViewById(R.id.tv_available_points);
        layoutEmptyState = findViewById(R.id.layout_empty_state);
        backButton = findViewById(R.id.back_button);
        logoutButton = findViewById(R.id.logout_button);
        rewardsList = new ArrayList<>();
    }

    private void setupRecyclerView() {
        // The method reference fits the adapter's callback, which supplies the tapped reward and
        // the chosen quantity.
        adapter = new RewardsAdapter(rewardsList, this::onRedeemClicked);
        adapter.updateAvailablePoints(availablePoints);
        rvRewards.setLayoutManager(new LinearLayoutManager(this));
        rvRewards.setAdapter(adapter);
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> {
            addClickAnimation(v);
            onBackPressed();
        });

        logoutButton.setOnClickListener(v -> {
            addClickAnimation(v);
            showLogoutDialog();
        });
    }

    private void loadRewards() {
        showLoading(true);

        // Uri.encode escapes the uid so characters such as spaces or ampersands cannot break the
        // query string.
        String url = API_URL + "?uid=" + Uri.encode(userUid);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // The reply must look like {"data": {...}}; a missing key or wrong type
                        // throws JSONException into the catch below. The balance is written before
                        // the rewards array is read, so a later parse failure still leaves the new
                        // balance on screen.
                        JSONObject data = response.getJSONObject("data");
                        availablePoints = data.getInt("available_points");
                        updatePointsDisplay();

                        JSONArray rewardsArray = data.getJSONArray("rewards");
                        rewardsList.clear();

                        // Each element needs all five keys; the parsed can_redeem flag is stored
                        // as the server sent it.
                        for (int i = 0; i < rewardsArray.length(); i++) {
                            JSONObject rewardObj = rewardsArray.getJSONObject(i);
                            Reward reward = new Reward(
                                    rewardObj.getInt("product_id"),
                                    rewardObj.getString("name"),
                                    rewardObj.getInt("price"),
                                    rewardObj.getString("image_url"),
                                    rewardObj.getBoolean("can_redeem")
                            );
                            rewardsList.add(reward);
                        }

                        // The adapter gets the fresh balance first, then notifyDataSetChanged
                        // redraws every row against it.
                        adapter.updateAvailablePoints(availablePoints);
                        adapter.notifyDataSetChanged();
                        showLoading(false);

                        // Order matters here: showLoading(false) has just made the list visible,
                        // and showEmptyState(true) then hides it again behind the empty-state view
                        // when zero rewards came back.
                        if (rewardsList.isEmpty()) {
                            showEmptyState(true);
                        }

                    } catch (JSONException e) {
                        showError("Error parsing rewards data");
                        showLoading(false);
                    }
                },
                error -> {
                    showError("Failed to load rewards");
                    showLoading(false);
                }
        );

        requestQueue.add(request);
    }

    private void onRedeemClicked(Reward reward, int quantity) {
        showRedeemConfirmationDialog(reward, quantity);
    }

    private void showRedeemConfirmationDialog(Reward reward, int quantity) {
        // Integer cost of the order, e.g. price 150 × quantity 3 = 450; with 1000 available the
        // dialog shows 550 remaining.
        int totalPoints = reward.getPrice() * quantity;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated without a parent because the dialog supplies its own container once setView is
        // called.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_redeem_confirmation, null);

        ImageView ivRewardImage = dialogView.findViewById(R.id.iv_dialog_reward_image);
        TextView tvRewardName = dialogView.findViewById(R.id.tv_dialog_reward_name);
        TextView tvQuantity = dialogView.findViewById(R.id.tv_dialog_quantity);
        TextView tvTotalPoints = dialogView.findViewById(R.id.tv_dialog_total_points);
        TextView tvRemainingPoints = dialogView.findViewById(R.id.tv_dialog_remaining_points);

        Glide.with(this)
                .load(reward.getImageUrl())
                .into(ivRewardImage);

        tvRewardName.setText(reward.getName());
        tvQuantity.setText(String.valueOf(quantity));
        tvTotalPoints.setText(String.valueOf(totalPoints));
        tvRemainingPoints.setText(String.valueOf(availablePoints - totalPoints));

        builder.setView(dialogView);
        // The dialog is created before the button listeners are set so the lambdas can capture it
        // and dismiss it.
        AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // The dialog closes before the request starts, so the spinner from redeemReward is
            // what the user sees while waiting.
            dialog.dismiss();
            redeemReward(reward.getProductId(), quantity);
        });

        dialog.show();
    }

    private void redeemReward(int productId, int quantity) {
        showLoading(true);

        // The body carries uid, product_id and quantity; building it can throw JSONException,
        // which stops the call before anything is queued.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("uid", userUid);
            requestBody.put("product_id", productId);
            requestBody.put("quantity", quantity);
        } catch (JSONException e) {
            showError("Error creating request");
            showLoading(false);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                requestBody,
                response -> {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // The balance comes from the server's remaining_points rather than being
                        // subtracted here. Only the balance is pushed to the adapter; the reward
                        // list stays as it was loaded.
                        availablePoints = data.getInt("remaining_points");

                        showSuccess("Reward redeemed successfully!");
                        updatePointsDisplay();

                        adapter.updateAvailablePoints(availablePoints);

                    } catch (JSONException e) {
                        showError("Error processing redemption");
                    } finally {
                        // Runs after both the success path and a parse error, so the spinner is
                        // hidden in either case.
                        showLoading(false);
                    }
                },
                error -> {
                    String errorMsg = "Failed to redeem reward";
                    try {
                        // Prefer the server's message when the error body carries one
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            // The raw error body is decoded with the platform default charset; if
                            // it is not JSON or lacks "message", the generic text set above is
                            // kept.
                            String errorResponse = new String(error.networkResponse.data);
                            JSONObject errorJson = new JSONObject(errorResponse);
                            errorMsg = errorJson.getString("message");
                        }
                    } catch (JSONException ignored) {}

                    showError(errorMsg);
                    showLoading(false);
                }
        );

        requestQueue.add(request);
    }

    private void updatePointsDisplay() {
        tvAvailablePoints.setText(String.valueOf(availablePoints));

        // Each balance update replays the bounce animation, both after loading and after
        // redeeming.
        Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_bounce);
        tvAvailablePoints.startAnimation(scaleAnimation);
    }

    private void showLoading(boolean show) {
        // The spinner and the list are shown in opposite states; the empty-state view is left
        // untouched, so it is managed only by showEmptyState.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        rvRewards.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showEmptyState(boolean show) {
        layoutEmptyState.setVisibility(show ? View.VISIBLE : View.GONE);
        rvRewards.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showSuccess(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // Every key in UserSession is removed, and apply writes the change in the
                    // background without blocking the click.
                    prefs.edit().clear().apply();

                    // Start login in a fresh task so the back stack is dropped
                    Intent intent = new Intent(this, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the current
                    // task, so back from login cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton("No", null)
                .show();
    }

    private void addClickAnimation(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_click);
        view.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // The back arrow also routes here, so both paths play the slide-right exit set by
        // overridePendingTransition.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it. It is null when onCreate returned early.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Plain holder built once per JSON element in loadRewards; it stores the server's can_redeem
     * flag rather than working it out from the price and the balance.
     */
    public static class Reward {
        private int productId;
        private String name;
        private int price;
        private String imageUrl;
        private boolean canRedeem;

        public Reward(int productId, String name, int price, String imageUrl, boolean canRedeem) {
            this.productId = productId;
            this.name = name;
            this.price = price;
            this.imageUrl = imageUrl;
            this.canRedeem = canRedeem;
        }

        public int getProductId() { return productId; }
        public String getName() { return name; }
        public int getPrice() { return price; }
        public String getImageUrl() { return imageUrl; }
        public boolean canRedeem() { return canRedeem; }

        /**
         * Lets callers change the redeem flag after construction; nothing in this activity calls
         * it.
         */
        public void setCanRedeem(boolean canRedeem) {
            this.canRedeem = canRedeem;
        }
    }
}
