/*
 * Shows a student's assignments in two lists, upcoming and past, loaded by one POST to a JSON
 * endpoint keyed by the uid from the launching Intent. onCreate wires views, adapters and
 * listeners before it creates the Volley queue and starts the first load. The response is parsed
 * into the two lists the adapters already hold, and then counts, adapters and empty-state labels
 * are refreshed. The loading, content and error panes are switched so only one is visible at a
 * time, and retry reruns the load. Logout sends an offline status update and opens the login
 * screen whatever the outcome. onDestroy cancels every request tagged with this activity.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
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
import org.json.JSONException;
import org.json.JSONObject;

public class AssignmentActivity extends AppCompatActivity {

    private RecyclerView upcomingRecyclerView, pastRecyclerView;
    private ProgressBar progressBar;
    private ScrollView mainContent;
    private LinearLayout errorLayout;
    private TextView errorMessage, upcomingCount, pastCount;
    private TextView noUpcomingAssignments, noPastAssignments;
    private Button retryButton;
    private ImageView backButton, logoutButton;

    private AssignmentAdapter upcomingAdapter, pastAdapter;
    private List<Assignment> upcomingAssignments, pastAssignments;
    private RequestQueue requestQueue;
    private String userUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment);

        userUid = getIntent().getStringExtra("uid");
        // Without a uid no request can be built, so the screen closes before any view or queue is
        // set up. The null check on the queue in onDestroy covers this early exit.
        if (userUid == null) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The order matters: the adapters need the lists created in initializeViews, and the queue
        // must exist before loadAssignments adds to it.
        initializeViews();
        setupRecyclerViews();
        setupClickListeners();

        requestQueue = Volley.newRequestQueue(this);
        loadAssignments();
    }

    private void initializeViews() {
        progressBar = findViewById(R.id.progress_bar);
        mainContent = findViewById(R.id.main_content);
        errorLayout = findViewById(R.id.error_layout);
        errorMessage = findViewById(R.id.error_message);
        retryButton = findViewById(R.id.retry_button);
        backButton = findViewById(R.id.back_button);
        logoutButton = findViewById(R.id.logout_button);
        upcomingRecyclerView = findViewById(R.id.upcoming_assignments_recycler);
        pastRecyclerView = findViewById(R.id.past_assignments_recycler);
        upcomingCount = findViewById(R.id.upcoming_count);
        pastCount = findViewById(R.id.past_count);
        noUpcomingAssignments = findViewById(R.id.no_upcoming_assignments);
        noPastAssignments = findViewById(R.id.no_past_assignments);

        // These list instances are handed to the adapters and later refilled in place; replacing
        // them would leave the adapters showing the old lists.
        upcomingAssignments = new ArrayList<>();
        pastAssignments = new ArrayList<>();
    }

    private void setupRecyclerViews() {
        upcomingAdapter = new AssignmentAdapter(upcomingAssignments, this);
        upcomingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        upcomingRecyclerView.setAdapter(upcomingAdapter);

        pastAdapter = new AssignmentAdapter(pastAssignments, this);
        pastRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        pastRecyclerView.setAdapter(pastAdapter);
    }

    private void setupClickListeners() {
        // Closes the screen with the same slide animation that onBackPressed uses for system Back.
        backButton.setOnClickListener(v -> {
            animateButtonClick(backButton);
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        });

        logoutButton.setOnClickListener(v -> {
            animateButtonClick(logoutButton);
            performLogout();
        });

        // Retry reruns the whole load, which first switches back to the loading pane.
        retryButton.setOnClickListener(v -> {
            animateButtonClick(retryButton);
            loadAssignments();
        });
    }

    /**
     * Plays the platform fade-in animation on the tapped view as click feedback; it does not delay
     * the action that follows.
     */
    private void animateButtonClick(View view) {
        Animation scaleAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        view.startAnimation(scaleAnimation);
    }

    private void loadAssignments() {
        // The loading pane is shown before the request, so a retry from the error pane hides the
        // error at once.
        showLoading();

        String url = "https://app-backend.example/app-api/getAssignmentsAPI.php";
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("action", "getAssignments");
            requestBody.put("uid", userUid);
        } catch (JSONException e) {
            e.printStackTrace();
            showError("Error creating request");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                requestBody,
                response -> {
                    try {
                        // When success is true the response must carry a data object; when it is
                        // false it must carry a message. A missing key throws JSONException and
                        // ends in the generic parse error.
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            parseAssignmentsData(data);
                            showContent();
                        } else {
                            String message = response.getString("message");
                            showError(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showError("Error parsing response");
                    }
                },
                error -> {
                    // Every transport or HTTP failure lands here and shows the same network
                    // message whatever the cause.
                    error.printStackTrace();
                    showError("Network error. Please check your connection.");
                }
        );

        // Tagged so onDestroy can cancel it
        request.setTag(this);
        requestQueue.add(request);
    }

    private void parseAssignmentsData(JSONObject data) throws JSONException {
        // Both lists are cleared first so a retry or reload replaces the entries instead of
        // appending to them.
        upcomingAssignments.clear();
        pastAssignments.clear();

        // Parse upcoming assignments
        JSONArray upcomingArray = data.getJSONArray("upcoming");
        for (int i = 0; i < upcomingArray.length(); i++) {
            JSONObject assignmentObj = upcomingArray.getJSONObject(i);
            Assignment assignment = parseAssignment(assignmentObj);
            upcomingAssignments.add(assignment);
        }

        // Parse past assignments
        JSONArray pastArray = data.getJSONArray("past");
        for (int i = 0; i < pastArray.length(); i++) {
            JSONObject assignmentObj = pastArray.getJSONObject(i);
            Assignment assignment = parseAssignment(assignmentObj);
            pastAssignments.add(assignment);
        }

        // Counts, adapters and empty states are refreshed only after both arrays have parsed
        // without error.
        updateAssignmentCounts();
        updateAdapters();
        toggleEmptyStates();
    }

    private Assignment parseAssignment(JSONObject obj) throws JSONException {
        Assignment assignment = new Assignment();
        // assignmentId, title, points and status are required and throw when absent. The other
        // fields use opt getters with fallbacks, for example assignedBy becomes Unknown.
        assignment.setAssignmentId(obj.getInt("assignmentId"));
        assignment.setTitle(obj.getString("title"));
        assignment.setDescription(obj.optString("description", ""));
        assignment.setPoints(obj.getInt("points"));
        assignment.setSubmissionDate(obj.optString("submissionDate"));
        assignment.setAssignedDate(obj.optString("assignedDate"));
        assignment.setAssignedBy(obj.optString("assignedBy", "Unknown"));
        assignment.setStatus(obj.getString("status"));
        assignment.setStudentSubmissionDate(obj.optString("studentSubmissionDate"));
        return assignment;
    }

    private void updateAssignmentCounts() {
        // Each count appears in parentheses; three upcoming items give (3).
        upcomingCount.setText("(" + upcomingAssignments.size() + ")");
        pastCount.setText("(" + pastAssignments.size() + ")");
    }

    private void updateAdapters() {
        upcomingAdapter.notifyDataSetChanged();
        pastAdapter.notifyDataSetChanged();
    }

    private void toggleEmptyStates() {
        // Upcoming assignments
        if (upcomingAssignments.isEmpty()) {
            upcomingRecyclerView.setVisibility(View.GONE);
            noUpcomingAssignments.setVisibility(View.VISIBLE);
        } else {
            upcomingRecyclerView.setVisibility(View.VISIBLE);
            noUpcomingAssignments.setVisibility(View.GONE);
        }

        // Past assignments
        if (pastAssignments.isEmpty()) {
            pastRecyclerView.setVisibility(View.GONE);
            noPastAssignments.setVisibility(View.VISIBLE);
        } else {
            pastRecyclerView.setVisibility(View.VISIBLE);
            noPastAssignments.setVisibility(View.GONE);
        }
    }

    private void performLogout() {
        String url = "https://app-backend.example/app-api/getAssignmentsAPI.php";
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("action", "updateOnlineStatus");
            requestBody.put("uid", userUid);
            requestBody.put("isOnline", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                requestBody,
                response -> navigateToLogin(),
                error -> navigateToLogin()
        );

        // This request is tagged like the load request, so onDestroy cancels it if the activity is
        // destroyed first.
        request.setTag(this);
        requestQueue.add(request);
    }

    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // A new task replaces the whole back stack, so Back cannot return into the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // finish runs after startActivity, so this screen is removed once login has been launched.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * showLoading, showContent and showError each set all three panes, which keeps exactly one of
     * them visible.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        progressBar.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // Fade in animation
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mainContent.startAnimation(fadeIn);
    }

    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        mainContent.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);

        // Fade in animation for error
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        errorLayout.startAnimation(fadeIn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels every request tagged with this activity so no callback touches the views
            // after destruction, then stops the queue.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
