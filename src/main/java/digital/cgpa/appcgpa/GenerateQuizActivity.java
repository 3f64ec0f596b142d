/*
 * Collects a question count and a question type for one chapter, asks the server to generate a
 * quiz, then opens QuizAttemptActivity on the new quiz. onCreate must run initializeViews before
 * initializeData, because initializeData reads the session preferences and the title view that
 * initializeViews sets up. generateQuiz puts the screen into a loading state and sends one POST. A
 * success response replaces this screen with the attempt screen, while any failure goes through
 * showError, which restores the options. The request queue belongs to this activity and is
 * cancelled and stopped in onDestroy.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenerateQuizActivity extends AppCompatActivity {

    private ImageView backButton;
    private TextView chapterNameText, questionCountText;
    private SeekBar questionCountSeeker;
    private RadioGroup questionTypeGroup;
    private Button generateButton;
    private ProgressBar loadingProgress;
    private LinearLayout loadingLayout;
    private View optionsLayout;

    /**
     * All four come from the launching intent; only the uid has a fallback, from stored
     * preferences.
     */
    private String userUid, chapterId, chapterName, subjectUniqueId;
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_quiz);

        initializeViews();
        initializeData();
        setupClickListeners();
        setupSeekBar();
        setupBottomNavigation();
    }

    private void setupBottomNavigation() {
        // Also called from onResume, so the shared navigation is set up again each time this
        // screen returns to the foreground.
        BottomNavigationActivity.setupBottomNavigation(this, "GenerateQuizActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupBottomNavigation();
    }

    private void initializeViews() {
        backButton = findViewById(R.id.back_button);
        chapterNameText = findViewById(R.id.chapter_name_text);
        questionCountText = findViewById(R.id.question_count_text);
        questionCountSeeker = findViewById(R.id.question_count_seeker);
        questionTypeGroup = findViewById(R.id.question_type_group);
        generateButton = findViewById(R.id.generate_button);
        loadingProgress = findViewById(R.id.loading_progress);
        loadingLayout = findViewById(R.id.loading_layout);
        optionsLayout = findViewById(R.id.options_layout);

        requestQueue = Volley.newRequestQueue(this);
        // Must exist before initializeData, which falls back to this store when the intent has no
        // uid.
        sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
    }

    private void initializeData() {
        Intent intent = getIntent();
        userUid = intent.getStringExtra("uid");
        chapterId = intent.getStringExtra("chapter_id");
        chapterName = intent.getStringExtra("chapter_name");
        subjectUniqueId = intent.getStringExtra("subject_unique_id");

        if (userUid == null) {
            // A missing stored value becomes an empty string, which the check below then rejects.
            userUid = sharedPreferences.getString("user_uid", "");
        }

        // The chapter name is not required; only the uid, chapter id and subject id stop the
        // screen.
        if (userUid.isEmpty() || chapterId == null || subjectUniqueId == null) {
            Toast.makeText(this, "Missing required data", Toast.LENGTH_SHORT).show();
            // finish only schedules the close, so onCreate still runs its remaining setup steps
            // after this return.
            finish();
            return;
        }

        chapterNameText.setText(chapterName);
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> {
            // The real action runs in withEndAction, so it starts only after the 100 ms shrink has
            // finished.
            v.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100).withEndAction(() -> {
                v.animate().scaleX(1f).scaleY(1f).setDuration(100);
                onBackPressed();
            });
        });

        generateButton.setOnClickListener(v -> {
            v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(() -> {
                v.animate().scaleX(1f).scaleY(1f).setDuration(100);
                generateQuiz();
            });
        });
    }

    private void setupSeekBar() {
        // The range is 5 to 20 with 10 preselected; the label is set by hand because setProgress
        // runs here before the listener is attached.
        questionCountSeeker.setMin(5);
        questionCountSeeker.setMax(20);
        questionCountSeeker.setProgress(10);
        questionCountText.setText("10 questions");

        questionCountSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                questionCountText.setText(progress + " questions");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void generateQuiz() {
        int questionCount = questionCountSeeker.getProgress();

        int selectedTypeId = questionTypeGroup.getCheckedRadioButtonId();
        RadioButton selectedType = findViewById(selectedTypeId);
        // With nothing checked the id is -1, so findViewById finds no view and the type falls back
        // to Mixed.
        String questionTypeText = selectedType != null ? selectedType.getText().toString() : "Mixed";

        JSONArray questionTypes = new JSONArray();
        // Matching is on the visible button label; for example, True/False sends ["true_false"],
        // and Mixed or any other label sends both types.
        if (questionTypeText.equals("Multiple Choice")) {
            questionTypes.put("multiple_choice");
        } else if (questionTypeText.equals("True/False")) {
            questionTypes.put("true_false");
        } else {

            questionTypes.put("multiple_choice");
            questionTypes.put("true_false");
        }

        loadingProgress.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.GONE);
        // Disabling the button stops a second request from being sent while one is pending;
        // showError is the only path here that enables it again.
        generateButton.setEnabled(false);

        String url = "https://campus.example/app-api/createQuizAI.php";

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("student_id", userUid);
            requestBody.put("chapter_id", chapterId);
            requestBody.put("subject_unique_id", subjectUniqueId);
            requestBody.put("number_of_questions", questionCount);
            requestBody.put("question_types", questionTypes);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    requestBody,
                    response -> {
                        try {
                            boolean success = response.getBoolean("success");

                            if (success) {
                                String quizId = response.getString("quiz_id");
                                // These reads throw when either key is absent, which sends the
                                // response to the catch below instead of opening the quiz.
                                response.getString("title");
                                response.getInt("total_questions");

                                Toast.makeText(this, "Quiz generated successfully!", Toast.LENGTH_SHORT).show();

                                Intent quizIntent = new Intent(this, QuizAttemptActivity.class);
                                quizIntent.putExtra("quiz_id", quizId);
                                quizIntent.putExtra("uid", userUid);
                                startActivity(quizIntent);
                                // Finishing removes this form from the back stack, so going back
                                // from the quiz does not return here.
                                finish();

                            } else {
                                // Falls back to a generic message when the server gives no error
                                // text.
                                String error = response.optString("error", "Failed to generate quiz");
                                showError(error);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showError("Error processing response");
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        showError("Network error. Please try again.");
                    }
            );

            // Allows up to 60 seconds for generation and makes zero retries, so a slow POST is not
            // sent a second time; the backoff multiplier has no effect without retries.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));

            requestQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
            showError("Error creating request");
        }
    }

    /**
     * Undoes every loading-state change made in generateQuiz before showing the message.
     */
    private void showError(String message) {
        loadingProgress.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.VISIBLE);
        generateButton.setEnabled(true);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies slide animations to the transition started by the back navigation above.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending calls are dropped and the screen's own queue ends with it.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }
}
