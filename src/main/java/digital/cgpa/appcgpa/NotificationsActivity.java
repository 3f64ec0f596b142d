/*
 * Shows the notifications of the user whose uid arrives in the intent, split into unread and read
 * tabs and loaded with one POST to the server. allNotifications holds every parsed item and
 * currentNotifications holds the shown tab. filterNotifications rebuilds currentNotifications in
 * place, because the adapter keeps that very list. The adapter calls back after a server-confirmed
 * delete or mark-read, and the activity then updates allNotifications and refilters. In onCreate,
 * the views and lists are set up before the adapter is made, and the adapter exists before loading
 * starts.
 */
package digital.cgpa.appcgpa;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity implements NotificationAdapter.OnNotificationActionListener {

    private static final String TAG = "NotificationsActivity";
    private static final String API_URL = "https://backend.example/app-api/getNotificationsData.php";

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout noDataLayout;
    private TextView noDataText;
    private Button btnRead, btnUnread;
    private String userUid;
    private List<NotificationItem> allNotifications;
    private List<NotificationItem> currentNotifications;
    /**
     * False selects the unread tab; it decides which items filterNotifications keeps and which
     * empty message it shows.
     */
    private boolean showingRead = false; // Track current filter state
    /**
     * The screen's own queue for the load request, apart from the adapter's static queue.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Get uid from intent
        userUid = getIntent().getStringExtra("uid");

        // Without a uid there is nothing to request, so the screen closes before any view, list or
        // queue is set up.
        if (userUid == null || userUid.isEmpty()) {
            Toast.makeText(this, "Error: User ID not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // initializeViews must come first, since it creates the lists the adapter is built on and
        // the queue loadNotifications uses; the adapter must exist before loading because the
        // reply calls adapter.notifyDataSetChanged.
        initializeViews();
        setupButtons();
        setupRecyclerView();
        loadNotifications();
        setupBottomNavigation();
    }
    private void setupBottomNavigation() {
        BottomNavigationActivity.setupBottomNavigation(this, "NotificationsActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupBottomNavigation(); // Ensure navigation is properly set up
    }

    private void initializeViews() {
        recyclerView = findViewById(R.id.recyclerViewNotifications);
        progressBar = findViewById(R.id.progressBar);
        noDataLayout = findViewById(R.id.noDataLayout);
        noDataText = findViewById(R.id.noDataText);
        btnRead = findViewById(R.id.btnRead);
        btnUnread = findViewById(R.id.btnUnread);
        requestQueue = Volley.newRequestQueue(this);

        allNotifications = new ArrayList<>();
        currentNotifications = new ArrayList<>();
    }

    private void setupButtons() {
        // Default to showing unread first
        btnUnread.setSelected(true);

        // Each tab only flips showingRead and the selection state, then refilters the items
        // already loaded, without a new request.
        btnUnread.setOnClickListener(v -> {
            showingRead = false;
            btnUnread.setSelected(true);
            btnRead.setSelected(false);
            filterNotifications();
        });

        btnRead.setOnClickListener(v -> {
            showingRead = true;
            btnRead.setSelected(true);
            btnUnread.setSelected(false);
            filterNotifications();
        });
    }

    private void setupRecyclerView() {
        // Passes currentNotifications itself, so every later change to that list must be followed
        // by an adapter notify call.
        adapter = new NotificationAdapter(this, currentNotifications, userUid);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadNotifications() {
        // Both listeners turn the spinner off before showing their result, so it does not stay on
        // after a reply.
        showLoading(true);

        Map<String, String> params = new HashMap<>();
        params.put("uid", userUid);

        JSONObject requestBody = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, API_URL, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showLoading(false);
                        handleResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoading(false);
                        Log.e(TAG, "Error loading notifications: " + error.getMessage());
                        Toast.makeText(NotificationsActivity.this, "Error loading notifications", Toast.LENGTH_SHORT).show();
                        showNoData("Error loading notifications");
                    }
                }
        );

        // Volley runs both listeners on the main thread, so they can touch views directly.
        requestQueue.add(request);
    }

    private void handleResponse(JSONObject response) {
        try {
            // Both success and message are required; without either, the JSONException path shows
            // the parse error text.
            boolean success = response.getBoolean("success");
            String message = response.getString("message");

            if (success) {
                JSONArray notificationsArray = response.getJSONArray("notifications");

                // Cleared before parsing, so a reload replaces the items rather than appending to
                // them.
                allNotifications.clear();

                for (int i = 0; i < notificationsArray.length(); i++) {
                    JSONObject notificationObj = notificationsArray.getJSONObject(i);

                    NotificationItem notification = new NotificationItem();
                    // Every field but sender_username must be present with the right type;
                    // getBoolean takes a JSON boolean or the text true or false, so an is_read of
                    // 1 throws. One bad entry ends the loop: items parsed before it stay in
                    // allNotifications, filterNotifications is not run, and the error text is
                    // shown.
                    notification.setNotificationId(notificationObj.getInt("notification_id"));
                    notification.setSenderId(notificationObj.getString("sender_id"));
                    notification.setHeading(notificationObj.getString("heading"));
                    notification.setMessage(notificationObj.getString("message"));
                    notification.setNotificationDate(notificationObj.getString("notification_date"));
                    notification.setRead(notificationObj.getBoolean("is_read"));

                    // A missing sender_username leaves the field unset, and the adapter then shows
                    // the sender id instead.
                    if (notificationObj.has("sender_username")) {
                        notification.setSenderUsername(notificationObj.getString("sender_username"));
                    }

                    allNotifications.add(notification);
                }

                // Apply current filter
                filterNotifications();
            } else {
                showNoData(message);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing error: " + e.getMessage());
            showNoData("Error parsing data");
        }
    }

    private void filterNotifications() {
        // Cleared and refilled rather than replaced, because the adapter holds this list object;
        // each item lands in exactly one tab, chosen by its isRead value.
        currentNotifications.clear();

        for (NotificationItem notification : allNotifications) {
            if (showingRead && notification.isRead()) {
                currentNotifications.add(notification);
            } else if (!showingRead && !notification.isRead()) {
                currentNotifications.add(notification);
            }
        }

        if (currentNotifications.isEmpty()) {
            String message = showingRead ? "No read notifications" : "No unread notifications";
            showNoData(message);
        } else {
            showData();
        }

        // Runs for an empty tab too, so old rows leave the adapter even while the recycler is
        // hidden.
        adapter.notifyDataSetChanged();
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // While loading, only the spinner shows; once loading ends the recycler is made visible,
        // and handleResponse or the error listener then sets the final state.
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }

    private void showData() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }

    private void showNoData(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noDataText.setText(message);
    }

    // Handle actions from NotificationAdapter
    @Override
    public void onNotificationDeleted(int position) {
        // Find and remove from main list
        NotificationItem deletedItem = currentNotifications.get(position);
        // The adapter calls this before removing anything, so the position still points at the
        // deleted item in currentNotifications; remove drops it from allNotifications by equals,
        // and the refilter rebuilds the shown list without it.
        allNotifications.remove(deletedItem);

        // Refresh current view
        filterNotifications();
    }

    @Override
    public void onNotificationMarkedAsRead(int position) {
        // Update main list
        NotificationItem readItem = currentNotifications.get(position);
        // Matches by id, so the entry in allNotifications with that id is set read even when it is
        // a different object from the one the adapter changed.
        for (NotificationItem item : allNotifications) {
            if (item.getNotificationId() == readItem.getNotificationId()) {
                item.setRead(true);
                break;
            }
        }

        // If we're showing unread notifications, refresh to remove the read item
        if (!showingRead) {
            // On the unread tab the refilter moves the item out of the shown list, and shows the
            // empty message if it was the last one.
            filterNotifications();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation applies to the closing screen.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it, so its dispatcher threads stop. It is null when
        // onCreate returned early.
        if (requestQueue != null) requestQueue.stop();
    }
}
