/*
 * Runs one timed, single-choice quiz attempt: it fetches a quiz's questions for a user, shuffles
 * questions and options with seeds built from the user and quiz ids, shows one question at a time
 * with its own countdown, then posts the chosen option ids and opens the result screen. Control
 * runs onCreate, then initializeViews, initializeData and loadQuizData, whose response handler
 * fills questions and selectedAnswers side by side and calls displayQuestion(0). Each move to a
 * question goes through displayQuestion, which restarts the timer; timer expiry, Next and Submit
 * each read the checked radio id before moving on. quizSubmitted gates back handling, leave
 * detection and double submission, and is cleared again when a submit request fails. Leaving the
 * screen is tracked through onStop and window focus, and the second return from leaving forces
 * submission.
 */
package digital.cgpa.appcgpa;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in instance fields shared by button listeners, Volley callbacks, the
 * CountDownTimer and lifecycle methods; Volley delivers responses on the main thread, so these
 * pieces never run concurrently.
 */
public class QuizAttemptActivity extends AppCompatActivity {

    // UI Elements
    private TextView timerText, questionNumberText, questionText, quizTitleText, progressText;
    private ProgressBar questionProgress;
    private RadioGroup optionsGroup;
    private Button nextButton, submitButton;
    private LinearLayout loadingLayout, quizLayout;
    private ProgressBar loadingProgress;

    // Data
    private String userUid;
    private String quizId;
    /**
     * Holds the questions in their shuffled display order; index i here always pairs with index i
     * of selectedAnswers.
     */
    private List<QuizQuestion> questions;
    /**
     * One entry per question, holding the chosen option id (which is also the RadioButton's view
     * id), or -1 while unanswered; entries are added in the same loop as the questions, so both
     * lists keep equal length.
     */
    private List<Integer> selectedAnswers;
    private int currentQuestionIndex = 0;
    /**
     * Set from the length of the server's questions array before parsing; once parsing completes
     * it equals questions.size(), and it drives the labels, the progress bar and the last-question
     * checks.
     */
    private int totalQuestions = 0;
    /**
     * Replaced by the server's time_per_question when present; startQuestionTimer turns it into
     * milliseconds.
     */
    private int timePerQuestion = 30; // seconds
    private CountDownTimer questionTimer;
    /**
     * Milliseconds left on the current question, refreshed on every tick and on pause; it is what
     * a resumed timer starts from and what updateTimerDisplay shows.
     */
    private long questionTimeRemaining = 0;

    // Integrity
    private static final int MAX_VIOLATIONS = 2;
    /**
     * Set before any submit or abandon request goes out, so later timer, button or violation paths
     * cannot start a second one; showSubmitError sets it back to false.
     */
    private boolean quizSubmitted = false;
    /**
     * Stays -1 if the load response has no attempt_id, and is sent as -1 in that case.
     */
    private int attemptId = -1; // Identifies the live attempt on the server

    /**
     * Counts completed leave-and-return cycles, never reset during the attempt.
     */
    private int violationCount = 0;
    /**
     * Marks that the student left; it is only turned into a violation when window focus comes
     * back.
     */
    private boolean isAway = false;
    /**
     * Only the most recently shown dialog is tracked, so dialogShowing and the dismiss calls act
     * on that one.
     */
    private AlertDialog activeDialog = null;

    private long questionDeadline = 0; // SystemClock.elapsedRealtime() target
    private long graceUntil = 0;       // SystemClock.elapsedRealtime() when focus events start counting

    // API Client
    private RequestQueue requestQueue;
    /**
     * Used only as the fallback source of the user uid when the launching intent has none.
     */
    private SharedPreferences sharedPreferences;

    // Question and option data structures
    public static class QuizQuestion {
        private int questionId;
        private String questionText;
        private String questionType;
        private int points;
        private List<QuizOption> options;

        public int getQuestionId() { return questionId; }
        public void setQuestionId(int questionId) { this.questionId = questionId; }
        public String getQuestionText() { return questionText; }
        public void setQuestionText(String questionText) { this.questionText = questionText; }
        public String getQuestionType() { return questionType; }
        public void setQuestionType(String questionType) { this.questionType = questionType; }
        public int getPoints() { return points; }
        public void setPoints(int points) { this.points = points; }
        public List<QuizOption> getOptions() { return options; }
        public void setOptions(List<QuizOption> options) { this.options = options; }
    }

