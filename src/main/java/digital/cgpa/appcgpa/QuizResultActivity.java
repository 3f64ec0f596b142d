/*
 * Shows the outcome of a finished quiz attempt from the values in its launching Intent, then
 * fetches the wrong answers for that attempt from a server. onCreate's order matters:
 * initializeViews binds the views and creates the Volley queue, initializeData copies the extras
 * into fields, displayResult and setupClickListeners read those fields, and loadWrongAnswers needs
 * both the queue and attemptId. The home button, retry button and back key each reopen
 * QuizSubjectListActivity with the uid and close this screen. onDestroy stops the queue.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizResultActivity extends AppCompatActivity {

    private ImageView resultIcon;
    private TextView resultTitle, resultMessage, scoreText, scorePercentText;
    private TextView correctAnswersText, wrongAnswersText, coinsEarnedText;
    private LinearLayout coinsLayout, wrongAnswersSection, wrongAnswersContainer;
    private Button homeButton, retryButton;
    private TextView wrongAnswersTitle;

    /**
     * Created in initializeViews and stopped in onDestroy; this screen's only request goes through
     * it.
     */
    private RequestQueue requestQueue;

    private String userUid;
    private String quizId;
    /**
     * Defaults to 0 when the extra is missing; the review request is still sent with attempt_id=0.
     */
    private int attemptId;
    private double score;
    private int totalQuestions;
    private int correctAnswers;
    private boolean passed;
    private int coinsEarned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_result);

        initializeViews();
        // Must follow initializeViews and precede displayResult and loadWrongAnswers, which read
        // the fields it sets.
        initializeData();
        displayResult();
        setupClickListeners();
        loadWrongAnswers();
    }

    private void initializeViews() {
        resultIcon = findViewById(R.id.result_icon);
        resultTitle = findViewById(R.id.result_title);
        resultMessage = findViewById(R.id.result_message);
        scoreText = findViewById(R.id.score_text);
        scorePercentText = findViewById(R.id.score_percent_text);
        correctAnswersText = findViewById(R.id.correct_answers_text);
        wrongAnswersText = findViewById(R.id.wrong_answers_text);
        coinsEarnedText = findViewById(R.id.coins_earned_text);
        coinsLayout = findViewById(R.id.coins_layout);
        wrongAnswersSection = findViewById(R.id.wrong_answers_section);
        wrongAnswersTitle = findViewById(R.id.wrong_answers_title);
        wrongAnswersContainer = findViewById(R.id.wrong_answers_container);
        homeButton = findViewById(R.id.home_button);
        retryButton = findViewById(R.id.retry_button);

        requestQueue = Volley.newRequestQueue(this);
    }

    private void initializeData() {
        Intent intent = getIntent();
        userUid = intent.getStringExtra("uid");
        quizId = intent.getStringExtra("quiz_id");
        attemptId = intent.getIntExtra("attempt_id", 0);
        score = intent.getDoubleExtra("score", 0.0);
        totalQuestions = intent.getIntExtra("total_questions", 0);
        correctAnswers = intent.getIntExtra("correct_answers", 0);
        passed = intent.getBooleanExtra("passed", false);
        coinsEarned = intent.getIntExtra("coins_earned", 0);
    }

    private void displayResult() {
        // Derived from the two counts; for example, 10 questions with 7 correct shows 3 wrong. The
        // percentage is taken from the "score" extra as-is, not computed from these counts.
        int wrongAnswers = totalQuestions - correctAnswers;

        // Set score text
        scoreText.setText(correctAnswers + "/" + totalQuestions);
        // Example: 72.5 becomes "72.5%"; a locale with a decimal comma prints "72,5%".
        scorePercentText.setText(String.format(Locale.getDefault(), "%.1f%%", score));

        // Set answer counts
        correctAnswersText.setText(String.valueOf(correctAnswers));
        wrongAnswersText.setText(String.valueOf(wrongAnswers));

        // Coins appear only when the quiz was passed and coinsEarned is above 0; the failed branch
        // always hides them.
        if (passed) {
            // PASSED UI
            resultIcon.setImageResource(R.drawable.ic_check_circle);
            resultIcon.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_dark));
            resultTitle.setText("Congratulations!");
            resultTitle.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
            resultMessage.setText("You passed the quiz successfully!");

            // Show coins if passed and earned
            if (coinsEarned > 0) {
                coinsLayout.setVisibility(View.VISIBLE);
                coinsEarnedText.setText("+" + coinsEarned + " Coins");
            } else {
                coinsLayout.setVisibility(View.GONE);
            }

            retryButton.setVisibility(View.GONE);

        } else {
            // FAILED UI
            resultIcon.setImageResource(R.drawable.ic_cancel);
            resultIcon.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_dark));
            resultTitle.setText("Quiz Failed");
            resultTitle.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
            resultMessage.setText("Don't give up! Review the chapter and try again.");

            // Hide coins if failed
            coinsLayout.setVisibility(View.GONE);

            // Show retry button if failed
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadWrongAnswers() {
        // attemptId is an int, so it goes into the query without encoding.
        String url = "https://quiz-server.example/app-api/getQuizReview.php?attempt_id=" + attemptId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A response carrying an "error" key skips all handling, and the section
                        // keeps the visibility set by the layout.
                        if (!response.has("error")) {
                            // Throws when "wrong_answers" is missing; the catch below only logs,
                            // leaving the section unchanged.
                            JSONArray wrongAnswersArray = response.getJSONArray("wrong_answers");
                            int wrongCount = wrongAnswersArray.length();

                            if (wrongCount > 0) {
                                wrongAnswersSection.setVisibility(View.VISIBLE);
                                wrongAnswersTitle.setText("Review Wrong Answers (" + wrongCount + ")");

                                // Clearing first keeps rows from piling up if this section is
                                // filled more than once.
                                wrongAnswersContainer.removeAllViews();
                                for (int i = 0; i < wrongAnswersArray.length(); i++) {
                                    JSONObject wrongAnswer = wrongAnswersArray.getJSONObject(i);
                                    // Each entry is parsed on its own. An entry missing a required
                                    // field is dropped by addWrongAnswerView's catch, while the
                                    // title count above still includes it.
                                    addWrongAnswerView(wrongAnswer);
                                }
                            } else {
                                wrongAnswersSection.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> error.printStackTrace()
        );

        requestQueue.add(request);
    }

    private void addWrongAnswerView(JSONObject wrongAnswer) {
        try {
            View wrongAnswerView = LayoutInflater.from(this)
                    .inflate(R.layout.item_wrong_answer, wrongAnswersContainer, false);

            TextView questionNumberText = wrongAnswerView.findViewById(R.id.question_number_text);
            TextView questionTextView = wrongAnswerView.findViewById(R.id.question_text);
            TextView yourAnswerText = wrongAnswerView.findViewById(R.id.your_answer_text);
            TextView correctAnswerText = wrongAnswerView.findViewById(R.id.correct_answer_text);

            int questionNumber = wrongAnswer.getInt("question_number");
            String questionText = wrongAnswer.getString("question_text");
            // A missing selected_answer key shows "Not answered"; question_number, question_text
            // and correct_answer are required, and getInt or getString throws without them.
            String selectedAnswer = wrongAnswer.optString("selected_answer", "Not answered");
            String correctAnswer = wrongAnswer.getString("correct_answer");

            questionNumberText.setText("Q" + questionNumber);
            questionTextView.setText(questionText);
            yourAnswerText.setText(selectedAnswer);
            correctAnswerText.setText(correctAnswer);

            // The view is added only after every field is read, so a failing entry leaves no
            // half-filled row in the container.
            wrongAnswersContainer.addView(wrongAnswerView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupClickListeners() {
        homeButton.setOnClickListener(v -> {
            // Go back to QuizSubjectListActivity
            Intent intent = new Intent(QuizResultActivity.this, QuizSubjectListActivity.class);
            intent.putExtra("uid", userUid);
            // With CLEAR_TOP, an existing subject list in the task has the activities above it
            // removed. finish() also ends this screen in case it isn't among them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });

        retryButton.setOnClickListener(v -> {
            // Same as home - go back to subject list
            Intent intent = new Intent(QuizResultActivity.this, QuizSubjectListActivity.class);
            intent.putExtra("uid", userUid);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // Return to the subject list instead of the previous screen
        Intent intent = new Intent(QuizResultActivity.this, QuizSubjectListActivity.class);
        intent.putExtra("uid", userUid);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it, so its dispatcher threads stop.
        requestQueue.stop();
    }
}
