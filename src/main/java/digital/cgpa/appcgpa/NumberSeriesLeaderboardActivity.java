/*
 * Shows a number-series game leaderboard. On creation it reads the user id from the launching
 * intent, builds the views, and fetches a JSON leaderboard for that id over Volley. While the
 * request runs, a spinner replaces the content. The response's success flag decides whether the
 * top-three card and the level list are filled or a toast is shown. The top three come from one
 * JSON array and are written straight into fixed text views, while the level list is parsed into
 * entry objects and handed to an inner RecyclerView adapter that marks the row whose student id
 * equals the user id; destroying the screen cancels and stops the request queue.
 */
package digital.cgpa.appcgpa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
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

public class NumberSeriesLeaderboardActivity extends AppCompatActivity {

    /**
     * Base endpoint; loadLeaderboard appends the action and uid query parameters to it.
     */
    private static final String API_BASE = "https://games.example/app-api/gamesAPI/math_series_gameAPI.php";

    private RequestQueue requestQueue;
    /**
     * Taken from the launching intent's "uid" extra, so it is null when that extra is absent. It
     * goes into the request URL and is also the key the adapter compares against each row's
     * student id.
     */
    private String userUid;

    private ProgressBar progressBar;
    private NestedScrollView layoutContent;
    private TextView tvLevelRankingsTitle;

    // Top 3 views
    private CardView cardTop3;
    private TextView tvTop1Rank, tvTop1Name, tvTop1Level;
    private TextView tvTop2Rank, tvTop2Name, tvTop2Level;
    private TextView tvTop3Rank, tvTop3Name, tvTop3Level;