    /**
     * The option id doubles as the RadioButton id in displayQuestion, which lets a checked button
     * map straight back to the option without a lookup.
     */
    public static class QuizOption {
        private int optionId;
        private String optionText;

        public int getOptionId() { return optionId; }
        public void setOptionId(int optionId) { this.optionId = optionId; }
        public String getOptionText() { return optionText; }
        public void setOptionText(String optionText) { this.optionText = optionText; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen setup
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display from sleeping while a question's countdown is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Marks the window secure, which keeps its contents out of screenshots and off non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_quiz_attempt);

        // Views must exist before initializeData, which wires the buttons; initializeViews also
        // creates the request queue and preferences that initializeData and loadQuizData use.
        initializeViews();
        initializeData();
        setupBackPressHandler();
        // The load is asynchronous; the quiz layout only appears, and the timer and screen lock
        // only start, when the response arrives.
        loadQuizData();
    }

    /**
     * Looks up every view and creates the request queue, the session preferences and the two empty
     * lists that the loader appends to.
     */
    private void initializeViews() {
        timerText = findViewById(R.id.timer_text);
        questionNumberText = findViewById(R.id.question_number_text);
        questionText = findViewById(R.id.question_text);
        quizTitleText = findViewById(R.id.quiz_title_text);
        progressText = findViewById(R.id.progress_text);
        questionProgress = findViewById(R.id.question_progress);
        optionsGroup = findViewById(R.id.options_group);
        nextButton = findViewById(R.id.next_button);
        submitButton = findViewById(R.id.submit_button);

        loadingLayout = findViewById(R.id.loading_layout);
        quizLayout = findViewById(R.id.quiz_layout);
        loadingProgress = findViewById(R.id.loading_progress);

        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);

        questions = new ArrayList<>();
        selectedAnswers = new ArrayList<>();
    }

