/*
 * Fetches the user's coin transactions with one form POST, turns each into a PointTransaction with
 * ready-made date, time and signed points text, and shows them in a list with the total. The
 * transaction list belongs to this screen and is shared by reference with PointsAdapter, so
 * parseResponse clears and refills it and then notifies the adapter. A missing or empty uid ends
 * the screen before any view, adapter or queue is set up.
 */
package digital.cgpa.appcgpa;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The points history, opened from RewardActivity with the "uid" extra. It lists the same coin
 * records as the History tab, one row per transaction.
 */
public class PointsActivity extends AppCompatActivity {

    private static final String API_URL = "https://app-backend.example/app-api/getCoinHistoryData.php";

    private RecyclerView rvTransactions;
    private ProgressBar progressBar;
    private View layoutEmptyState;
    private TextView tvTotalPoints;
    /**
     * Shared by reference with PointsAdapter; it must only change on the main thread, followed by
     * a notify.
     */
    private final List<PointTransaction> transactions = new ArrayList<>();
    private PointsAdapter adapter;
    private String userUid;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_history);
        userUid = getIntent().getStringExtra("uid");
        // An empty uid is treated the same as a missing one.
        if (userUid == null || userUid.isEmpty()) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        rvTransactions = findViewById(R.id.rv_transactions);
        progressBar = findViewById(R.id.progress_bar);
        layoutEmptyState = findViewById(R.id.layout_empty_state);
        tvTotalPoints = findViewById(R.id.tv_total_points);
        findViewById(R.id.back_button).setOnClickListener(v -> onBackPressed());

        adapter = new PointsAdapter(transactions);
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        rvTransactions.setAdapter(adapter);
        requestQueue = Volley.newRequestQueue(this);
        loadTransactions();
    }

    private void loadTransactions() {
        progressBar.setVisibility(View.VISIBLE);
        // The spinner is shown for each load and hidden in both callbacks before anything else
        // runs.
        StringRequest request = new StringRequest(Request.Method.POST, API_URL,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    parseResponse(response);
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Failed to load data", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", userUid);
                return params;
            }
        };
        requestQueue.add(request);
    }

    private void parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A missing or non-boolean "success" throws and ends in the parse-error toast rather
            // than in this branch.
            if (!json.getBoolean("success")) {
                Toast.makeText(this, json.optString("message", "Unknown error"), Toast.LENGTH_SHORT).show();
                return;
            }
            JSONArray array = json.getJSONArray("transactions");
            // Cleared only once "transactions" has been found, so a response without it leaves the
            // earlier rows in place.
            transactions.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // description may be absent and becomes "", but transaction_date, coins and
                // transaction_type are required; one item lacking them throws and stops the loop.
                transactions.add(new PointTransaction(item.optString("description", ""),
                        item.getString("transaction_date"), item.getInt("coins"),
                        item.getString("transaction_type")));
            }
            // The total is the server's total_coins, not a sum of the rows.
            tvTotalPoints.setText(String.valueOf(json.getInt("total_coins")));
            adapter.notifyDataSetChanged();
            layoutEmptyState.setVisibility(transactions.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it. It is null when onCreate returned early.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * One transaction as PointsAdapter shows it. The date and time are split from the server's
     * "yyyy-MM-dd HH:mm:ss"; text that does not parse is kept whole as the date.
     */
    public static class PointTransaction {
        final String description;
        final String date;
        final String time;
        final String pointsText;
        final int points;
        final String transactionType;

        /**
         * Formats once at construction, so binding a row only reads finished strings.
         */
        PointTransaction(String description, String dateTime, int points, String transactionType) {
            String date = dateTime, time = "";
            try {
                // On a parse failure date keeps the whole raw string and time stays "", so a row
                // always has something to show.
                Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateTime);
                date = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(parsed);
                // A time of 14:05:00 becomes "02:05 PM" in an English locale.
                time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(parsed);
            } catch (ParseException ignored) {
            }
            this.description = description;
            this.date = date;
            this.time = time;
            this.points = points;
            // 10 gives "+10", 0 gives "0" and -3 gives "-3"; unlike CoinHistoryAdapter, zero gets
            // no plus sign.
            this.pointsText = (points > 0 ? "+" : "") + points;
            this.transactionType = transactionType;
        }
    }
}
