/*
 * Lists quiz terms, subjects and chapters for a user together with daily attempt stats, and opens
 * quiz generation when a chapter is tapped. The user id comes from the intent or, failing that,
 * from the saved session preferences; with neither, the login screen opens. loadQuizStats runs on
 * create and again on resume. Each run hides the content behind a loading view, issues one GET
 * request and rebuilds the term list that TermAdapter shares. The chapter tap handler reads the
 * remaining-attempt count back from the text view the last response filled, so that view is also
 * the source of the count.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizSubjectListActivity extends AppCompatActivity {

    // Header
    private ImageView backButton;
    private TextView totalCoinsText, totalAttemptsText;

    // Stats
    private TextView remainingAttemptsText, remainingLimitText, passedCountText, failedCountText;
    private ProgressBar remainingProgress;

    // Content
    private RecyclerView termsRecyclerView;
    private LinearLayout loadingLayout, statsCard, emptyStateLayout;

    // Data
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;
    private String userUid;
    /**
     * Shared by reference with TermAdapter and refilled in place on each load.
     */
    private List<TermData> termList;
    private TermAdapter termAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_subject_list);
        // initializeViews must run first, because it assigns sharedPreferences, which
        // initializeData reads.
        initializeViews();
        initializeData();
        setupClickListeners();
        loadQuizStats();
        setupBottomNavigation();
    }

    private void setupBottomNavigation() {
        // Passes this screen's name to the shared bottom navigation helper.
        BottomNavigationActivity.setupBottomNavigation(this, "QuizSubjectListActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground. It replaces all stats and the term list with a
        // fresh response, which also resets the expansion state.
        setupBottomNavigation();
        // Refresh stats when coming back
        loadQuizStats();
    }

    private void initializeViews() {
        // Header
        backButton = findViewById(R.id.back_button);
        totalCoinsText = findViewById(R.id.total_coins_text);
        totalAttemptsText = findViewById(R.id.total_attempts_text);

        // Stats
        remainingAttemptsText = findViewById(R.id.remaining_attempts_text);
        remainingLimitText = findViewById(R.id.remaining_limit_text);
        remainingProgress = findViewById(R.id.remaining_progress);
        passedCountText = findViewById(R.id.passed_count_text);
        failedCountText = findViewById(R.id.failed_count_text);

        // Content
        termsRecyclerView = findViewById(R.id.terms_recycler_view);
        loadingLayout = findViewById(R.id.loading_layout);
        statsCard = findViewById(R.id.stats_card);
        emptyStateLayout = findViewById(R.id.empty_state_layout);

        // Initialize
        requestQueue = Volley.newRequestQueue(this);
        // The "UserSession" preferences supply the fallback user id.
        sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        termList = new ArrayList<>();
        // Chapter taps from the nested adapters arrive at onChapterClick.
        termAdapter = new TermAdapter(this, termList, this::onChapterClick);

        termsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        termsRecyclerView.setAdapter(termAdapter);
    }

    private void initializeData() {
        userUid = getIntent().getStringExtra("uid");
        if (userUid == null) {
            // The intent extra wins. The preference default of "" means userUid is not null after
            // this block.
            userUid = sharedPreferences.getString("user_uid", "");
        }

        // An empty id means no stored session, so the user is sent to login.
        if (userUid.isEmpty()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> {
            // A short shrink acts as press feedback. Back runs only after the shrink ends, and the
            // restore animation starts as the screen closes.
            v.animate()
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        v.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(100);
                        onBackPressed();
                    });
        });
    }

    private void loadQuizStats() {
        // Only the loading view stays visible until a callback decides between content, empty
        // state or error.
        loadingLayout.setVisibility(View.VISIBLE);
        statsCard.setVisibility(View.GONE);
        termsRecyclerView.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.GONE);

        // Uri.encode keeps reserved characters in the uid from breaking the query string.
        String url = "https://quizapp.example/app-api/getQuizData.php?uid=" + Uri.encode(userUid) + "&type=stats";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // A server error is only logged and parsing continues with defaults. A
                        // JSON null or the literal text "null" is not logged.
                        if (response.has("error") && !response.isNull("error")) {
                            String errorMsg = response.optString("error", "");
                            if (!errorMsg.isEmpty() && !errorMsg.equals("null")) {
                                Log.e("QuizSubjectList", "API Error: " + errorMsg);
                            }
                        }

                        // Parse overall stats with null safety
                        int totalCoins = response.optInt("total_coins", 0);
                        int totalAttempts = response.optInt("total_attempts", 0);
                        int remainingAttempts = response.optInt("remaining_attempts", 0);
                        int passedCount = response.optInt("passed_count", 0);
                        int failedCount = response.optInt("failed_count", 0);

                        // Set values
                        totalCoinsText.setText(String.valueOf(totalCoins));
                        totalAttemptsText.setText(String.valueOf(totalAttempts));
                        remainingAttemptsText.setText(String.valueOf(remainingAttempts));

                        // The daily limit defaults to the remaining count and is raised to it if
                        // smaller, so the bar is never overfilled. For example, limit 3 with 5
                        // remaining shows "5 / 5".
                        int dailyLimit = response.optInt("quiz_limit_per_day", remainingAttempts);
                        if (remainingAttempts > dailyLimit) {
                            dailyLimit = remainingAttempts;
                        }
                        remainingLimitText.setText(" / " + dailyLimit);

                        // Keeps the max positive. With limit 0 and 0 remaining, the max becomes 1
                        // and the bar shows empty.
                        remainingProgress.setMax(dailyLimit > 0 ? dailyLimit : 1);
                        remainingProgress.setProgress(remainingAttempts);

                        passedCountText.setText(String.valueOf(passedCount));
                        failedCountText.setText(String.valueOf(failedCount));

                        // Parse terms with null handling
                        termList.clear();

                        // A missing or null terms entry leaves the list empty, which leads to the
                        // empty state below.
                        if (response.has("terms") && !response.isNull("terms")) {
                            JSONArray termsArray = response.getJSONArray("terms");

                            for (int i = 0; i < termsArray.length(); i++) {
                                JSONObject termObj = termsArray.getJSONObject(i);
                                TermData term = new TermData();
                                term.setTermName(termObj.getString("term_name"));
                                // Only the first term starts expanded.
                                term.setExpanded(i == 0);

                                List<SubjectData> subjects = new ArrayList<>();
                                // Unlike terms, a subject or chapter array is required;
                                // getJSONArray throws when it is absent, which sends the whole
                                // load to showError.
                                JSONArray subjectsArray = termObj.getJSONArray("subjects");

                                for (int j = 0; j < subjectsArray.length(); j++) {
                                    JSONObject subjectObj = subjectsArray.getJSONObject(j);
                                    SubjectData subject = new SubjectData();
                                    subject.setSubjectName(subjectObj.getString("subject_name"));
                                    subject.setSubjectUniqueId(subjectObj.getString("subject_unique_id"));
                                    // Subjects are new objects on each load, so they always start
                                    // collapsed.
                                    subject.setExpanded(false);

                                    List<ChapterData> chapters = new ArrayList<>();
                                    JSONArray chaptersArray = subjectObj.getJSONArray("chapters");

                                    for (int k = 0; k < chaptersArray.length(); k++) {
                                        JSONObject chapterObj = chaptersArray.getJSONObject(k);
                                        ChapterData chapter = new ChapterData();
                                        chapter.setChapterId(chapterObj.getString("chapter_id"));
                                        chapter.setChapterName(chapterObj.getString("chapter_name"));
                                        chapter.setQuizzesGenerated(chapterObj.optInt("quizzes_generated", 0));
                                        chapter.setQuizzesGeneratedTotal(chapterObj.optInt("quizzes_generated_total", 0));
                                        chapter.setPassedCount(chapterObj.optInt("passed_count", 0));
                                        // Chapter limits fall back to 1 allowed quiz and a limit
                                        // of 5 when the keys are absent.
                                        chapter.setAllowedQuizPerChapter(chapterObj.optInt("allowed_quiz_per_chapter", 1));
                                        chapter.setQuizLimit(chapterObj.optInt("quiz_limit", 5));

                                        chapters.add(chapter);
                                    }

                                    subject.setChapters(chapters);
                                    subjects.add(subject);
                                }

                                term.setSubjects(subjects);
                                termList.add(term);
                            }
                        }

                        loadingLayout.setVisibility(View.GONE);
                        statsCard.setVisibility(View.VISIBLE);

                        // An empty term list shows the empty-state layout instead of the list,
                        // while the stats card stays visible.
                        if (termList.isEmpty()) {
                            termsRecyclerView.setVisibility(View.GONE);
                            emptyStateLayout.setVisibility(View.VISIBLE);
                        } else {
                            termsRecyclerView.setVisibility(View.VISIBLE);
                            emptyStateLayout.setVisibility(View.GONE);
                            termAdapter.notifyDataSetChanged();
                        }

                    } catch (Exception e) {
                        // Any required key that is missing or mistyped ends here. Terms parsed
                        // before the failure stay in termList, but the list view stays hidden.
                        e.printStackTrace();
                        Log.e("QuizSubjectList", "Parse error: " + e.getMessage());
                        showError();
                    }
                },
                error -> {
                    error.printStackTrace();
                    Log.e("QuizSubjectList", "Network error: " + error.toString());
                    showError();
                }
        );

        requestQueue.add(request);
    }

    private void onChapterClick(ChapterData chapter, String subjectUniqueId) {
        // Reads the count that the last stats response put into the view. Zero or less blocks
        // navigation.
        int remainingAttempts = Integer.parseInt(remainingAttemptsText.getText().toString());

        if (remainingAttempts <= 0) {
            Toast.makeText(this, "No remaining attempts for today", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(QuizSubjectListActivity.this, GenerateQuizActivity.class);
        // Forwards the chapter, the subject id and the user id to the quiz generation screen.
        intent.putExtra("chapter_id", chapter.getChapterId());
        intent.putExtra("chapter_name", chapter.getChapterName());
        intent.putExtra("subject_unique_id", subjectUniqueId);
        intent.putExtra("uid", userUid);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * The stats card stays visible with whatever values it last held, next to the empty state.
     */
    private void showError() {
        loadingLayout.setVisibility(View.GONE);
        statsCard.setVisibility(View.VISIBLE);
        emptyStateLayout.setVisibility(View.VISIBLE);
        termsRecyclerView.setVisibility(View.GONE);
        Toast.makeText(this, "Failed to load quiz data", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide transition after the default back handling.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it, so its dispatcher threads stop.
        requestQueue.stop();
    }
}