    // Level leaderboard
    private RecyclerView recyclerLevelBoard;
    private LevelLeaderboardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameseries_leaderboard);

        userUid = getIntent().getStringExtra("uid");
        // One queue per screen, created here and shut down in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        // Views must be bound and the adapter attached before the request is queued, because the
        // response callback writes into them.
        initViews();
        loadLeaderboard();
    }

    private void initViews() {
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> finish());

        progressBar = findViewById(R.id.progressBar);
        layoutContent = findViewById(R.id.layoutContent);

        tvLevelRankingsTitle = findViewById(R.id.tvLevelRankingsTitle);
        cardTop3 = findViewById(R.id.cardTop3);

        // Top 3
        tvTop1Rank = findViewById(R.id.tvTop1Rank);
        tvTop1Name = findViewById(R.id.tvTop1Name);
        tvTop1Level = findViewById(R.id.tvTop1Level);

        tvTop2Rank = findViewById(R.id.tvTop2Rank);
        tvTop2Name = findViewById(R.id.tvTop2Name);
        tvTop2Level = findViewById(R.id.tvTop2Level);

        tvTop3Rank = findViewById(R.id.tvTop3Rank);
        tvTop3Name = findViewById(R.id.tvTop3Name);
        tvTop3Level = findViewById(R.id.tvTop3Level);

        // Level leaderboard
        recyclerLevelBoard = findViewById(R.id.recyclerLevelBoard);
        recyclerLevelBoard.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list so the RecyclerView has an adapter before any data arrives;
        // updateData swaps in the parsed rows later.
        adapter = new LevelLeaderboardAdapter(new ArrayList<>(), userUid);
        recyclerLevelBoard.setAdapter(adapter);
    }

    private void loadLeaderboard() {
        // The spinner shows and the content stays hidden until a callback runs.
        progressBar.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);

        String url = API_BASE + "?action=leaderboard&uid=" + userUid;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    // Volley delivers this on the main thread, so views can be touched directly. A
                    // missing or mistyped key anywhere in the parse throws JSONException, which
                    // stops parsing at that point and shows the parse toast.
                    try {
                        if (response.getBoolean("success")) {
                            displayLeaderboard(response);
                        } else {
                            Toast.makeText(this, "Failed to load leaderboard", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after both the success branch and the exception branch, so the spinner
                    // gives way to the content whenever a JSON response arrives.
                    progressBar.setVisibility(View.GONE);
                    layoutContent.setVisibility(View.VISIBLE);
                },
                error -> {
                    Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                }
        );

        requestQueue.add(request);
    }

    /**
     * Throws on the first absent key, and anything set before that point, such as the title, stays
     * set.
     */
    private void displayLeaderboard(JSONObject response) throws JSONException {
        // User's current level
        int userLevel = response.getInt("user_level");
        tvLevelRankingsTitle.setText(" \ud83c\udf96\ufe0f Level " + userLevel + " Rankings");

        // Top 3 highest level
        JSONArray topThree = response.getJSONArray("top_three_highest_level");
        // An empty top-three array hides the whole card rather than leaving placeholder text.
        if (topThree.length() > 0) {
            cardTop3.setVisibility(View.VISIBLE);
            displayTopThree(topThree);
        } else {
            cardTop3.setVisibility(View.GONE);
        }

        // Level leaderboard
        JSONArray levelBoard = response.getJSONArray("level_leaderboard");
        List<LeaderboardEntry> entries = new ArrayList<>();

        for (int i = 0; i < levelBoard.length(); i++) {
            JSONObject obj = levelBoard.getJSONObject(i);
            // The names are joined with one space, e.g. "Ana" and "Lee" give "Ana Lee".
            String fullName = obj.getString("first_name") + " " + obj.getString("last_name");

            // Rank comes from the server rather than from the loop index, so the list keeps the
            // server's numbering and order.
            entries.add(new LeaderboardEntry(
                    obj.getInt("rank"),
                    fullName,
                    obj.getString("student_id"),
                    obj.getInt("last_level"),
                    obj.getInt("last_score"),
                    obj.getInt("last_time")
            ));
        }

        // Replaces the adapter's list and redraws every row.
        adapter.updateData(entries);
    }

    /**
     * Fills up to three fixed slots from array positions 0 to 2. Slots 2 and 3 have their
     * containers hidden when the array holds too few entries, e.g. a two-element array fills slots
     * 1 and 2 and hides layoutTop3.
     */
    private void displayTopThree(JSONArray topThree) throws JSONException {
        if (topThree.length() > 0) {
            JSONObject top1 = topThree.getJSONObject(0);
            String fullName1 = top1.getString("first_name") + " " + top1.getString("last_name");
            tvTop1Rank.setText("#1");
            tvTop1Name.setText(fullName1);
            tvTop1Level.setText("Level: " + top1.getInt("highest_level"));
        }

        if (topThree.length() > 1) {
            JSONObject top2 = topThree.getJSONObject(1);
            String fullName2 = top2.getString("first_name") + " " + top2.getString("last_name");
            tvTop2Rank.setText("#2");
            tvTop2Name.setText(fullName2);
            tvTop2Level.setText("Level: " + top2.getInt("highest_level"));
        } else {
            findViewById(R.id.layoutTop2).setVisibility(View.GONE);
        }

        if (topThree.length() > 2) {
            JSONObject top3 = topThree.getJSONObject(2);
            String fullName3 = top3.getString("first_name") + " " + top3.getString("last_name");
            tvTop3Rank.setText("#3");
            tvTop3Name.setText(fullName3);
            tvTop3Level.setText("Level: " + top3.getInt("highest_level"));
        } else {
            findViewById(R.id.layoutTop3).setVisibility(View.GONE);
        }
    }

    /**
     * Splits seconds into zero-padded minutes and seconds, e.g. 125 gives "02:05" and 59 gives
     * "00:59". Zero shows a placeholder instead of "00:00".
     */
    private String formatTime(int seconds) {
        if (seconds == 0) return "--:--";
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending calls are dropped and the screen's own queue ends with it.
        requestQueue.cancelAll(request -> true);
        // Cancelled requests have their callbacks suppressed, so no toast or view update runs
        // against the destroyed screen; stop then halts the queue's dispatching.
        requestQueue.stop();
    }

    // Adapter for level leaderboard
    class LevelLeaderboardAdapter extends RecyclerView.Adapter<LevelLeaderboardAdapter.ViewHolder> {

        /**
         * Replaced as a whole by updateData and never changed in place.
         */
        private List<LeaderboardEntry> entries;
        /**
         * Compared with each row's student id to choose the highlight background.
         */
        private String currentUserUid;

        LevelLeaderboardAdapter(List<LeaderboardEntry> entries, String currentUserUid) {
            this.entries = entries;
            this.currentUserUid = currentUserUid;
        }

        void updateData(List<LeaderboardEntry> newEntries) {
            this.entries = newEntries;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_leaderboard_entry, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Every field is rewritten on each bind. Both highlight branches set a background
            // because a recycled row keeps whatever colour its previous binding gave it, and with
            // a null uid no row matches.
            LeaderboardEntry entry = entries.get(position);

            holder.tvRank.setText("#" + entry.rank);
            holder.tvUsername.setText(entry.username);
            holder.tvLevel.setText("Lvl " + entry.level);
            holder.tvScore.setText("Score: " + entry.score);
            // This inner, non-static class reaches the activity's formatTime through its enclosing
            // instance.
            holder.tvTime.setText(formatTime(entry.time));

            // Highlight current user
            if (entry.studentId.equals(currentUserUid)) {
                holder.itemView.setBackgroundColor(0xFFE8F5E9);
            } else {
                holder.itemView.setBackgroundColor(0xFFFFFFFF);
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvRank, tvUsername, tvLevel, tvScore, tvTime;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvRank = itemView.findViewById(R.id.tvRank);
                tvUsername = itemView.findViewById(R.id.tvUsername);
                tvLevel = itemView.findViewById(R.id.tvLevel);
                tvScore = itemView.findViewById(R.id.tvScore);
                tvTime = itemView.findViewById(R.id.tvTime);
            }
        }
    }

    /**
     * Holds one parsed row. Username is the joined first and last name, and time is in seconds, as
     * formatTime expects.
     */
    static class LeaderboardEntry {
        int rank;
        String username, studentId;
        int level, score, time;

        LeaderboardEntry(int rank, String username, String studentId, int level, int score, int time) {
            this.rank = rank;
            this.username = username;
            this.studentId = studentId;
            this.level = level;
            this.score = score;
            this.time = time;
        }
    }
}
