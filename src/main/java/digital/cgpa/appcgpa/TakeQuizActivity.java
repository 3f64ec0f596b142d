/*
 * Shows the signed-in user's assigned quizzes in two lists, not attempted and attempted, fetched
 * as JSON through a Volley queue. onCreate builds the views, resolves the uid, wires the buttons
 * and starts the first load. loadAssignedQuizzes clears both lists and refills them from page 1,
 * while loadMoreAttemptedQuizzes appends later pages to the attempted list only. currentPage,
 * hasMoreAttempted and isLoadingMore are shared between the two loaders and the buttons, so a full
 * reload is held back while a page append is in flight. Tapping a row opens the attempt screen or
 * the review screen, and the rank control opens a dialog.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TakeQuizActivity extends AppCompatActivity {

    private ImageView backButton, refreshButton;
    private NestedScrollView mainScrollView;
    private LinearLayout loadingLayout, noQuizzesLayout;
    private LinearLayout notAttemptedSection, attemptedSection;
    private RecyclerView notAttemptedRecyclerView, attemptedRecyclerView;
    private TextView notAttemptedCount, attemptedCount;
    private Button loadMoreButton;

    private AssignedQuizAdapter notAttemptedAdapter;
    private AssignedQuizAdapter attemptedAdapter;
    /**
     * Both lists are shared with their adapters, so they are cleared or appended in place and the
     * adapter notified, never replaced by new list objects.
     */
    private List<AssignedQuiz> notAttemptedList;
    private List<AssignedQuiz> attemptedList;

    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;

    private String userUid;
    /**
     * Page of attempted quizzes last requested. Page 1 comes with the full load, each Load More
     * asks for the next one, and a failed request steps it back.
     */
    private int currentPage = 1;
    /**
     * Set from has_more_attempted in each response; Load More only fetches while it is true.
     */
    private boolean hasMoreAttempted = false;
    /**
     * True from the start of a page request until its response or error is handled; refresh and
     * onResume skip the full reload while it is set.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_quiz);

        // initializeViews must run first: it creates sharedPreferences, which initializeData
        // reads, and the adapters whose lists loadAssignedQuizzes fills.
        initializeViews();
        initializeData();
        setupClickListeners();
        loadAssignedQuizzes();
        setupBottomNavigation();
    }

    /**
     * Called from both onCreate and onResume, so the bar is set up again each time this screen
     * returns to the front.
     */
    private void setupBottomNavigation() {
        BottomNavigationActivity.setupBottomNavigation(this, "TakeQuizActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh bottom navigation
        setupBottomNavigation();

        // Refresh quizzes when coming back to activity, unless a Load More is still pending
        if (!isLoadingMore) {
            // Paging restarts because the full load replaces the attempted list with page 1.
            currentPage = 1;
            loadAssignedQuizzes();
        }
    }

    private void initializeViews() {
        backButton = findViewById(R.id.back_button);
        refreshButton = findViewById(R.id.refresh_button);
        mainScrollView = findViewById(R.id.main_scroll_view);
        loadingLayout = findViewById(R.id.loading_layout);
        noQuizzesLayout = findViewById(R.id.no_quizzes_layout);
        notAttemptedSection = findViewById(R.id.not_attempted_section);
        attemptedSection = findViewById(R.id.attempted_section);
        notAttemptedRecyclerView = findViewById(R.id.not_attempted_recycler_view);
        attemptedRecyclerView = findViewById(R.id.attempted_recycler_view);
        notAttemptedCount = findViewById(R.id.not_attempted_count);
        attemptedCount = findViewById(R.id.attempted_count);
        loadMoreButton = findViewById(R.id.load_more_button);

        // Add bottom margin to load more button programmatically
        if (loadMoreButton != null) {
            // Deferred with post until the button is attached, so getLayoutParams returns the
            // parent's margin params to adjust. The 100 is in pixels, so its size on screen
            // depends on screen density.
            loadMoreButton.post(() -> {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) loadMoreButton.getLayoutParams();
                params.bottomMargin = 100; // 100px bottom margin
                loadMoreButton.setLayoutParams(params);
            });
        }

        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);

        notAttemptedList = new ArrayList<>();
        attemptedList = new ArrayList<>();

        // Setup not attempted adapter
        notAttemptedAdapter = new AssignedQuizAdapter(this, notAttemptedList, this::onQuizClick);

        // Setup attempted adapter with rank click listener
        attemptedAdapter = new AssignedQuizAdapter(this, attemptedList, this::onAttemptedQuizClick);
        // userUid is read when the rank control is tapped, not here, so the dialog gets the value
        // set later by initializeData.
        attemptedAdapter.setOnRankClickListener(quiz -> {
            QuizRankDialog.show(this, userUid, quiz);
        });

        notAttemptedRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        notAttemptedRecyclerView.setAdapter(notAttemptedAdapter);
        // Nested scrolling is off so the outer NestedScrollView scrolls both lists as one page.
        notAttemptedRecyclerView.setNestedScrollingEnabled(false);
        notAttemptedRecyclerView.setHasFixedSize(false);

        attemptedRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        attemptedRecyclerView.setAdapter(attemptedAdapter);
        attemptedRecyclerView.setNestedScrollingEnabled(false);
        attemptedRecyclerView.setHasFixedSize(false);
    }

    private void initializeData() {
        // A uid passed by the caller takes priority and the stored session value is the fallback.
        // An empty result sends the user to the login screen.
        userUid = getIntent().getStringExtra("uid");
        if (userUid == null) {
            userUid = sharedPreferences.getString("user_uid", "");
        }

        if (userUid.isEmpty()) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> {
            // onBackPressed runs only after the 100 ms shrink ends, inside withEndAction.
            v.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100).withEndAction(() -> {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100);
                onBackPressed();
            });
        });

        refreshButton.setOnClickListener(v -> {
            // Ignored while the full load shows its spinner or a page append is pending, so the
            // lists are not rebuilt mid-request.
            if (loadingLayout.getVisibility() != View.VISIBLE && !isLoadingMore) {
                v.animate().rotationBy(360).setDuration(500).start();
                currentPage = 1;
                loadAssignedQuizzes();
            }
        });

        loadMoreButton.setOnClickListener(v -> {
            // Example: after the first load currentPage is 1; a tap makes it 2 and requests
            // page=2, and a failure steps it back to 1.
            if (!isLoadingMore && hasMoreAttempted) {
                currentPage++;
                loadMoreAttemptedQuizzes();
            }
        });
    }

    private void loadAssignedQuizzes() {
        // The spinner replaces both content views until the response or error handler decides
        // which one to show.
        loadingLayout.setVisibility(View.VISIBLE);
        mainScrollView.setVisibility(View.GONE);
        noQuizzesLayout.setVisibility(View.GONE);

        // Uri.encode escapes the uid for the query string. This full load always asks for page 1
        // with 5 items, whatever currentPage holds.
        String url = "https://quizapp.example/app-api/getQuizData.php?uid=" + Uri.encode(userUid) +
                "&type=assigned&page=1&limit=5";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // The lists are cleared in the response rather than before the request, so
                        // the old rows stay in the adapters until new data arrives.
                        notAttemptedList.clear();
                        attemptedList.clear();

                        // Parse not attempted quizzes
                        if (response.has("not_attempted")) {
                            JSONArray notAttemptedArray = response.getJSONArray("not_attempted");
                            for (int i = 0; i < notAttemptedArray.length(); i++) {
                                JSONObject quizObj = notAttemptedArray.getJSONObject(i);
                                // parseQuizFromJson throws when a required field is missing; the
                                // catch below then shows the error state instead of the lists.
                                AssignedQuiz quiz = parseQuizFromJson(quizObj);
                                notAttemptedList.add(quiz);
                            }
                        }

                        // Parse attempted quizzes
                        if (response.has("attempted")) {
                            JSONArray attemptedArray = response.getJSONArray("attempted");
                            for (int i = 0; i < attemptedArray.length(); i++) {
                                JSONObject quizObj = attemptedArray.getJSONObject(i);
                                AssignedQuiz quiz = parseQuizFromJson(quizObj);
                                attemptedList.add(quiz);
                            }
                        }

                        // Get pagination info
                        hasMoreAttempted = response.optBoolean("has_more_attempted", false);
                        // total_attempted is the server's full count, so the attempted badge can
                        // exceed the 5 rows shown, while the not-attempted badge is just the list
                        // size.
                        int totalAttempted = response.optInt("total_attempted", 0);

                        loadingLayout.setVisibility(View.GONE);

                        // Only when both arrays are empty or absent does the empty-state layout
                        // replace the scroll view.
                        if (notAttemptedList.isEmpty() && attemptedList.isEmpty()) {
                            noQuizzesLayout.setVisibility(View.VISIBLE);
                            mainScrollView.setVisibility(View.GONE);
                        } else {
                            noQuizzesLayout.setVisibility(View.GONE);
                            mainScrollView.setVisibility(View.VISIBLE);

                            // Update not attempted section
                            if (notAttemptedList.isEmpty()) {
                                notAttemptedSection.setVisibility(View.GONE);
                            } else {
                                notAttemptedSection.setVisibility(View.VISIBLE);
                                notAttemptedCount.setText(String.valueOf(notAttemptedList.size()));
                                notAttemptedAdapter.notifyDataSetChanged();

                                // Force layout refresh
                                notAttemptedRecyclerView.post(() -> {
                                    notAttemptedRecyclerView.requestLayout();
                                });
                            }

                            // Update attempted section
                            if (attemptedList.isEmpty()) {
                                attemptedSection.setVisibility(View.GONE);
                            } else {
                                attemptedSection.setVisibility(View.VISIBLE);
                                attemptedCount.setText(String.valueOf(totalAttempted));
                                attemptedAdapter.notifyDataSetChanged();

                                // Force layout refresh
                                attemptedRecyclerView.post(() -> {
                                    attemptedRecyclerView.requestLayout();
                                    attemptedSection.requestLayout();
                                });

                                // Show/hide load more button
                                if (hasMoreAttempted) {
                                    loadMoreButton.setVisibility(View.VISIBLE);
                                } else {
                                    loadMoreButton.setVisibility(View.GONE);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any JSON error or failed parse, in either array, ends here with the same
                        // error screen as a network failure.
                        e.printStackTrace();
                        showError();
                    }
                },
                error -> {
                    error.printStackTrace();
                    showError();
                }
        );

        requestQueue.add(request);
    }

    private void loadMoreAttemptedQuizzes() {
        // Set before the request goes out so refresh and onResume skip the full reload until a
        // handler clears the flag.
        isLoadingMore = true;
        // Disabled and relabelled so a second tap cannot queue another request while this page is
        // loading.
        loadMoreButton.setEnabled(false);
        loadMoreButton.setText("Loading...");

        String url = "https://quizapp.example/app-api/getQuizData.php?uid=" + Uri.encode(userUid) +
                "&type=assigned&page=" + currentPage + "&limit=5";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        if (response.has("attempted")) {
                            JSONArray attemptedArray = response.getJSONArray("attempted");
                            // New rows go after those already shown. Example: 5 rows shown and a
                            // page of 5 arrive, so positions 5 to 9 are inserted.
                            int startPosition = attemptedList.size();

                            // The page is parsed whole before any row is added, so a bad entry
                            // adds none of it.
                            List<AssignedQuiz> page = new ArrayList<>();
                            for (int i = 0; i < attemptedArray.length(); i++) {
                                JSONObject quizObj = attemptedArray.getJSONObject(i);
                                AssignedQuiz quiz = parseQuizFromJson(quizObj);
                                page.add(quiz);
                            }
                            attemptedList.addAll(page);

                            // The count equals the array length because every parsed entry of the
                            // page was added.
                            attemptedAdapter.notifyItemRangeInserted(startPosition, attemptedArray.length());

                            // Force layout refresh after adding items
                            attemptedRecyclerView.post(() -> {
                                attemptedRecyclerView.requestLayout();
                            });
                        }

                        // A missing flag hides the button, which ends paging. The button is reset
                        // either way, so the next full reload shows it ready.
                        hasMoreAttempted = response.optBoolean("has_more_attempted", false);
                        loadMoreButton.setEnabled(true);
                        loadMoreButton.setText("Load More");

                        if (hasMoreAttempted) {
                            loadMoreButton.setVisibility(View.VISIBLE);
                        } else {
                            loadMoreButton.setVisibility(View.GONE);
                        }

                        isLoadingMore = false;

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to load more quizzes", Toast.LENGTH_SHORT).show();
                        // Undoes the increment made by the click so the next tap asks for the same
                        // page again.
                        currentPage--;
                        loadMoreButton.setEnabled(true);
                        loadMoreButton.setText("Load More");
                        isLoadingMore = false;
                    }
                },
                error -> {
                    // A network or server error rolls back the page number and restores the button
                    // the same way as a parse failure.
                    error.printStackTrace();
                    Toast.makeText(this, "Failed to load more quizzes", Toast.LENGTH_SHORT).show();
                    currentPage--;
                    loadMoreButton.setEnabled(true);
                    loadMoreButton.setText("Load More");
                    isLoadingMore = false;
                }
        );

        requestQueue.add(request);
    }

    /**
     * quiz_id and title are required: getString throws when either is missing, which fails the
     * whole list or page in the callers. Other fields fall back to defaults, for example a
     * passing_score of 60.
     */
    private AssignedQuiz parseQuizFromJson(JSONObject quizObj) throws Exception {
        AssignedQuiz quiz = new AssignedQuiz();
        quiz.setQuizId(quizObj.getString("quiz_id"));
        quiz.setTitle(quizObj.getString("title"));
        quiz.setDescription(quizObj.optString("description", ""));
        quiz.setTimeLimit(quizObj.optInt("time_limit", 0));
        quiz.setTotalScore(quizObj.optInt("total_score", 0));
        quiz.setPassingScore(quizObj.optInt("passing_score", 60));
        quiz.setStartTime(quizObj.optString("start_time", ""));
        quiz.setQuizEndTime(quizObj.optString("quiz_end_time", ""));
        quiz.setCreatedAt(quizObj.optString("created_at", ""));
        // is_active arrives as an integer; only 1 counts as active, and a missing value also
        // counts as active.
        quiz.setActive(quizObj.optInt("is_active", 1) == 1);
        quiz.setAttempted(quizObj.optBoolean("is_attempted", false));
        quiz.setScore(quizObj.optDouble("score", 0.0));
        quiz.setQuestionCount(quizObj.optInt("question_count", 0));
        quiz.setTotalPoints(quizObj.optInt("total_points", 0));

        // Parse attempted quiz fields
        if (quizObj.has("passed")) {
            quiz.setPassed(quizObj.getBoolean("passed"));
        }
        if (quizObj.has("attempt_status")) {
            quiz.setAttemptStatus(quizObj.getString("attempt_status"));
        }
        if (quizObj.has("attempt_duration_seconds")) {
            quiz.setAttemptDurationSeconds(quizObj.getInt("attempt_duration_seconds"));
        }
        if(quizObj.has("attempt_id")) {
            quiz.setAttemptId(quizObj.getInt("attempt_id"));
        }

        return quiz;
    }

    private void onQuizClick(AssignedQuiz quiz) {
        // The attempt screen is keyed by quiz id and receives the uid so it does not depend on the
        // stored session.
        Intent intent = new Intent(this, QuizAttemptActivity.class);
        intent.putExtra("quiz_id", quiz.getQuizId());
        intent.putExtra("uid", userUid);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void onAttemptedQuizClick(AssignedQuiz quiz) {
        // Open quiz review activity
        Intent intent = new Intent(this, QuizReviewActivity.class);
        // The review screen is keyed by the attempt id rather than the quiz id, so it needs
        // attempt_id from the server's attempted rows.
        intent.putExtra("attempt_id", quiz.getAttemptId());
        intent.putExtra("uid", userUid);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void showError() {
        // A failed full load reuses the empty-state layout plus a toast. The lists are not cleared
        // here, so the adapters keep whatever they last held.
        loadingLayout.setVisibility(View.GONE);
        mainScrollView.setVisibility(View.GONE);
        noQuizzesLayout.setVisibility(View.VISIBLE);
        Toast.makeText(this, "Failed to load quizzes", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition is applied after super.onBackPressed, both for the system back
        // action and for the back button's animated tap.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
