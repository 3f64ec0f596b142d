/*
 * Shows a user's coin transactions for the uid given in the launching Intent, loaded once from a
 * backend endpoint by a POST request. onCreate sets up the views, the list and the filter buttons
 * before it starts the request, so all of them exist when the response handler runs. The response
 * is parsed into allTransactions, and applyFilter copies the matching entries into
 * filteredTransactions, which is the list the adapter holds, then updates the shown count.
 * selectedFilter is shared by the button styling and the filtering, so a filter picked before the
 * data arrives still applies once it does.
 */
package digital.cgpa.appcgpa;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinHistoryActivity extends AppCompatActivity {

    private static final String TAG = "CoinHistoryActivity";
    private static final String API_URL = "https://app-backend.example/app-api/getCoinHistoryData.php";

    private TextView tvTransactionCount, tvTotalCoins;
    private RecyclerView recyclerView;
    private LinearLayout filterButtonsLayout;
    private TextView btnAll, btnFee, btnTest, btnAssignment, btnQuiz, btnReward, btnAttendance;

    private CoinHistoryAdapter adapter;
    private RequestQueue requestQueue;
    /**
     * Holds every entry from the last successful response; filtering reads from it and never
     * changes it.
     */
    private List<CoinTransaction> allTransactions;
    /**
     * This is the same list object handed to the adapter in setupRecyclerView, so it is cleared
     * and refilled in place; assigning a new list here would leave the adapter showing the old
     * one.
     */
    private List<CoinTransaction> filteredTransactions;
    /**
     * Holds either "all" or one of the transaction_type codes the server sends; it starts as
     * "all", so the first load shows every entry.
     */
    private String selectedFilter = "all";
    private String userUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_history);
        // A missing or empty "uid" extra closes the screen before any view, list or queue is set
        // up.
        userUid = getIntent().getStringExtra("uid");
        if (userUid == null || userUid.isEmpty()) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show();
            finish();
            // finish() does not end onCreate, so this return keeps setup from running on a screen
            // that is closing.
            return;
        }
        initializeViews();
        setupRecyclerView();
        setupFilterButtons();
        // The queue is created after the views and lists exist, because the response handler
        // writes into them.
        requestQueue = Volley.newRequestQueue(this);
        fetchCoinHistory();
        setupBottomNavigation();
    }

    private void setupBottomNavigation() {
        BottomNavigationActivity.setupBottomNavigation(this, "CoinHistoryActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupBottomNavigation();
    }

    private void initializeViews() {
        tvTransactionCount = findViewById(R.id.tvTransactionCount);
        tvTotalCoins = findViewById(R.id.tvTotalCoins);
        recyclerView = findViewById(R.id.recyclerViewTransactions);
        filterButtonsLayout = findViewById(R.id.filterButtonsLayout);

        btnAll = findViewById(R.id.btnFilterAll);
        btnFee = findViewById(R.id.btnFilterFee);
        btnTest = findViewById(R.id.btnFilterTest);
        btnAssignment = findViewById(R.id.btnFilterAssignment);
        btnQuiz = findViewById(R.id.btnFilterQuiz);
        btnReward = findViewById(R.id.btnFilterReward);
        btnAttendance = findViewById(R.id.btnFilterAttendance);
    }

    private void setupRecyclerView() {
        allTransactions = new ArrayList<>();
        filteredTransactions = new ArrayList<>();
        adapter = new CoinHistoryAdapter(filteredTransactions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupFilterButtons() {
        btnAll.setOnClickListener(v -> applyFilter("all"));
        btnFee.setOnClickListener(v -> applyFilter("fee"));
        btnTest.setOnClickListener(v -> applyFilter("test"));
        btnAssignment.setOnClickListener(v -> applyFilter("assignment"));
        btnQuiz.setOnClickListener(v -> applyFilter("quiz"));
        btnReward.setOnClickListener(v -> applyFilter("reward_redeem"));
        btnAttendance.setOnClickListener(v -> applyFilter("attendance"));
        // Marks "all" as selected before any click, matching the initial value of selectedFilter.
        updateFilterButtonStyles();
    }

    /**
     * Rebuilds the shown list from allTransactions. For example, with entries of type fee, quiz
     * and fee, the filter "fee" keeps the two fee entries and the count shows 2.
     */
    private void applyFilter(String filter) {
        selectedFilter = filter;
        updateFilterButtonStyles();
        filteredTransactions.clear();
        if (filter.equals("all")) {
            filteredTransactions.addAll(allTransactions);
        } else {
            for (CoinTransaction transaction : allTransactions) {
                // Matching is an exact, case-sensitive string comparison; the type is never null
                // here, because parseResponse reads it with getString.
                if (transaction.getTransactionType().equals(filter)) {
                    filteredTransactions.add(transaction);
                }
            }
        }
        // The whole list was rebuilt, so the adapter is told that everything may have changed, not
        // just single rows.
        adapter.notifyDataSetChanged();
        updateStatsCard();
    }

    /**
     * Every button is reset first, so exactly one ends up highlighted; a filter value not listed
     * in the switch leaves all of them unselected.
     */
    private void updateFilterButtonStyles() {
        resetButtonStyle(btnAll);
        resetButtonStyle(btnFee);
        resetButtonStyle(btnTest);
        resetButtonStyle(btnAssignment);
        resetButtonStyle(btnQuiz);
        resetButtonStyle(btnReward);
        resetButtonStyle(btnAttendance);

        switch (selectedFilter) {
            case "all":
                setSelectedButtonStyle(btnAll);
                break;
            case "fee":
                setSelectedButtonStyle(btnFee);
                break;
            case "test":
                setSelectedButtonStyle(btnTest);
                break;
            case "assignment":
                setSelectedButtonStyle(btnAssignment);
                break;
            case "quiz":
                setSelectedButtonStyle(btnQuiz);
                break;
            case "reward_redeem":
                setSelectedButtonStyle(btnReward);
                break;
            case "attendance":
                setSelectedButtonStyle(btnAttendance);
                break;
        }
    }

    private void resetButtonStyle(TextView button) {
        button.setBackgroundResource(R.drawable.filter_button_unselected);
        button.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    private void setSelectedButtonStyle(TextView button) {
        button.setBackgroundResource(R.drawable.filter_button_selected);
        button.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void fetchCoinHistory() {
        // Volley runs both listeners on the main thread, so they can update views and show toasts
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, API_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Response: " + response);
                        parseResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error: " + error.getMessage());
                        Toast.makeText(CoinHistoryActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", userUid);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void parseResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing "success" key throws JSONException, which the catch below reports as a
            // parsing error.
            boolean success = jsonObject.getBoolean("success");

            if (success) {
                // On success, both "transactions" and "total_coins" must be present; if either is
                // missing, the method stops before the stored list is cleared.
                JSONArray transactionsArray = jsonObject.getJSONArray("transactions");
                int totalCoins = jsonObject.getInt("total_coins");

                // If a later entry lacks a required field, the exception leaves this loop early
                // and applyFilter is not called, so the list and the count on screen keep their
                // previous values.
                allTransactions.clear();

                for (int i = 0; i < transactionsArray.length(); i++) {
                    JSONObject transactionObj = transactionsArray.getJSONObject(i);

                    // All fields are required except description, which becomes an empty string
                    // when absent.
                    CoinTransaction transaction = new CoinTransaction(
                            transactionObj.getInt("transaction_id"),
                            transactionObj.getString("UID"),
                            transactionObj.getString("transaction_type"),
                            transactionObj.getInt("coins"),
                            transactionObj.optString("description", ""),
                            transactionObj.getString("transaction_date")
                    );

                    allTransactions.add(transaction);
                }

                // Applies the current filter again, so the new data appears under the filter the
                // user last picked, and the count is updated along with it.
                applyFilter(selectedFilter);
                // The total comes from the server rather than from adding up the entries, and it
                // stays the same whatever filter is selected.
                tvTotalCoins.setText(String.valueOf(totalCoins));

            } else {
                // A failed response shows the server's message if it sent one; the lists and the
                // views are left unchanged.
                String message = jsonObject.optString("message", "Unknown error");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing error: " + e.getMessage());
            Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts only the filtered entries, so it shows 2 in the fee example above, not the full
     * number of entries.
     */
    private void updateStatsCard() {
        int transactionCount = filteredTransactions.size();
        tvTransactionCount.setText(String.valueOf(transactionCount));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it. It is null when onCreate returned early.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Holds one parsed entry; its fields are set only in the constructor and have no setters.
     */
    public static class CoinTransaction {
        private int transactionId;
        private String uid;
        private String transactionType;
        private int coins;
        private String description;
        private String transactionDate;

        public CoinTransaction(int transactionId, String uid, String transactionType, int coins, String description, String transactionDate) {
            this.transactionId = transactionId;
            this.uid = uid;
            this.transactionType = transactionType;
            this.coins = coins;
            this.description = description;
            this.transactionDate = transactionDate;
        }

        public int getTransactionId() { return transactionId; }
        public String getUid() { return uid; }
        public String getTransactionType() { return transactionType; }
        public int getCoins() { return coins; }
        public String getDescription() { return description; }
        public String getTransactionDate() { return transactionDate; }

        /**
         * Maps the server's type codes to display labels; an unknown code is returned unchanged,
         * for example "bonus" shows as "bonus".
         */
        public String getFormattedTransactionType() {
            switch (transactionType) {
                case "fee": return "Fee Payment";
                case "test": return "Test";
                case "assignment": return "Assignment";
                case "quiz": return "Quiz";
                case "reward_redeem": return "Reward Redeemed";
                case "attendance": return "Attendance";
                default: return transactionType;
            }
        }
    }
}
