/*
 * Shows one subject's chapters, fetched from a remote endpoint, and lets the user filter them by
 * term, add chapters, rename them and toggle their completion. Every server call is a JSON POST to
 * the same URL, told apart by an "action" field, and carries the uid and subject id read from the
 * launching intent. Loaded chapters go into allChapters, and filterChapters copies the matching
 * subset into filteredChapters, which the adapter holds by reference, so that list must be changed
 * in place rather than replaced. Adding a chapter reloads the whole list, while toggling and
 * renaming patch Chapter objects locally after a successful reply. onCreate's order matters: views
 * must exist before the intent data sets the title, and the queue must exist before loadChapters
 * runs.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterActivity extends AppCompatActivity {

    private static final String TAG = "ChapterActivity";
    /**
     * One endpoint serves all four actions used here: get_chapters, toggle_completion,
     * edit_chapter and add_chapter.
     */
    private static final String API_URL = "https://app.example/app-api/getChapterDetailsAPI.php";

    private RecyclerView chaptersRecyclerView;
    private ProgressBar progressBar;
    private LinearLayout emptyState;
    private TextView subjectTitle;
    private FloatingActionButton fabAddChapter;
    private Button btnAllTerms, btnFirstTerm, btnSecondTerm, btnThirdTerm;

    /**
     * allChapters holds the last full server result; filteredChapters is the visible subset and is
     * the very list the adapter reads, so both are cleared and refilled rather than reassigned.
     */
    private ChapterAdapter chapterAdapter;
    private RequestQueue requestQueue;
    private List<Chapter> allChapters;
    private List<Chapter> filteredChapters;

    /**
     * Read once from intent extras; getStringExtra gives null for a missing extra, and that null
     * is then sent in every request body.
     */
    private String subjectUniqueId, subjectName, userUid;
    /**
     * Either "ALL" or one of the three term labels used by the buttons. It must equal the server's
     * chapter_term strings exactly, since filtering compares with equals, and it also becomes the
     * term of any newly added chapter.
     */
    private String currentFilter = "ALL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);

        // initializeViews must come first: getIntentData writes to subjectTitle, and
        // setupRecyclerView hands the filteredChapters list created there to the adapter.
        initializeViews();
        getIntentData();
        setupRecyclerView();
        setupTermFilters();
        setupClickListeners();

        // The queue is created just before the first request and stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        loadChapters();
    }

    private void initializeViews() {
        chaptersRecyclerView = findViewById(R.id.chapters_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyState = findViewById(R.id.empty_state);
        subjectTitle = findViewById(R.id.subject_title);
        fabAddChapter = findViewById(R.id.fab_add_chapter);

        btnAllTerms = findViewById(R.id.btn_all_terms);
        btnFirstTerm = findViewById(R.id.btn_first_term);
        btnSecondTerm = findViewById(R.id.btn_second_term);
        btnThirdTerm = findViewById(R.id.btn_third_term);

        // Both lists are created once and never replaced, because the adapter keeps a reference to
        // filteredChapters from setupRecyclerView onward.
        allChapters = new ArrayList<>();
        filteredChapters = new ArrayList<>();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        subjectUniqueId = intent.getStringExtra("subject_unique_id");
        subjectName = intent.getStringExtra("subject_name");
        userUid = intent.getStringExtra("uid");

        // The title from the intent is a placeholder; a successful load overwrites it when the
        // server sends subject_name.
        if (subjectName != null) {
            subjectTitle.setText(subjectName);
        }

        Log.d(TAG, "Subject: " + subjectName + ", UID: " + userUid + ", SubjectID: " + subjectUniqueId);
    }

    private void setupRecyclerView() {
        // The position argument of both callbacks is ignored, because it is fixed at bind time;
        // the toggle handler finds the current row itself.
        chapterAdapter = new ChapterAdapter(filteredChapters, new ChapterAdapter.OnChapterClickListener() {
            @Override
            public void onToggleCompletion(Chapter chapter, int position) {
                toggleChapterCompletion(chapter);
            }

            @Override
            public void onEditChapter(Chapter chapter, int position) {
                showEditChapterDialog(chapter);
            }
        });

        chaptersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chaptersRecyclerView.setAdapter(chapterAdapter);
    }

    private void setupTermFilters() {
        // Only the All button is highlighted here; filterChapters is not called, so the add button
        // keeps its layout visibility until the first successful load applies the filter.
        setActiveTermButton(btnAllTerms);
    }

    private void setupClickListeners() {
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        });

        fabAddChapter.setOnClickListener(v -> showAddChapterDialog());

        // These labels must match both the switch cases in filterChapters and the chapter_term
        // values the server returns.
        btnAllTerms.setOnClickListener(v -> filterChapters("ALL"));
        btnFirstTerm.setOnClickListener(v -> filterChapters("1st Term"));
        btnSecondTerm.setOnClickListener(v -> filterChapters("2nd Term"));
        btnThirdTerm.setOnClickListener(v -> filterChapters("3rd Term"));
    }

    private void loadChapters() {
        // Hides the list and empty view while the spinner runs; the response and error callbacks
        // both switch the spinner off before anything else.
        showLoading(true);

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("uid", userUid);
            requestBody.put("subject_unique_id", subjectUniqueId);
            requestBody.put("action", "get_chapters");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating request body", e);
            showError("Error preparing request");
            return;
        }

        // Volley delivers both callbacks on the main thread, so they may touch views directly.
        // This request keeps Volley's default retry policy, unlike the add and edit requests.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                requestBody,
                response -> {
                    showLoading(false);
                    handleChaptersResponse(response);
                },
                error -> {
                    showLoading(false);
                    Log.e(TAG, "Error loading chapters", error);
                    showError("Failed to load chapters. Please try again.");
                }
        );

        requestQueue.add(request);
    }

    /**
     * A missing "success" key, or any chapter missing chapter_id, chapter_name, chapter_term or
     * completion_status, throws JSONException and ends in the error toast. A throw in the middle
     * of the loop leaves allChapters partly refilled, and the shown list is not updated because
     * filterChapters is never reached.
     */
    private void handleChaptersResponse(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                // Clearing first means a reload replaces the chapters instead of appending
                // duplicates.
                allChapters.clear();

                // Update subject name if provided
                if (response.has("subject_name")) {
                    subjectTitle.setText(response.getString("subject_name"));
                }

                JSONArray chaptersArray = response.getJSONArray("chapters");
                for (int i = 0; i < chaptersArray.length(); i++) {
                    JSONObject chapterObj = chaptersArray.getJSONObject(i);
                    Chapter chapter = new Chapter();
                    chapter.setChapterId(chapterObj.getString("chapter_id"));
                    chapter.setChapterName(chapterObj.getString("chapter_name"));
                    chapter.setChapterTerm(chapterObj.getString("chapter_term"));
                    chapter.setCompletionStatus(chapterObj.getBoolean("completion_status"));
                    // isNull is true both for a missing key and for JSON null, so a pending
                    // chapter keeps its date unset.
                    if (!chapterObj.isNull("completion_date")) {
                        chapter.setCompletionDate(chapterObj.getString("completion_date"));
                    }
                    allChapters.add(chapter);
                }

                // Apply current filter
                filterChapters(currentFilter);

            } else {
                showError(response.getString("message"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing chapters response", e);
            showError("Error loading chapter data");
        }
    }

    /**
     * Nothing is flipped locally before the reply. The server decides the new status, and no
     * spinner is shown for this call.
     */
    private void toggleChapterCompletion(Chapter chapter) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("uid", userUid);
            requestBody.put("subject_unique_id", subjectUniqueId);
            requestBody.put("chapter_id", chapter.getChapterId());
            requestBody.put("action", "toggle_completion");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating toggle request", e);
            showError("Error preparing request");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                requestBody,
                response -> handleToggleResponse(response, chapter),
                error -> {
                    Log.e(TAG, "Error toggling completion", error);
                    showError("Failed to update completion status");
                }
        );

        requestQueue.add(request);
    }

    /**
     * new_status comes from the server, but the completion date is the device's current date
     * formatted as year-month-day, not a date sent in the response.
     */
    private void handleToggleResponse(JSONObject response, Chapter chapter) {
        try {
            if (response.getBoolean("success")) {
                boolean newStatus = response.getBoolean("new_status");
                chapter.setCompletionStatus(newStatus);

                // Update completion date
                if (newStatus) {
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
                    chapter.setCompletionDate(sdf.format(new java.util.Date()));
                } else {
                    chapter.setCompletionDate(null);
                }

                // Update the main list
                for (Chapter ch : allChapters) {
                    if (ch.getChapterId().equals(chapter.getChapterId())) {
                        ch.setCompletionStatus(newStatus);
                        ch.setCompletionDate(chapter.getCompletionDate());
                        break;
                    }
                }

                // The row is looked up now, since a filter change may have moved it since it was
                // bound. Only that row is redrawn, and none when the filter hides the chapter.
                int row = filteredChapters.indexOf(chapter);
                if (row >= 0) chapterAdapter.notifyItemChanged(row);
                Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                showError(response.getString("message"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing toggle response", e);
            showError("Error updating completion status");
        }
    }

    /**
     * "ALL" copies every chapter. Any other value keeps only the chapters whose term equals it
     * exactly. A value not in the switch gives an empty list and leaves the previous button
     * highlighted.
     */
    private void filterChapters(String filter) {
        currentFilter = filter;
        filteredChapters.clear();

        if (filter.equals("ALL")) {
            filteredChapters.addAll(allChapters);
            setActiveTermButton(btnAllTerms);
        } else {
            for (Chapter chapter : allChapters) {
                if (chapter.getChapterTerm().equals(filter)) {
                    filteredChapters.add(chapter);
                }
            }

            // Update button state
            switch (filter) {
                case "1st Term":
                    setActiveTermButton(btnFirstTerm);
                    break;
                case "2nd Term":
                    setActiveTermButton(btnSecondTerm);
                    break;
                case "3rd Term":
                    setActiveTermButton(btnThirdTerm);
                    break;
            }
        }

        // Adding is offered only under a specific term, because addChapter uses currentFilter as
        // the new chapter's term and "ALL" is not a term.
        fabAddChapter.setVisibility(filter.equals("ALL") ? View.GONE : View.VISIBLE);

        // A full refresh is needed because the list contents were replaced wholesale, and
        // updateEmptyState then chooses between the list and the empty view.
        chapterAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * The dialog title and addChapter both read currentFilter, which is always a term here, since
     * the add button is hidden under "ALL".
     */
    private void showAddChapterDialog() {
        // Create EditText for chapter name input
        EditText input = new EditText(this);
        input.setHint("Chapter name");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSingleLine(true);

        // Set padding
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Add chapter to " + currentFilter)
                .setView(input)
                .setPositiveButton("Add", (dialog, which) -> {
                    String chapterName = input.getText().toString().trim();

                    // Blank or whitespace-only input shows a toast and sends nothing; the dialog
                    // still closes, since AlertDialog buttons dismiss it after the click handler
                    // runs.
                    if (chapterName.isEmpty()) {
                        Toast.makeText(this, "Enter chapter name", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    addChapter(chapterName, currentFilter);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showEditChapterDialog(Chapter chapter) {
        EditText input = new EditText(this);
        input.setHint("Chapter name");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSingleLine(true);
        input.setText(chapter.getChapterName());
        // Places the cursor after the existing name so the user can append or delete from the end.
        input.setSelection(input.getText().length());

        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Edit chapter")
                .setView(input)
                .setPositiveButton("Save", (dialog, which) -> {
                    String newName = input.getText().toString().trim();

                    if (newName.isEmpty()) {
                        Toast.makeText(this, "Enter chapter name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // An unchanged name closes the dialog without a request.
                    if (newName.equals(chapter.getChapterName())) {
                        return;
                    }
                    editChapter(chapter, newName);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * On success only the Chapter object passed in is renamed, and every row is redrawn; no reload
     * is done.
     */
    private void editChapter(Chapter chapter, String newName) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", userUid);
            body.put("subject_unique_id", subjectUniqueId);
            body.put("action", "edit_chapter");
            body.put("chapter_id", chapter.getChapterId());
            body.put("chapter_name", newName);
        } catch (JSONException e) {
            showError("Error preparing request");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                body,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            chapter.setChapterName(newName);
                            chapterAdapter.notifyDataSetChanged();
                            Toast.makeText(this, "Chapter updated", Toast.LENGTH_SHORT).show();
                        } else {
                            showError(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        showError("Error updating chapter");
                    }
                },
                error -> {
                    Log.e(TAG, "Error editing chapter", error);
                    showError("Failed to update chapter");
                }
        );

        // Ten-second timeout with zero retries, so a timed-out request is never sent a second time
        // by Volley.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * The spinner starts only after the body is built. On success loadChapters turns it on again
     * and hides it when the reload ends, so it stays visible from the add until the refreshed list
     * arrives.
     */
    private void addChapter(String chapterName, String term) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", userUid);
            body.put("subject_unique_id", subjectUniqueId);
            body.put("action", "add_chapter");
            body.put("chapter_name", chapterName);
            body.put("chapter_term", term);
        } catch (JSONException e) {
            showError("Error preparing request");
            return;
        }

        showLoading(true);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                body,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            Toast.makeText(this, "Chapter added", Toast.LENGTH_SHORT).show();
                            loadChapters();
                        } else {
                            showLoading(false);
                            showError(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        showLoading(false);
                        showError("Error adding chapter");
                    }
                },
                error -> {
                    showLoading(false);
                    Log.e(TAG, "Error adding chapter", error);
                    showError("Failed to add chapter");
                }
        );

        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * All four buttons are reset before one is highlighted, so at most one looks selected,
     * whichever button was selected before.
     */
    private void setActiveTermButton(Button activeButton) {
        resetTermButton(btnAllTerms);
        resetTermButton(btnFirstTerm);
        resetTermButton(btnSecondTerm);
        resetTermButton(btnThirdTerm);

        activeButton.setBackgroundResource(R.drawable.term_button_selected);
        activeButton.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void resetTermButton(Button button) {
        button.setBackgroundResource(R.drawable.term_button_default);
        button.setTextColor(getResources().getColor(R.color.text_secondary));
    }

    /**
     * Depends only on filteredChapters, so it must run after that list is refilled.
     */
    private void updateEmptyState() {
        if (filteredChapters.isEmpty()) {
            chaptersRecyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
        } else {
            chaptersRecyclerView.setVisibility(View.VISIBLE);
            emptyState.setVisibility(View.GONE);
        }
    }

    /**
     * Passing false always shows the list, even when it is empty; callers follow up with
     * filterChapters or showError, which call updateEmptyState and correct that.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        chaptersRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        emptyState.setVisibility(View.GONE);
    }

    /**
     * Besides the long toast, this resyncs the list and empty view with filteredChapters after a
     * failed call.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        updateEmptyState();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide animation as the toolbar back button, so both ways out look alike.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it, so its dispatcher threads stop.
        requestQueue.stop();
    }
}
