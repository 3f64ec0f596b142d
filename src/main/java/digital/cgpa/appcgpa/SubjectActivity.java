/*
 * Shows the user's subjects in a list and lets them add more. Every call is a POST of JSON to one
 * endpoint, and the body's "action" field picks the operation. onCreate resolves the user id from
 * the intent extra or the saved session, and onResume then loads the list through fetchSubjects
 * and handleResponse, which refill the list the adapter reads. The add button fetches the subjects
 * not yet added and shows them in a picker; the chosen id goes to addSubject, which reloads the
 * list afterwards. The show/hide helpers switch between the progress bar, the list and the empty
 * view.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

public class SubjectActivity extends AppCompatActivity {

    private static final String TAG = "SubjectActivity";
    private static final String API_URL = "https://grades.example/app-api/getSubjectDetailsAPI.php";

    private RecyclerView subjectsRecyclerView;
    private ProgressBar progressBar;
    private LinearLayout noDataLayout;

    private ImageView backButton;
    private SubjectAdapter subjectAdapter;
    /**
     * The same list instance is handed to the adapter in setupRecyclerView, so handleResponse
     * refills it in place; assigning a new list here would leave the adapter drawing the old one.
     */
    private List<Subject> subjectList;
    /**
     * Set by getUserUid in onCreate; it stays null only when no id was found, in which case the
     * screen is already finishing and onResume skips the fetch.
     */
    private String userUid;
    private FloatingActionButton fabAddSubject;
    /**
     * One Volley queue per screen instance, created in onCreate and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);

        // Initialize views
        initViews();
        requestQueue = Volley.newRequestQueue(this);
        setupClickListeners();

        // Get user UID from intent or SharedPreferences
        getUserUid();

        // Setup RecyclerView
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs right after onCreate and again each time the screen returns to the front,
        // so the list is reloaded from the server on every return.
        if (userUid != null) {
            fetchSubjects(); // Refresh data
        }
    }

    private void initViews() {
        subjectsRecyclerView = findViewById(R.id.subjects_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        noDataLayout = findViewById(R.id.no_data_layout);
        backButton = findViewById(R.id.back_button);
        fabAddSubject = findViewById(R.id.fab_add_subject);

        subjectList = new ArrayList<>();
    }

    private void setupClickListeners() {
        fabAddSubject.setOnClickListener(v -> fetchAvailableSubjects());

        backButton.setOnClickListener(v -> {

            finish();
        });
    }

    private void getUserUid() {
        // Try to get UID from intent first
        Intent intent = getIntent();
        userUid = intent.getStringExtra("uid");

        // The intent extra wins; the saved "UserSession" value is read only when no "uid" extra
        // was passed.
        if (userUid == null) {
            // Try to get from SharedPreferences as fallback
            SharedPreferences prefs = getSharedPreferences("UserSession", MODE_PRIVATE);
            userUid = prefs.getString("user_uid", null);
        }

        // finish() only schedules the close, so onCreate still goes on to set up the RecyclerView;
        // the null id is what keeps onResume from fetching.
        if (userUid == null) {
            Toast.makeText(this, "User session expired", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupRecyclerView() {
        // A row tap opens ChapterActivity with the subject's unique id, its name and the user id
        // as extras.
        subjectAdapter = new SubjectAdapter(subjectList, new SubjectAdapter.OnSubjectClickListener() {
            @Override
            public void onSubjectClick(Subject subject) {
                // Open ChapterActivity
                Intent intent = new Intent(SubjectActivity.this, ChapterActivity.class);
                intent.putExtra("subject_unique_id", subject.getSubjectUniqueId());
                intent.putExtra("subject_name", subject.getSubjectName());
                intent.putExtra("uid", userUid);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        subjectsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        subjectsRecyclerView.setAdapter(subjectAdapter);
    }

    /**
     * Posts uid plus action "get_subjects" and passes a successful reply to handleResponse; the
     * progress bar shown here is hidden in both the success and the error listener.
     */
    private void fetchSubjects() {
        showLoading();

        // Create request body
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("uid", userUid);
            requestBody.put("action", "get_subjects");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating request body", e);
            showError("Error creating request");
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                requestBody,
                response -> {
                    hideLoading();
                    handleResponse(response);
                },
                error -> {
                    hideLoading();
                    Log.e(TAG, "Volley error: " + error.toString());
                    String errorMessage = "Network error occurred";
                    // networkResponse is null when no HTTP reply arrived, for example on a timeout
                    // or with no connection, which gives the generic text; otherwise the status
                    // code is shown, e.g. "Server error: 500".
                    if (error.networkResponse != null) {
                        errorMessage = "Server error: " + error.networkResponse.statusCode;
                    }
                    showError(errorMessage);
                }
        );

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Unlike fetchSubjects, this shows no progress bar and leaves the list as it is; results
     * appear only as toasts or a picker dialog. Inside these lambdas this is the activity, which
     * the Toast and the dialog use as their context.
     */
    private void fetchAvailableSubjects() {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", userUid);
            body.put("action", "get_available_subjects");
        } catch (JSONException e) {
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                body,
                response -> {
                    try {
                        // A reply without "success", or a "data" that is not an array of objects
                        // with both keys, throws here and ends in the catch below with a generic
                        // toast.
                        if (!response.getBoolean("success")) {
                            Toast.makeText(this,
                                    response.getString("message"),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray arr = response.getJSONArray("data");
                        if (arr.length() == 0) {
                            Toast.makeText(this,
                                    "All subjects are already added",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Parallel arrays: the dialog lists names, and the tapped index "which"
                        // picks the matching entry in ids, so both are filled from the same
                        // element in the same order.
                        String[] ids = new String[arr.length()];
                        String[] names = new String[arr.length()];

                        for (int i = 0; i < arr.length(); i++) {
                            ids[i] = arr.getJSONObject(i).getString("subject_id");
                            names[i] = arr.getJSONObject(i).getString("subject_name");
                        }

                        new AlertDialog.Builder(this)
                                .setTitle("Select subject to add")
                                .setItems(names, (d, which) -> addSubject(ids[which]))
                                .setNegativeButton("Cancel", null)
                                .show();

                    } catch (JSONException e) {
                        Toast.makeText(this,
                                "Error loading subjects",
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(this,
                            "Failed to load subject list",
                            Toast.LENGTH_SHORT).show();
                }
        );

        requestQueue.add(request);
    }

    /**
     * On success the loading state is not cleared here: fetchSubjects shows it again and its own
     * listeners hide it when the refreshed list arrives. On failure the list comes back directly
     * through hideLoading and showData.
     */
    private void addSubject(String subjectId) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", userUid);
            body.put("action", "add_subject");
            body.put("subject_id", subjectId);
        } catch (JSONException e) {
            return;
        }

        showLoading();

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                API_URL,
                body,
                response -> {
                    try {
                        // A reply without "message" skips the toast, but the list is still
                        // reloaded.
                        Toast.makeText(this,
                                response.getString("message"),
                                Toast.LENGTH_SHORT).show();
                    } catch (JSONException ignored) {}

                    fetchSubjects(); // Refresh
                },
                error -> {
                    hideLoading();
                    showData();
                    Toast.makeText(this,
                            "Failed to add subject",
                            Toast.LENGTH_SHORT).show();
                }
        );

        // A 10-second timeout with zero retries means Volley does not send a timed-out add again,
        // so one pick in the dialog posts the add at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        requestQueue.add(request);
    }

    /**
     * Both "success" and "message" must be present, because message is read before success is
     * checked. A missing key or a malformed subject field ends in the catch, which shows the empty
     * view with an error toast.
     */
    private void handleResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            String message = response.getString("message");

            if (success) {
                JSONArray dataArray = response.getJSONArray("data");

                // Clearing happens only after "data" has parsed as an array, so a reply without it
                // leaves the old items in the list, although showError hides the list view.
                subjectList.clear();

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject subjectObj = dataArray.getJSONObject(i);

                    Subject subject = new Subject(
                            subjectObj.getString("subject_unique_id"),
                            subjectObj.getString("subject_name"),
                            subjectObj.getString("subject_id"),
                            subjectObj.getInt("total_chapters"),
                            subjectObj.getInt("completed_chapters"),
                            subjectObj.getString("chapter_status"),
                            subjectObj.getDouble("completion_percentage")
                    );

                    subjectList.add(subject);
                }

                // An empty "data" array switches to the no-data view instead of showing an empty
                // list.
                if (subjectList.isEmpty()) {
                    showNoData();
                } else {
                    showData();
                    subjectAdapter.notifyDataSetChanged();
                }
            } else {
                showError(message);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing response", e);
            showError("Error parsing server response");
        }
    }

    /**
     * Hides both the list and the empty view, so callers must follow it with showData, showNoData
     * or showError, not only hideLoading, or the screen stays blank.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        subjectsRecyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    private void showData() {
        subjectsRecyclerView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }

    private void showNoData() {
        subjectsRecyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Every error ends on the empty view, hiding any list that was shown before.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        showNoData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it, so its dispatcher threads stop.
        requestQueue.stop();
    }
}
