/*
 * Shows the review of one finished quiz attempt. The attempt id from the launching intent drives a
 * single GET request, and its JSON fills a summary header and a list of questions with their
 * options. onCreate sets up views, then reads the intent, then sets listeners, then sends the
 * request, because the response callbacks write into views and into the list the adapter already
 * holds. The questions list is shared by reference with QuestionReviewAdapter, so the response
 * handler refills that same list and then notifies the adapter. A server error, a parse failure or
 * a network failure shows a toast and closes the screen.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizReviewActivity extends AppCompatActivity {

    private ImageView closeButton;
    private TextView quizTitleText, correctCount, wrongCount, scorePercentage;
    private RecyclerView questionsRecyclerView;
    private RequestQueue requestQueue;
    /**
     * Read from the intent extra; 0 means the extra was absent and is treated as invalid.
     */
    private int attemptId;
    private String userUid;
    /**
     * The same list instance the adapter was built with. It is cleared and refilled in place
     * rather than replaced, so the adapter keeps seeing the current data.
     */
    private List<ReviewQuestion> questions;
    private QuestionReviewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_review);

        initializeViews();
        initializeData();
        setupClickListeners();
        loadQuizReview();
    }

    private void initializeViews() {
        closeButton = findViewById(R.id.close_button);
        quizTitleText = findViewById(R.id.quiz_title_text);
        correctCount = findViewById(R.id.correct_count);
        wrongCount = findViewById(R.id.wrong_count);
        scorePercentage = findViewById(R.id.score_percentage);
        questionsRecyclerView = findViewById(R.id.questions_recycler_view);

        // One Volley queue per screen instance, stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        questions = new ArrayList<>();

        adapter = new QuestionReviewAdapter(this, questions);
        questionsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        questionsRecyclerView.setAdapter(adapter);
    }

    private void initializeData() {
        Intent intent = getIntent();
        // getIntExtra falls back to 0 when the extra is missing, and the check below rejects that
        // value.
        attemptId = intent.getIntExtra("attempt_id", 0);
        userUid = intent.getStringExtra("uid");

        if (attemptId == 0) {
            Toast.makeText(this, "Invalid attempt ID", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupClickListeners() {
        closeButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        });
    }

    private void loadQuizReview() {
        // The attempt id is appended as a plain int, so the query needs no encoding.
        String url = "https://quizapp.example/app-api/getAssignedQuizReview.php?attempt_id=" + attemptId;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // An error key inside a successful HTTP response ends the screen and shows
                        // the server's own message.
                        if (response.has("error")) {
                            Toast.makeText(this, response.getString("error"), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        // Set summary
                        quizTitleText.setText(response.getString("quiz_title"));
                        // getInt and getString throw JSONException when a key is missing; the
                        // catch below turns that into a closed screen.
                        correctCount.setText(String.valueOf(response.getInt("correct_answers")));
                        wrongCount.setText(String.valueOf(response.getInt("wrong_answers")));
                        // Formats the score to one decimal with a literal percent sign in the
                        // device locale; for example 72.46 shows as 72.5%.
                        scorePercentage.setText(String.format(Locale.getDefault(), "%.1f%%",
                                response.getDouble("score")));

                        // Parse questions with answers
                        questions.clear();
                        JSONArray questionsArray = response.getJSONArray("questions");

                        for (int i = 0; i < questionsArray.length(); i++) {
                            JSONObject questionObj = questionsArray.getJSONObject(i);

                            ReviewQuestion question = new ReviewQuestion();
                            question.setQuestionId(questionObj.getInt("question_id"));
                            // The number is 1-based and comes from array position, not from the
                            // server, so the third entry shows as 3.
                            question.setQuestionNumber(i + 1);
                            question.setQuestionText(questionObj.getString("question_text"));
                            question.setPoints(questionObj.getInt("points"));
                            // points_awarded is read as a double and narrowed to float, which
                            // keeps partial credit such as 0.5.
                            question.setPointsAwarded((float) questionObj.getDouble("points_awarded"));
                            question.setCorrect(questionObj.getBoolean("is_correct"));
                            // optInt yields -1 when the key is absent or null, so an unanswered
                            // question still parses instead of aborting the whole review.
                            question.setSelectedOptionId(questionObj.optInt("selected_option_id", -1));
                            question.setCorrectOptionId(questionObj.optInt("correct_option_id", -1));

                            // Parse options
                            List<ReviewOption> options = new ArrayList<>();
                            JSONArray optionsArray = questionObj.getJSONArray("options");

                            // Options keep the server's order.
                            for (int j = 0; j < optionsArray.length(); j++) {
                                JSONObject optionObj = optionsArray.getJSONObject(j);
                                ReviewOption option = new ReviewOption();
                                option.setOptionId(optionObj.getInt("option_id"));
                                option.setOptionText(optionObj.getString("option_text"));
                                option.setCorrect(optionObj.getBoolean("is_correct"));
                                options.add(option);
                            }

                            question.setOptions(options);
                            questions.add(question);
                        }

                        // A full refresh, since the whole list content was replaced.
                        adapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        // A missing key or wrong type in any single question lands here, so the
                        // screen closes instead of showing the questions parsed so far.
                        e.printStackTrace();
                        Toast.makeText(this, "Error loading quiz review", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                },
                error -> {
                    // Network and HTTP failures arrive here.
                    error.printStackTrace();
                    Toast.makeText(this, "Failed to load quiz review", Toast.LENGTH_SHORT).show();
                    finish();
                }
        );

        // Adding the request starts dispatch; Volley delivers both callbacks on the main thread,
        // so they can touch views directly.
        requestQueue.add(request);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide transition after the default back handling finishes the screen.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it, so its dispatcher threads stop.
        requestQueue.stop();
    }
}