    private void initializeData() {
        // The uid comes from the intent first; the stored session value is read only when the
        // extra is absent, and its empty default counts as missing.
        userUid = getIntent().getStringExtra("uid");
        quizId = getIntent().getStringExtra("quiz_id");

        if (userUid == null) {
            userUid = sharedPreferences.getString("user_uid", "");
        }

        if (userUid.isEmpty() || quizId == null) {
            Toast.makeText(this, "Missing required data", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Setup button listeners
        nextButton.setEnabled(false);
        submitButton.setVisibility(View.GONE);

        nextButton.setOnClickListener(v -> moveToNextQuestion());
        submitButton.setOnClickListener(v -> showSubmitConfirmation());

        // Option selection listener
        optionsGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // clearCheck in displayQuestion fires this listener with -1; ignoring that leaves the
            // disabled look set by displayQuestion in place.
            if (checkedId != -1) {
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.take_quiz_button_bg);
                // Submit is enabled here as well, although it stays hidden except on the last
                // question.
                submitButton.setEnabled(true);
                submitButton.setBackgroundResource(R.drawable.submit_button_bg);
            }
        });
    }

    // ---------------- Exit / back handling ----------------

    // True while questions are loaded and the quiz hasn't been submitted
    private boolean quizInProgress() {
        return !questions.isEmpty() && !quizSubmitted;
    }

    private boolean dialogShowing() {
        return activeDialog != null && activeDialog.isShowing();
    }

    /**
     * Back is intercepted: it is ignored once submission has started, closes the screen before
     * questions have loaded, is ignored while a tracked dialog is up, and otherwise asks whether
     * to abandon the attempt.
     */
    private void setupBackPressHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (quizSubmitted) {
                    // Ignoring back here keeps the screen up while a submit request is pending or
                    // a retry dialog is waiting.
                    return;
                }
                if (questions.isEmpty()) {
                    finish();
                    return;
                }
                // Prevents a second dialog from being stacked over an open one and replacing the
                // activeDialog reference.
                if (dialogShowing()) {
                    return;
                }
                showExitConfirmation();
            }
        });
    }

    private void loadQuizData() {
        loadingLayout.setVisibility(View.VISIBLE);
        quizLayout.setVisibility(View.GONE);

        // Both query values are URI-encoded so ids with reserved characters still form a valid
        // query.
        String url = "https://quizapp.example/app-api/getQuizQuestions.php?quiz_id=" + Uri.encode(quizId)
                + "&uid=" + Uri.encode(userUid);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        // A server-reported error ends the screen through showError, before any
                        // field is read.
                        if (response.has("error")) {
                            showError(response.getString("error"));
                            return;
                        }

                        String title = response.optString("title", "Quiz");
                        timePerQuestion = response.optInt("time_per_question", 30);
                        attemptId = response.optInt("attempt_id", -1);

                        quizTitleText.setText(title);

                        // getJSONArray, getInt and getString throw for missing required keys; any
                        // such failure lands in the catch below, which closes the screen.
                        JSONArray questionsArray = response.getJSONArray("questions");
                        totalQuestions = questionsArray.length();

                        for (int i = 0; i < questionsArray.length(); i++) {
                            JSONObject questionObj = questionsArray.getJSONObject(i);

                            QuizQuestion question = new QuizQuestion();
                            question.setQuestionId(questionObj.getInt("question_id"));
                            question.setQuestionText(questionObj.getString("question_text"));
                            question.setQuestionType(questionObj.getString("type_name"));
                            question.setPoints(questionObj.optInt("points", 1));

                            JSONArray optionsArray = questionObj.getJSONArray("options");
                            List<QuizOption> options = new ArrayList<>();

                            for (int j = 0; j < optionsArray.length(); j++) {
                                JSONObject optionObj = optionsArray.getJSONObject(j);

                                QuizOption option = new QuizOption();
                                option.setOptionId(optionObj.getInt("option_id"));
                                option.setOptionText(optionObj.getString("option_text"));

                                options.add(option);
                            }

                            // Stable per-student option order from a deterministic seed
                            Collections.shuffle(options, new Random(
                                    (userUid + quizId + question.getQuestionId()).hashCode()));

                            question.setOptions(options);
                            questions.add(question);
                            // A -1 placeholder per question keeps selectedAnswers aligned with
                            // questions from the start.
                            selectedAnswers.add(-1);
                        }

                        // An empty questions array, or one whose parsing produced nothing, ends
                        // the screen instead of showing a blank quiz.
                        if (questions.isEmpty()) {
                            showError("No questions found in this quiz");
                            return;
                        }

                        // Stable per-student question order from the same server response
                        Collections.shuffle(questions, new Random(
                                (userUid + quizId).hashCode()));

                        // The progress bar counts questions, so its maximum is the question total.
                        questionProgress.setMax(totalQuestions);

                        loadingLayout.setVisibility(View.GONE);
                        quizLayout.setVisibility(View.VISIBLE);

                        displayQuestion(0);
                        // The screen lock, and with it the focus grace period, starts only once
                        // the first question is on screen.
                        lockScreen();

                    } catch (Exception e) {
                        e.printStackTrace();
                        showError("Error parsing quiz data");
                    }
                },
                error -> {
                    error.printStackTrace();
                    showError("Network error. Please try again.");
                });

        requestQueue.add(request);
    }

    /**
     * Rebuilds the option buttons for one question, restores any saved choice, picks Next or
     * Submit, and then starts a full countdown; indexes outside the list are ignored.
     */
    private void displayQuestion(int index) {
        if (index < 0 || index >= questions.size()) return;

        // Stop any existing timer
        stopQuestionTimer();

        currentQuestionIndex = index;
        QuizQuestion question = questions.get(index);

        // Labels are 1-based: index 0 of 5 shows "Question 1 of 5", "1/5" and a progress value of
        // 1 out of 5.
        questionNumberText.setText("Question " + (index + 1) + " of " + totalQuestions);
        progressText.setText((index + 1) + "/" + totalQuestions);
        questionProgress.setProgress(index + 1);
        questionText.setText(question.getQuestionText());

        // Old buttons are removed before the check is cleared, and the -1 that clearCheck reports
        // is skipped by the listener.
        optionsGroup.removeAllViews();
        optionsGroup.clearCheck();

        List<QuizOption> options = question.getOptions();
        for (int i = 0; i < options.size(); i++) {
            QuizOption option = options.get(i);

            RadioButton radioButton = new RadioButton(this);
            // Because the view id is the option id, getCheckedRadioButtonId returns option ids
            // directly; an option id must therefore differ from -1, the no-selection value.
            radioButton.setId(option.getOptionId());
            radioButton.setText(option.getOptionText());
            radioButton.setTextSize(16);
            // Black option text
            radioButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            // setPadding and setMargins take raw pixels, so these spacings are not scaled by
            // screen density.
            radioButton.setPadding(16, 24, 16, 24);
            // Apply color selector for the radio button circle
            radioButton.setButtonTintList(ContextCompat.getColorStateList(this, R.color.radio_button_tint));
            radioButton.setBackgroundResource(R.drawable.option_button_bg);

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 8, 0, 8);
            radioButton.setLayoutParams(params);

            optionsGroup.addView(radioButton);
        }

        // Recall previously selected answer
        int previousSelection = selectedAnswers.get(index);
        if (previousSelection != -1) {
            optionsGroup.check(previousSelection);
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.take_quiz_button_disabled_bg);
        }

        // On the last question Submit replaces Next; it is disabled only while that question has
        // no saved answer.
        if (index == totalQuestions - 1) {
            nextButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            if (previousSelection == -1) {
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.take_quiz_button_disabled_bg);
            }
        } else {
            nextButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        }

        // Navigation only moves forward, so each question is shown once and gets the full
        // timePerQuestion.
        startQuestionTimer();
    }

    private void startQuestionTimer() {
        runTimer(timePerQuestion * 1000L);
    }

    /**
     * Starts a countdown for the given milliseconds with 250 ms ticks, about four display updates
     * a second; the text is red from the start when under 10 s, so resuming with 7000 ms shows red
     * at once.
     */
    private void runTimer(long millis) {
        stopQuestionTimer();

        // Deadline on the elapsed-realtime clock, used to compute what is left when pausing
        questionDeadline = SystemClock.elapsedRealtime() + millis;
        questionTimeRemaining = millis;

        timerText.setTextColor(ContextCompat.getColor(this,
                millis < 10 * 1000L ? android.R.color.holo_red_light : android.R.color.white));
        updateTimerDisplay();

        questionTimer = new CountDownTimer(millis, 250) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The tick value is only a rough figure; pauseQuestionTimer computes the remaining
                // time from questionDeadline instead.
                questionTimeRemaining = millisUntilFinished;
                updateTimerDisplay();

                if (millisUntilFinished < 10 * 1000L) {
                    timerText.setTextColor(ContextCompat.getColor(QuizAttemptActivity.this,
                            android.R.color.holo_red_light));
                }
            }

            @Override
            public void onFinish() {
                questionTimeRemaining = 0;
                updateTimerDisplay();
                // Expiry hands control to onQuestionTimeUp, which advances or submits.
                onQuestionTimeUp();
            }
        }.start();
    }

    // Freeze the countdown, keeping the time that is left
    private void pauseQuestionTimer() {
        // Remaining time is taken from the deadline rather than the last tick, which can be up to
        // 250 ms stale; with a deadline of 100000 and a clock of 95600 it stores 4400.
        if (questionTimer == null) return;
        questionTimeRemaining = Math.max(0, questionDeadline - SystemClock.elapsedRealtime());
        stopQuestionTimer();
    }

    // Resume on exactly what was left; an exhausted timer advances the question
    private void resumeQuestionTimer() {
        // A timer that is already running is left as it is.
        if (questionTimer != null) return;
        if (questionTimeRemaining <= 0) {
            onQuestionTimeUp();
        } else {
            runTimer(questionTimeRemaining);
        }
    }

    private void stopQuestionTimer() {
        if (questionTimer != null) {
            questionTimer.cancel();
            questionTimer = null;
        }
    }

    private void updateTimerDisplay() {
        // Example: 65400 ms becomes (65400 + 999) / 1000 = 66 seconds and shows "01:06"; 0 ms
        // shows "00:00".
        long seconds = (questionTimeRemaining + 999) / 1000; // round up so 0.4s shows 1
        timerText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                seconds / 60, seconds % 60));
    }

    /**
     * Dismisses any tracked dialog so it does not linger over the next question, records whatever
     * is checked, and then advances, or submits on the last question.
     */
    private void onQuestionTimeUp() {
        if (dialogShowing()) {
            activeDialog.dismiss();
        }
        // Save current answer
        int selectedId = optionsGroup.getCheckedRadioButtonId();
        // Stores the checked id as it is, so a question with nothing checked keeps -1.
        selectedAnswers.set(currentQuestionIndex, selectedId);

        Toast.makeText(this, "Time's up for this question!", Toast.LENGTH_SHORT).show();

        if (currentQuestionIndex < totalQuestions - 1) {
            displayQuestion(currentQuestionIndex + 1);
        } else {
            submitQuiz();
        }
    }

    /**
     * Next is only enabled after a selection, so the checked id is normally a real option; the
     * index check keeps it from moving past the last question.
     */
    private void moveToNextQuestion() {
        // Save current answer
        int selectedId = optionsGroup.getCheckedRadioButtonId();
        if (selectedId != -1) {
            selectedAnswers.set(currentQuestionIndex, selectedId);
        }

        if (currentQuestionIndex < totalQuestions - 1) {
            displayQuestion(currentQuestionIndex + 1);
        }
    }

    private void showSubmitConfirmation() {
        int selectedId = optionsGroup.getCheckedRadioButtonId();
        if (selectedId != -1) {
            selectedAnswers.set(currentQuestionIndex, selectedId);
        }

        // Counts -1 entries across all questions; with 10 questions and 3 left blank the message
        // adds "You have 3 unanswered question(s).".
        int unanswered = 0;
        for (int answer : selectedAnswers) {
            if (answer == -1) {
                unanswered++;
            }
        }

        String message = "Are you sure you want to submit the quiz?";
        if (unanswered > 0) {
            message += "\n\nYou have " + unanswered + " unanswered question(s).";
        }

        // The question timer keeps running while this dialog is open; if it expires,
        // onQuestionTimeUp dismisses the dialog and submits.
        activeDialog = new AlertDialog.Builder(this)
                .setTitle("Submit Quiz")
                .setMessage(message)
                .setPositiveButton("Submit", (dialog, which) -> submitQuiz())
                .setNegativeButton("Cancel", null)
                .setCancelable(false)
                .show();
    }

    /**
     * The timer also keeps running behind this dialog; choosing Exit goes to abandonQuiz.
     */
    private void showExitConfirmation() {
        activeDialog = new AlertDialog.Builder(this)
                .setTitle("Exit Quiz")
                .setMessage("Are you sure you want to exit? Your progress will be lost and the quiz will be marked as abandoned.")
                .setPositiveButton("Exit", (dialog, which) -> abandonQuiz())
                .setNegativeButton("Continue Quiz", null)
                .setCancelable(false)
                .show();
    }

    private void submitQuiz() {
        if (quizSubmitted) return;
        quizSubmitted = true;
        // Pausing keeps the remaining time so showSubmitError can resume from it if the request
        // fails.
        pauseQuestionTimer();

        // Save the current question's answer — it may not be in selectedAnswers yet,
        // since updates otherwise only happen on Next or when the timer runs out.
        int selectedId = optionsGroup.getCheckedRadioButtonId();
        if (selectedId != -1 && currentQuestionIndex < selectedAnswers.size()) {
            selectedAnswers.set(currentQuestionIndex, selectedId);
        }

        loadingLayout.setVisibility(View.VISIBLE);
        quizLayout.setVisibility(View.GONE);

        JSONArray responsesArray = new JSONArray();
        try {
            for (int i = 0; i < questions.size(); i++) {
                JSONObject responseObj = new JSONObject();
                responseObj.put("question_id", questions.get(i).getQuestionId());
                // Unanswered questions are sent with option_id -1.
                responseObj.put("option_id", selectedAnswers.get(i));
                responsesArray.put(responseObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = "https://quizapp.example/app-api/submitQuiz.php";

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("quiz_id", quizId);
            requestBody.put("user_id", userUid);
            requestBody.put("attempt_id", attemptId);
            requestBody.put("responses", responsesArray);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, url, requestBody,
                    response -> {
                        try {
                            boolean success = response.optBoolean("success", false);

                            if (success) {
                                unlockScreen();
                                Intent intent = new Intent(QuizAttemptActivity.this, QuizResultActivity.class);
                                intent.putExtra("quiz_id", quizId);
                                // The server's attempt id is preferred, and the one from the load
                                // is the fallback.
                                intent.putExtra("attempt_id", response.optInt("attempt_id", attemptId));
                                intent.putExtra("uid", userUid);
                                intent.putExtra("score", response.optDouble("score", 0));
                                intent.putExtra("total_questions", totalQuestions);
                                intent.putExtra("correct_answers", response.optInt("correct_answers", 0));
                                intent.putExtra("passed", response.optBoolean("passed", false));
                                intent.putExtra("coins_earned", response.optInt("coins_earned", 0));
                                startActivity(intent);
                                finish();
                            } else {
                                String error = response.optString("error", "Failed to submit quiz");
                                showSubmitError(error);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showSubmitError("Error processing response");
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        showSubmitError("Network error. Please try again.");
                    });

            // 30 s timeout, no retries
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));

            requestQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
            showSubmitError("Error creating request");
        }
    }

    // Tells the server the attempt is abandoned, then closes the screen
    private void abandonQuiz() {
        quizSubmitted = true;
        unlockScreen();

        String url = "https://quizapp.example/app-api/abandonQuiz.php";

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("quiz_id", quizId);
            requestBody.put("user_id", userUid);
            requestBody.put("attempt_id", attemptId);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, url, requestBody,
                    response -> finish(),
                    error -> finish());

            requestQueue.add(request);

        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Used for load failures only: it reports the message and always closes the screen.
     */
    private void showError(String message) {
        loadingLayout.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    // Submit failed (e.g. no network) — keep the student on the quiz,
    // since their answers are still held locally
    private void showSubmitError(String message) {
        // Clearing the flag lets submitQuiz run again from the button, the timer or the retry
        // dialog.
        quizSubmitted = false;
        loadingLayout.setVisibility(View.GONE);
        quizLayout.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        if (questionTimeRemaining > 0) {
            // Continues from the time saved by pauseQuestionTimer in submitQuiz, not from a fresh
            // countdown.
            resumeQuestionTimer();
        } else {
            // Timer had already expired — make the retry deliberate
            activeDialog = new AlertDialog.Builder(this)
                    .setTitle("Submission failed")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Retry", (d, w) -> submitQuiz())
                    .show();
        }
    }

    // ---------------- Screen lock & leave detection ----------------

    private void lockScreen() {
        try {
            // startLockTask pins this app to the screen; when it throws, graceUntil stays 0, so
            // focus tracking counts from the first event.
            startLockTask();
            // Focus changes during the next 3 seconds are not counted as leaving the quiz
            graceUntil = SystemClock.elapsedRealtime() + 3000;
        } catch (Exception e) {
            // Lock task not available on this device — screen protection is best-effort
        }
    }

    private void unlockScreen() {
        try {
            // Called before leaving for the result screen and on destroy; any exception from
            // stopLockTask is swallowed.
            stopLockTask();
        } catch (Exception e) {
            // ignore
        }
    }

    // The student switched apps, took a call, opened a notification, etc.
    @Override
    protected void onStop() {
        super.onStop();
        // Only marks the student as away; the violation itself is counted when focus returns in
        // onWindowFocusChanged.
        if (quizInProgress()) {
            isAway = true;
        }
    }

    // Catches the notification shade, home-screen swipes and other overlays that
    // do not always trigger onStop()
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus while no tracked dialog is up marks the student away, and regaining focus
        // while away counts one violation. Example: pulling down the notification shade sets
        // isAway, and closing it calls onStudentLeftQuiz with the count going to 1.
        super.onWindowFocusChanged(hasFocus);

        if (!quizInProgress() || SystemClock.elapsedRealtime() < graceUntil) {
            return;
        }

        if (!hasFocus) {
            // Don't tax regained focus when the student merely opened one of our dialogs
            if (!dialogShowing()) {
                // onStop sets isAway without this dialog check, so leaving the app is counted even
                // with a dialog open.
                isAway = true;
            }
        } else if (isAway) {
            isAway = false;
            onStudentLeftQuiz();
        }
    }

    /**
     * The timer is never paused for a violation, so time spent away is lost; the first return
     * shows "Warning 1 of 2", and the second submits.
     */
    private void onStudentLeftQuiz() {
        violationCount++;

        if (violationCount >= MAX_VIOLATIONS) {
            if (dialogShowing()) {
                activeDialog.dismiss();
            }
            Toast.makeText(this, "You left the quiz. It has been auto-submitted.", Toast.LENGTH_LONG).show();
            submitQuiz();
            return;
        }

        String msg = "Leaving the quiz screen is not allowed. "
                + "Warning " + violationCount + " of " + MAX_VIOLATIONS + ". "
                + "The quiz will be auto-submitted if you leave again. "
                + "The timer kept running while you were away.";

        // When a dialog is already up the warning goes to a toast, so the open dialog and the
        // activeDialog reference stay unchanged.
        if (dialogShowing()) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
            activeDialog = new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Stops the countdown, releases the screen lock and cancels every queued request, since the
     * filter accepts all of them, before stopping the queue.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopQuestionTimer();
        unlockScreen();
        // A load still under way would otherwise show questions and start a timer on the closed
        // screen.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }
}
