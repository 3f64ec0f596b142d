/*
 * Runs one level of a number-series puzzle: it asks the server for the player's last level,
 * fetches a generated question set for that level, shows each series with editable boxes in its
 * blanks, scores the entries, and posts a per-question summary when the set ends. Control runs
 * from onCreate to fetchUserLevelAndStartGame, loadQuestions and displayQuestion, then loops
 * through checkAnswer or skipQuestion back into displayQuestion until the last question leads to
 * finishGame, submitGameResults and showResultsDialog. The dialog's buttons call resetGame and
 * loadQuestions to play another set. The shared state lives in fields: the current question index,
 * the shown question's expected answers and blank fields, the running score and counters, and the
 * list of per-question results that becomes the submitted answers array. Volley responses, Handler
 * posts and timer ticks all arrive on the main thread, so these fields are read and written there.
 */
package digital.cgpa.appcgpa;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberSeriesGamePlayActivity extends AppCompatActivity {

    /**
     * Every request adds an action query parameter to this one endpoint: status to read the
     * player's level, generate to get a question set, and submit to post the results.
     */
    private static final String API_BASE = "https://games.example/app-api/gamesAPI/math_series_gameAPI.php";

    // Views
    private TextView tvLevel, tvScore, tvTimer, tvQuestion, tvHint, tvProgressText;
    /**
     * Holds the current series as a wrapping row of fixed-size boxes; displayQuestion empties and
     * refills it for each question.
     */
    private FlexboxLayout layoutSequence;
    private View layoutGame;
    private ImageView back_button;
    private Button btnSubmit, btnHint, btnSkip;
    private ProgressBar progressBar;
    private ProgressBar progressBarQuestions;
    private KonfettiView konfettiView;

    // Game Data
    private String userUid;
    /**
     * Array of question objects from the generate call, each read for its series, correct_answer
     * and hint keys; every loadQuestions replaces it.
     */
    private JSONArray questions;
    /**
     * Points at the shown question's correct_answer array; entry i is compared with the i-th blank
     * field, counted left to right.
     */
    private JSONArray correctAnswers; // Expected answers
    /**
     * Index into questions that displayQuestion, showHint and the advance steps all read, so it
     * has to stay below questions.length().
     */
    private int currentQuestionIndex = 0;
    /**
     * Two points per correct answer without a hint, one with a hint, none for a wrong or skipped
     * question.
     */
    private int totalScore = 0;
    /**
     * Set when a question set arrives; both the on-screen clock and the submitted time_taken are
     * measured from it.
     */
    private long gameStartTime;
    /**
     * Recreated by startGameTimer for every set; finishGame and onDestroy cancel it.
     */
    private CountDownTimer gameTimer;
    private boolean hintUsedForCurrentQuestion = false;
    // True from a question's result until the next question shows, so submit and skip count once
    private boolean advancing = false;
    /**
     * Created in onCreate before the uid check, so onDestroy can stop it even when the screen
     * closes at once.
     */
    private RequestQueue requestQueue;

    // Tracking for results
    private int correctAnswersCount = 0;
    /**
     * Counts questions where the hint was opened at least once; it is shown in the results dialog
     * but not sent to the server, which gets the per-question hint_used flags instead.
     */
    private int hintsUsedCount = 0;
    private int currentAttempt = 0; // Track attempts per question
    private int currentLevel = 0; // Track user's current level

    /**
     * One entry per finished question, appended in question order by the correct,
     * attempts-exhausted and skip paths; it becomes the submitted answers array.
     */
    private List<QuestionResult> questionResults = new ArrayList<>();

    // Input fields for blanks
    private List<EditText> answerFields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_series_game_play);
        requestQueue = Volley.newRequestQueue(this);

        // Get user data
        userUid = getIntent().getStringExtra("uid");

        // Without a uid none of the server calls can be built, so the screen closes before any
        // view is wired.
        if (userUid == null || userUid.isEmpty()) {
            Toast.makeText(this, "Error: No user ID provided", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        fetchUserLevelAndStartGame();
    }

    private void initViews() {
        tvLevel = findViewById(R.id.tvLevel);
        tvScore = findViewById(R.id.tvScore);
        tvTimer = findViewById(R.id.tvTimer);
        tvQuestion = findViewById(R.id.tvQuestion);
        tvHint = findViewById(R.id.tvHint);
        tvProgressText = findViewById(R.id.tvProgressText);
        layoutSequence = findViewById(R.id.layoutSequence);
        layoutGame = findViewById(R.id.layoutGame);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnHint = findViewById(R.id.btnHint);
        btnSkip = findViewById(R.id.btnSkip);
        back_button = findViewById(R.id.back_button);
        progressBar = findViewById(R.id.progressBar);
        progressBarQuestions = findViewById(R.id.progressBarQuestions);
        konfettiView = findViewById(R.id.konfettiView);

        btnSubmit.setOnClickListener(v -> checkAnswer());
        btnHint.setOnClickListener(v -> showHint());
        btnSkip.setOnClickListener(v -> skipQuestion());

        if (back_button != null) {
            back_button.setOnClickListener(v -> finish());
        }
    }

    private void fetchUserLevelAndStartGame() {
        progressBar.setVisibility(View.VISIBLE);
        layoutGame.setVisibility(View.GONE);

        String url = API_BASE + "?action=status&uid=" + userUid;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // A level passed in the intent overrides the server's last_level, but
                            // data.getInt is evaluated first, so a response without last_level
                            // throws and falls back to level 0 even when the intent carries a
                            // level.
                            currentLevel = getIntent().getIntExtra("level", data.getInt("last_level"));
                            tvLevel.setText("Level " + currentLevel);

                            // Now generate questions for this level
                            loadQuestions();
                        } else {
                            // New user - start from level 0
                            currentLevel = 0;
                            tvLevel.setText("Level " + currentLevel);
                            Toast.makeText(this, "Starting at Level 0", Toast.LENGTH_SHORT).show();
                            loadQuestions();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Fallback to level 0
                        currentLevel = 0;
                        tvLevel.setText("Level " + currentLevel);
                        loadQuestions();
                    }
                },
                error -> {
                    // New user or error - start from level 0
                    currentLevel = 0;
                    // Any Volley error, including a timeout, lands here and starts at level 0
                    // regardless of a level passed in the intent.
                    tvLevel.setText("Level " + currentLevel);
                    Toast.makeText(this, "Starting at Level 0", Toast.LENGTH_SHORT).show();
                    loadQuestions();
                }
        );

        requestQueue.add(request);
    }

    private void loadQuestions() {
        progressBar.setVisibility(View.VISIBLE);
        layoutGame.setVisibility(View.GONE);

        // Always generate new questions for the level
        String url = API_BASE + "?action=generate&level=" + currentLevel;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            questions = response.getJSONArray("questions");

                            progressBarQuestions.setMax(questions.length());
                            currentQuestionIndex = 0;
                            // gameStartTime has to be set before startGameTimer, whose ticks
                            // subtract it to get the elapsed seconds.
                            gameStartTime = System.currentTimeMillis();

                            startGameTimer();
                            displayQuestion();
                            progressBar.setVisibility(View.GONE);
                            layoutGame.setVisibility(View.VISIBLE);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Without questions the game cannot be played, so the screen closes
                    Toast.makeText(this, "Failed to load questions", Toast.LENGTH_SHORT).show();
                    finish();
                },
                error -> {
                    Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
                    finish();
                }
        );

        requestQueue.add(request);
    }

    private void displayQuestion() {
        try {
            JSONObject question = questions.getJSONObject(currentQuestionIndex);

            // Progress shows the 1-based position: index 0 of a ten-question set displays 1/10 and
            // fills the bar to 1 of the maximum set in loadQuestions.
            tvQuestion.setText("Question " + (currentQuestionIndex + 1));
            tvProgressText.setText((currentQuestionIndex + 1) + "/" + questions.length());
            progressBarQuestions.setProgress(currentQuestionIndex + 1);

            // Clear previous sequence
            layoutSequence.removeAllViews();
            answerFields.clear();
            tvHint.setVisibility(View.GONE);
            hintUsedForCurrentQuestion = false;
            advancing = false;

            // Reset attempt counter for new question
            currentAttempt = 0;

            // A JSON null in series marks a blank; for example [2, 4, null, 8, null] shows three
            // number boxes and two input boxes, and correct_answer then has to list the two
            // missing values in that order.
            JSONArray series = question.getJSONArray("series");
            correctAnswers = question.getJSONArray("correct_answer"); // Store correct answer

            // Display the sequence
            for (int i = 0; i < series.length(); i++) {
                if (series.isNull(i)) {
                    // Create input box for blank
                    EditText answerField = createAnswerBox();
                    answerFields.add(answerField);
                    layoutSequence.addView(answerField);
                } else {
                    // Display number
                    String number = series.get(i).toString();
                    TextView tv = createNumberBox(number);
                    layoutSequence.addView(tv);
                }
            }

            btnSubmit.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private TextView createNumberBox(String number) {
        TextView tv = new TextView(this);
        // Number boxes and answer boxes share this 65 dp square with 6 dp margins, so they line up
        // in the same Flexbox row.
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                dpToPx(65), dpToPx(65));
        params.setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        tv.setLayoutParams(params);
        tv.setText(number);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setTextSize(18);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundResource(R.drawable.answer_input_bg);
        return tv;
    }

    private EditText createAnswerBox() {
        EditText et = new EditText(this);
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                dpToPx(65), dpToPx(65));
        params.setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        et.setLayoutParams(params);
        et.setHint("?");
        et.setGravity(android.view.Gravity.CENTER);
        et.setTextSize(18);
        et.setTextColor(Color.BLACK);
        et.setHintTextColor(Color.GRAY);
        // Any characters can be typed; checkAnswer compares the trimmed text as a string, not as a
        // number.
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setBackgroundResource(R.drawable.answer_input_bg);
        return et;
    }

    // Validates the answers, allowing up to 3 attempts per question
    private void checkAnswer() {
        // Ignores taps while a delayed advance is pending, so a second submit cannot add another
        // result or more score for the same question.
        if (advancing) return;
        try {
            // Check if all fields are filled
            for (EditText field : answerFields) {
                // This check runs before the attempt counter rises, so submitting with empty
                // blanks does not use up one of the three tries.
                if (field.getText().toString().trim().isEmpty()) {
                    Toast.makeText(this, "Please fill all blanks", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Increment attempt counter
            currentAttempt++;

            // Check each answer
            boolean allCorrect = true;
            // Each field is coloured on its own, so after a wrong try the player sees which blanks
            // were right; the match is exact text, so with a correct value of 8 an entry of 08 or
            // 8.0 counts as wrong.
            for (int i = 0; i < answerFields.size(); i++) {
                String userInput = answerFields.get(i).getText().toString().trim();
                String correctValue = correctAnswers.get(i).toString();

                if (userInput.equals(correctValue)) {
                    // Correct answer - turn green
                    answerFields.get(i).setBackgroundColor(Color.parseColor("#C8E6C9")); // Light green
                } else {
                    // Wrong answer - turn red
                    answerFields.get(i).setBackgroundColor(Color.parseColor("#FFCDD2")); // Light red
                    allCorrect = false;
                }
            }

            if (allCorrect) {
                // SUCCESS - Correct answer!
                correctAnswersCount++;

                // Calculate score
                if (hintUsedForCurrentQuestion) {
                    // Example: ten questions with seven right, two of them after a hint, give 5 ×
                    // 2 + 2 × 1 = 12 points.
                    totalScore += 1;
                } else {
                    totalScore += 2;
                }
                tvScore.setText(String.valueOf(totalScore));

                // Record result with hint usage
                questionResults.add(new QuestionResult(true, hintUsedForCurrentQuestion));
                android.util.Log.d("GameDebug", "Correct answer recorded. Total results: " + questionResults.size());

                // Move to next question after delay
                advancing = true;
                // The 500 ms pause keeps the green boxes visible before the next series replaces
                // them; after the last question it calls finishGame instead.
                new Handler().postDelayed(() -> {
                    if (currentQuestionIndex < questions.length() - 1) {
                        currentQuestionIndex++;
                        displayQuestion();
                    } else {
                        finishGame();
                    }
                }, 500);

            } else {
                // WRONG ANSWER
                if (currentAttempt >= 3) {
                    // Used all 3 attempts - move on
                    Toast.makeText(this, "Max attempts reached. Moving to next question.", Toast.LENGTH_SHORT).show();

                    // Record result as wrong
                    questionResults.add(new QuestionResult(false, hintUsedForCurrentQuestion));
                    android.util.Log.d("GameDebug", "Wrong answer recorded (3 attempts). Total results: " + questionResults.size());

                    // Set before the 800 ms pause so that another submit or a skip cannot record
                    // this question a second time.
                    advancing = true;
                    new Handler().postDelayed(() -> {
                        if (currentQuestionIndex < questions.length() - 1) {
                            currentQuestionIndex++;
                            displayQuestion();
                        } else {
                            finishGame();
                        }
                    }, 800);

                } else {
                    // Still have attempts left
                    Toast.makeText(this, "Try again! Attempt " + currentAttempt + " of 3", Toast.LENGTH_SHORT).show();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error checking answer", Toast.LENGTH_SHORT).show();
        }
    }

    private void skipQuestion() {
        // A skip records the question as incorrect but keeps the hint flag, so a question skipped
        // after opening the hint is submitted with hint_used true; it advances at once, with no
        // delay.
        if (advancing) return;
        // Record skip as wrong
        questionResults.add(new QuestionResult(false, hintUsedForCurrentQuestion));
        android.util.Log.d("GameDebug", "Question skipped. Total results: " + questionResults.size());

        // The same advance-or-finish step as in checkAnswer, so by the time finishGame runs the
        // results list holds one entry per question.
        if (currentQuestionIndex < questions.length() - 1) {
            currentQuestionIndex++;
            displayQuestion();
        } else {
            finishGame();
        }
    }

    private void finishGame() {
        // Stopping the timer freezes the displayed clock at the moment the set ended.
        if (gameTimer != null) {
            gameTimer.cancel();
        }

        long totalGameTime = System.currentTimeMillis() - gameStartTime;
        // Whole seconds, truncated: 95 400 ms becomes 95, which the dialog later shows as 01:35;
        // it is measured here, so time spent waiting on the submit request is not counted.
        int totalTime = (int) (totalGameTime / 1000);

        android.util.Log.d("GameDebug", "Game finished. Total questions: " + questions.length() + ", Total results: " + questionResults.size());

        layoutGame.setVisibility(View.GONE);
        // The game view stays hidden with the spinner showing while the submit request runs; every
        // outcome of submitGameResults hides the spinner and opens the dialog.
        progressBar.setVisibility(View.VISIBLE);

        submitGameResults(totalTime);
    }

    private void submitGameResults(int totalTime) {
        String url = API_BASE + "?action=submit";

        android.util.Log.d("GameSubmit", "Submitting to: " + url);
        android.util.Log.d("GameSubmit", "UID: " + userUid + ", Level: " + currentLevel + ", Time: " + totalTime);
        android.util.Log.d("GameSubmit", "Question Results Count: " + questionResults.size() + " vs Total Questions: " + questions.length());

        try {
            // The body carries uid, level, time_taken and answers, an array with one object of
            // status and hint_used per entry in questionResults.
            JSONObject requestBody = new JSONObject();
            requestBody.put("uid", userUid);
            requestBody.put("level", currentLevel);
            requestBody.put("time_taken", totalTime);

            JSONArray answersArray = new JSONArray();
            for (QuestionResult result : questionResults) {
                JSONObject answerObj = new JSONObject();
                answerObj.put("status", result.correct ? "correct" : "incorrect");
                answerObj.put("hint_used", result.hintUsed);
                answersArray.put(answerObj);
            }
            requestBody.put("answers", answersArray);

            android.util.Log.d("GameSubmit", "Request Body: " + requestBody.toString());
            android.util.Log.d("GameSubmit", "=== FULL REQUEST ===");
            android.util.Log.d("GameSubmit", "URL: " + url);
            android.util.Log.d("GameSubmit", "Body: " + requestBody.toString(2));
            android.util.Log.d("GameSubmit", "==================");

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, url, requestBody,
                    response -> {
                        try {
                            progressBar.setVisibility(View.GONE);
                            android.util.Log.d("GameSubmit", "Response: " + response.toString());

                            // Both branches open the results dialog, so the player sees the result
                            // either way; the dialog uses the counters kept in this activity, not
                            // anything from the response.
                            if (response.getBoolean("success")) {
                                Toast.makeText(this, "Results saved successfully!", Toast.LENGTH_SHORT).show();
                                showResultsDialog(totalTime);
                            } else {
                                Toast.makeText(this, "Failed to save results", Toast.LENGTH_SHORT).show();
                                android.util.Log.e("GameSubmit", "API returned success=false");
                                showResultsDialog(totalTime);
                            }
                        } catch (JSONException e) {
                            progressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                            android.util.Log.e("GameSubmit", "JSON Parse Error: " + e.getMessage());
                            showResultsDialog(totalTime);
                        }
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        String errorMsg = "Network error";
                        if (error.networkResponse != null) {
                            errorMsg += " (Code: " + error.networkResponse.statusCode + ")";
                            try {
                                // The error body is decoded as UTF-8 only for logging; a decoding
                                // failure is caught so the dialog still opens.
                                String responseBody = new String(error.networkResponse.data, "utf-8");
                                android.util.Log.e("GameSubmit", "Error Response Body: " + responseBody);
                            } catch (Exception e) {
                                android.util.Log.e("GameSubmit", "Error reading response body");
                            }
                        }
                        android.util.Log.e("GameSubmit", "Volley Error: " + error.toString());
                        if (error.getCause() != null) {
                            android.util.Log.e("GameSubmit", "Cause: " + error.getCause().getMessage());
                        }
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                        showResultsDialog(totalTime);
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // A 30 second first timeout and one retry; with a backoff multiplier of 1 Volley
            // doubles the timeout for the retry.
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
            requestQueue.add(request);

            android.util.Log.d("GameSubmit", "Request added to queue successfully");

        } catch (JSONException e) {
            progressBar.setVisibility(View.GONE);
            e.printStackTrace();
            android.util.Log.e("GameSubmit", "JSON Create Error: " + e.getMessage());
            showResultsDialog(totalTime);
        }
    }

    private void startGameTimer() {
        // A one-hour countdown serves only as a one-second ticker; each tick shows the time since
        // gameStartTime, so the clock counts up, and after an hour onFinish does nothing and the
        // display stops changing.
        gameTimer = new CountDownTimer(3600000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125 seconds elapsed gives 2 minutes and 5 seconds, shown as 02:05.
                int totalTime = (int) ((System.currentTimeMillis() - gameStartTime) / 1000);
                int minutes = totalTime / 60;
                int seconds = totalTime % 60;
                tvTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    private void showHint() {
        try {
            JSONObject question = questions.getJSONObject(currentQuestionIndex);
            // The hint can be opened any number of times, but the flag and hintsUsedCount change
            // only on the first opening per question; once the flag is set, a later correct answer
            // earns 1 point instead of 2, even if the hint was opened only after failed tries.
            tvHint.setText("💡 " + question.getString("hint"));
            tvHint.setVisibility(View.VISIBLE);

            if (!hintUsedForCurrentQuestion) {
                hintUsedForCurrentQuestion = true;
                hintsUsedCount++;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showResultsDialog(int totalTime) {
        // A left game has no window to show the results in
        if (isFinishing() || isDestroyed()) return;
        // Not cancelable, so neither back nor an outside tap dismisses it; the player has to pick
        // one of its three buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_game_results, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Find views
        TextView tvFinalScore = dialogView.findViewById(R.id.tvFinalScore);
        TextView tvFinalTime = dialogView.findViewById(R.id.tvFinalTime);
        TextView tvAccuracy = dialogView.findViewById(R.id.tvAccuracy);
        TextView tvCorrect = dialogView.findViewById(R.id.tvCorrect);
        TextView tvHintsUsed = dialogView.findViewById(R.id.tvHintsUsed);
        Button btnContinue = dialogView.findViewById(R.id.btnContinue);
        Button btnRestart = dialogView.findViewById(R.id.btnRestart);
        Button btnExit = dialogView.findViewById(R.id.btnExit);
        KonfettiView dialogKonfettiView = dialogView.findViewById(R.id.dialogKonfettiView);

        // Calculate stats
        int totalQuestions = questions.length();
        // Float division keeps the fraction before scaling: 7 of 10 correct gives 70, where
        // integer division would give 0; the cast then truncates, so 2 of 3 gives 66.
        int accuracy = (int) ((correctAnswersCount / (float) totalQuestions) * 100);
        int minutes = totalTime / 60;
        int seconds = totalTime % 60;

        // Level-up is decided on the device from the counted correct answers, not from the submit
        // response: 8 of 10 gives 80 and unlocks the next level, 7 of 10 does not.
        boolean levelUp = accuracy >= 80;

        // Populate dialog
        tvFinalScore.setText(String.valueOf(totalScore));
        tvFinalTime.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
        tvAccuracy.setText(accuracy + "%");
        tvCorrect.setText(correctAnswersCount + "/" + totalQuestions);
        tvHintsUsed.setText(String.valueOf(hintsUsedCount));

        if (levelUp) {
            btnContinue.setText("Continue to Level " + (currentLevel + 1));
        } else {
            btnContinue.setText("Retry Level " + currentLevel);
        }

        // Button listeners
        btnContinue.setOnClickListener(v -> {
            dialog.dismiss();
            // Continue raises the level only in this counter and asks for a fresh set; the status
            // call is not repeated, so the next submit sends this incremented level.
            if (levelUp) {
                currentLevel++;
                tvLevel.setText("Level " + currentLevel);
                resetGame();
                loadQuestions();
            } else {
                resetGame();
                loadQuestions();
            }
        });

        // Restart replays the same level with a newly generated set, which is also what Continue
        // does when the level was not passed.
        btnRestart.setOnClickListener(v -> {
            dialog.dismiss();
            resetGame();
            loadQuestions();
        });

        btnExit.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        dialog.show();

        // Celebration effect
        if (levelUp && dialogKonfettiView != null) {
            // Runs 200 ms after show so the dialog has been laid out and getWidth returns its
            // width; the emitter line then spans from 50 px left of the view to 50 px right of it,
            // 50 px above its top, releasing 300 particles a second for 3 seconds.
            new Handler().postDelayed(() -> {
                dialogKonfettiView.build()
                        .addColors(Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA)
                        .setDirection(0.0, 359.0)
                        .setSpeed(1f, 5f)
                        .setFadeOutEnabled(true)
                        .setTimeToLive(2000L)
                        .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                        .addSizes(new Size(12, 5f))
                        .setPosition(-50f, dialogKonfettiView.getWidth() + 50f, -50f, -50f)
                        .streamFor(300, 3000L);
            }, 200);
        }
    }

    private void resetGame() {
        // Clears every per-run counter and the results list but leaves questions and currentLevel
        // as they are; loadQuestions, called right after by each dialog button, replaces the set
        // and restarts the timer and the clock.
        currentQuestionIndex = 0;
        totalScore = 0;
        correctAnswersCount = 0;
        hintsUsedCount = 0;
        hintUsedForCurrentQuestion = false;
        currentAttempt = 0;
        questionResults.clear();
        tvScore.setText("0");
    }

    private int dpToPx(int dp) {
        // Truncates toward zero: 65 dp at a density of 2.625 is 170.625, giving 170 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // Helper class to track question results
    private static class QuestionResult {
        /**
         * True only when every blank matched within three tries; skips and exhausted tries store
         * false, and this maps to the status field sent on submit.
         */
        boolean correct;
        boolean hintUsed;  // Whether a hint was used for this question

        QuestionResult(boolean correct, boolean hintUsed) {
            this.correct = correct;
            this.hintUsed = hintUsed;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops its ticks from writing to views of a destroyed activity, and
        // stopping the queue halts Volley's dispatchers so no further queued requests are
        // processed.
        if (gameTimer != null) {
            gameTimer.cancel();
        }
        requestQueue.stop();
    }
}
