/*
 * Shows each notification in a list row and lets the user mark it read or delete it through POST
 * requests to the server. onBindViewHolder fills a row and wires its buttons to markAsRead and
 * deleteNotification, which send the user id and notification id on one static Volley queue. The
 * list passed in is held by reference, not copied, so when the hosting activity rebuilds that same
 * list the adapter sees the change after a notify call. On a successful reply the item's row is
 * found again by indexOf. When the context provides a listener, it is told that position so it can
 * update its own lists; otherwise a deleted row is removed here.
 */
package digital.cgpa.appcgpa;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private static final String TAG = "NotificationAdapter";
    private static final String DELETE_API_URL = "https://backend.example/app-api/deleteNotification.php";
    private static final String MARK_READ_API_URL = "https://backend.example/app-api/markNotificationAsRead.php";

    /**
     * Used to inflate rows and show toasts; when it implements OnNotificationActionListener it
     * also becomes actionListener.
     */
    private Context context;
    // One queue for the whole app, so each mark-read or delete adds no threads of its own
    private static RequestQueue queue;
    /**
     * The same list object the caller passed in; getItemCount and every position lookup read it
     * directly, so the caller must notify the adapter after changing it.
     */
    private List<NotificationItem> notifications;
    private String userUid;
    /**
     * Null unless the context implements the interface; when null, deletes are handled entirely
     * inside the adapter and a mark-read only rebinds its row.
     */
    private OnNotificationActionListener actionListener;

    /**
     * Positions given to these callbacks index the list the adapter shows at the moment of the
     * call; onNotificationDeleted is called before the item leaves that list.
     */
    public interface OnNotificationActionListener {
        void onNotificationDeleted(int position);
        void onNotificationMarkedAsRead(int position);
    }

    public NotificationAdapter(Context context, List<NotificationItem> notifications, String userUid) {
        this.context = context;
        // Created once, from the application context rather than the activity passed in, and
        // reused by every later adapter.
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        this.notifications = notifications;
        this.userUid = userUid;

        // Set up action listener if context implements it
        if (context instanceof OnNotificationActionListener) {
            this.actionListener = (OnNotificationActionListener) context;
        }
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        // The click handlers below capture this item. The callbacks look its position up when the
        // server answers, since rows may have shifted by then.
        NotificationItem notification = notifications.get(position);

        holder.tvHeading.setText(notification.getHeading());

        // Format sender text
        String senderText = "From: ";
        // A null or empty username falls back to the sender id, so the row still names a sender
        // after "From: ".
        if (notification.getSenderUsername() != null && !notification.getSenderUsername().isEmpty()) {
            senderText += notification.getSenderUsername();
        } else {
            senderText += notification.getSenderId();
        }
        holder.tvSender.setText(senderText);

        holder.tvMessage.setText(notification.getMessage());
        holder.tvDate.setText(formatDate(notification.getNotificationDate()));

        // Handle read/unread state
        if (notification.isRead()) {
            // Read notification styling
            holder.readIndicator.setVisibility(View.GONE);
            // Rows are recycled, so every style set in one branch is reset in the other; dropping
            // a setter would leave the bold heading or full alpha of a previously bound unread
            // item.
            holder.tvHeading.setTypeface(null, android.graphics.Typeface.NORMAL);
            holder.tvMessage.setAlpha(0.8f);

            // Show delete button, hide mark as read button
            holder.actionButtons.setVisibility(View.VISIBLE);
            holder.btnMarkAsRead.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.VISIBLE);
        } else {
            // Unread notification styling
            holder.readIndicator.setVisibility(View.VISIBLE);
            holder.tvHeading.setTypeface(null, android.graphics.Typeface.BOLD);
            holder.tvMessage.setAlpha(1.0f);

            // Show both buttons
            holder.actionButtons.setVisibility(View.VISIBLE);
            holder.btnMarkAsRead.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.VISIBLE);

            // Mark as read button listener
            holder.btnMarkAsRead.setOnClickListener(v -> {
                markAsRead(notification);
            });
        }

        // Delete button listener
        holder.btnDelete.setOnClickListener(v -> {
            deleteNotification(notification);
        });

        // Make whole item clickable to mark as read if unread
        holder.itemView.setOnClickListener(v -> {
            // The read state is checked at click time, not at bind time, so a row whose item was
            // marked read after binding ignores the click.
            if (!notification.isRead()) {
                markAsRead(notification);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    private String formatDate(String dateString) {
        try {
            // The server date must begin with year-month-day hour:minute:second; text that does
            // not start that way makes parse throw and is shown unchanged, while extra text after
            // the seconds is ignored. The output is an abbreviated month, a two-digit day and a
            // four-digit year, with month names in the device locale.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            Date date = inputFormat.parse(dateString);
            return outputFormat.format(date);
        } catch (ParseException e) {
            return dateString;
        }
    }

    private void markAsRead(NotificationItem notification) {
        if (notification.isRead()) {
            return; // Already read
        }

        Map<String, Object> params = new HashMap<>();
        params.put("uid", userUid);
        params.put("notification_id", notification.getNotificationId());

        JSONObject requestBody = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, MARK_READ_API_URL, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The reply must hold both success and message; a missing key lands in
                            // the catch below with an error toast, and the item stays unread.
                            boolean success = response.getBoolean("success");
                            String message = response.getString("message");

                            if (success) {
                                // A second request for the same item changes nothing
                                if (notification.isRead()) return;
                                // Mark as read and update UI
                                notification.setRead(true);
                                // The row is looked up now, since rows may have moved since it
                                // was bound; an item that the shown tab no longer holds has none.
                                int index = notifications.indexOf(notification);
                                if (index < 0) return;
                                // Only this row is rebound; it takes the read styling, with its
                                // mark button hidden.
                                notifyItemChanged(index);

                                // Notify activity
                                if (actionListener != null) {
                                    // The activity reads its visible list at this position.
                                    actionListener.onNotificationMarkedAsRead(index);
                                }
                            } else {
                                Toast.makeText(context, "Failed to mark as read: " + message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing mark read response: " + e.getMessage());
                            Toast.makeText(context, "Error marking as read", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error marking as read: " + error.getMessage());
                        Toast.makeText(context, "Error marking as read", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Volley sends the request in the background and runs either listener on the main thread
        // after the reply, by which time the shown list may have been refiltered.
        queue.add(request);
    }

    private void deleteNotification(NotificationItem notification) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", userUid);
        params.put("notification_id", notification.getNotificationId());

        JSONObject requestBody = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, DELETE_API_URL, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The delete reply is read the same way; a missing success or message
                            // key gives the error toast and the row stays.
                            boolean success = response.getBoolean("success");
                            String message = response.getString("message");

                            if (success) {
                                // The row is looked up now, since rows may have moved since it
                                // was bound; an item that the shown tab no longer holds has none.
                                int index = notifications.indexOf(notification);
                                // The activity looks the item up by position, so it is told
                                // before the item leaves the shared list
                                if (index >= 0 && actionListener != null) {
                                    // With a listener the adapter neither removes the item nor
                                    // notifies; the activity's refilter rebuilds the shared list
                                    // and calls notifyDataSetChanged.
                                    actionListener.onNotificationDeleted(index);
                                } else if (index >= 0) {
                                    // Remove from list and update UI
                                    notifications.remove(index);
                                    // With five rows, deleting index 1 leaves four; the removal
                                    // takes row 1 away, and the range call starts at 1 with a
                                    // count of 4, which covers the three rows that shifted up.
                                    notifyItemRemoved(index);
                                    // Rows after the removed one are rebound at their shifted
                                    // positions.
                                    notifyItemRangeChanged(index, notifications.size());
                                }

                                // Shown whenever the server reports success, even when the item
                                // was no longer in the shown list.
                                Toast.makeText(context, "Notification deleted", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "Failed to delete: " + message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing delete response: " + e.getMessage());
                            Toast.makeText(context, "Error deleting notification", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error deleting notification: " + error.getMessage());
                        Toast.makeText(context, "Error deleting notification", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        queue.add(request);
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their
     * contents; btnMarkAsRead and btnDelete are TextViews used as buttons.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView tvHeading, tvSender, tvMessage, tvDate, btnMarkAsRead, btnDelete;
        View readIndicator, actionButtons;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            tvHeading = itemView.findViewById(R.id.tvHeading);
            tvSender = itemView.findViewById(R.id.tvSender);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvDate = itemView.findViewById(R.id.tvDate);
            btnMarkAsRead = itemView.findViewById(R.id.btnMarkAsRead);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            readIndicator = itemView.findViewById(R.id.readIndicator);
            actionButtons = itemView.findViewById(R.id.actionButtons);
        }
    }
}
