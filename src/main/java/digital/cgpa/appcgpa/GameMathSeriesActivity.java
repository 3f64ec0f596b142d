/*
 * Shows a player's Number Series stats from the game API and lets them continue, reset or open the
 * leaderboard. Each onResume calls loadUserStats, which sends a GET with the uid from the
 * launching intent. displayStats then fills the text views and stores the level that continueGame
 * later hands to NumberSeriesGamePlayActivity. resetGame posts the uid to the reset action and, on
 * success, reloads the stats through the same path. Every request goes through the single Volley
 * queue created in onCreate.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMathSeriesActivity extends AppCompatActivity {

    /**
     * Every call adds its action and parameters as a query string to this one endpoint.
     */
    private static final String API_BASE = "https://campus.example/app-api/gamesAPI/math_series_gameAPI.php";

    private String userUid;
    private RequestQueue requestQueue;

    private TextView tvHighestScore, tvHighestLevel, tvBestTime;
    private TextView tvLastScore, tvLastLevel, tvLastTime;
    private Button btnContinue, btnReset, btnLeaderboard;
    private ProgressBar progressBar;
    private View layoutStats;

    /**
     * Level handed to the play screen; it stays 1 until a stats response sets it from last_level.
     */
    private int currentLevel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_math_series);

        userUid = getIntent().getStringExtra("uid");
        requestQueue = Volley.newRequestQueue(this);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stats are fetched on every resume, not only at creation, so coming back from the play or
        // leaderboard screen shows fresh numbers.
        loadUserStats();
    }

    private void initViews() {
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> finish());

        tvHighestScore = findViewById(R.id.tvHighestScore);
        tvHighestLevel = findViewById(R.id.tvHighestLevel);
        tvBestTime = findViewById(R.id.tvBestTime);
        tvLastScore = findViewById(R.id.tvLastScore);
        tvLastLevel = findViewById(R.id.tvLastLevel);
        tvLastTime = findViewById(R.id.tvLastTime);

        btnContinue = findViewById(R.id.btnContinue);
        btnReset = findViewById(R.id.btnReset);
        btnLeaderboard = findViewById(R.id.btnLeaderboard);
        progressBar = findViewById(R.id.progressBar);
        layoutStats = findViewById(R.id.layoutStats);

        btnContinue.setOnClickListener(v -> continueGame());
        btnReset.setOnClickListener(v -> showResetDialog());
        btnLeaderboard.setOnClickListener(v -> showLeaderboard());
    }

    private void loadUserStats() {
        // The stats are hidden while loading so old values are not shown; both callbacks below
        // hide the spinner again.
        progressBar.setVisibility(View.VISIBLE);
        layoutStats.setVisibility(View.GONE);

        String url = API_BASE + "?action=status&uid=" + userUid;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            displayStats(data);
                        } else {
                            Toast.makeText(this, "Failed to load stats", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show();
                    }
                    // This runs after success, a false flag or a parse error alike, so the stats
                    // area reappears even when it still holds the previous values.
                    progressBar.setVisibility(View.GONE);
                    layoutStats.setVisibility(View.VISIBLE);
                },
                error -> {
                    Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
                    // On a network error the stats area stays hidden and only the spinner goes
                    // away.
                    progressBar.setVisibility(View.GONE);
                }
        );

        requestQueue.add(request);
    }

    private void displayStats(JSONObject data) throws JSONException {
        // getInt throws JSONException when a key is missing or not numeric, and every read comes
        // before any view update, so a bad response changes neither the views nor currentLevel.
        int highestScore = data.getInt("highest_score");
        int highestLevel = data.getInt("highest_level");
        int bestTime = data.getInt("best_time");
        int lastScore = data.getInt("last_score");
        int lastLevel = data.getInt("last_level");
        int lastTime = data.getInt("last_time");

        // A last_level of 0 or below starts play at level 1; for example, 0 gives 1 and 4 stays 4.
        currentLevel = lastLevel > 0 ? lastLevel : 1;

        tvHighestScore.setText(String.valueOf(highestScore));
        tvHighestLevel.setText("Level " + highestLevel);
        tvBestTime.setText(formatTime(bestTime));

        tvLastScore.setText(String.valueOf(lastScore));
        tvLastLevel.setText("Level " + lastLevel);
        tvLastTime.setText(formatTime(lastTime));

        // Level 1 also shows Start Game, and continueGame still sends currentLevel either way.
        if (lastLevel > 1) {
            btnContinue.setText("Continue Level " + lastLevel);
        } else {
            btnContinue.setText("Start Game");
        }
    }

    private String formatTime(int seconds) {
        // Zero means no recorded time; otherwise, for example, 125 seconds gives 2 minutes and 5
        // seconds, shown as 02:05.
        if (seconds == 0) return "--:--";
        int mins = seconds / 60;
        int secs = seconds % 60;
        return String.format("%02d:%02d", mins, secs);
    }

    private void continueGame() {
        Intent intent = new Intent(this, NumberSeriesGamePlayActivity.class);
        intent.putExtra("uid", userUid);
        // Sends the level captured by the most recent displayStats, or 1 if no stats have loaded
        // yet.
        intent.putExtra("level", currentLevel);
        startActivity(intent);
    }

    private void showResetDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Reset Progress")
                .setMessage("This will reset your current level to 0. Your highest scores will be preserved. Continue?")
                .setPositiveButton("Reset", (dialog, which) -> resetGame())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Reached only through the dialog's Reset button.
     */
    private void resetGame() {
        progressBar.setVisibility(View.VISIBLE);

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("uid", userUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The action goes in the query string while the uid travels in the JSON body.
        String url = API_BASE + "?action=reset";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            Toast.makeText(this, "Game reset successfully", Toast.LENGTH_SHORT).show();
                            // Reloading refreshes the counters and currentLevel, so Continue
                            // reflects the state after the reset.
                            loadUserStats();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Reset failed", Toast.LENGTH_SHORT).show();
                    }
                    // When the success flag is false there is no toast and no reload; only the
                    // spinner is hidden.
                    progressBar.setVisibility(View.GONE);
                },
                error -> {
                    Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                }
        );

        requestQueue.add(request);
    }

    private void showLeaderboard() {
        Intent intent = new Intent(this, NumberSeriesLeaderboardActivity.class);
        intent.putExtra("uid", userUid);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it, so its dispatcher threads stop.
        requestQueue.stop();
    }
}
