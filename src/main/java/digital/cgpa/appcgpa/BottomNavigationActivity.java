/*
 * Wires the shared three-item bottom bar (home, PrepAI, history) on whichever activity calls
 * setupBottomNavigation. The call must come after that activity has set a layout containing these
 * ids. It greys the home and history items, colours the item named by currentActivity, and gives
 * each item a click listener. That listener opens the item's activity with the stored user uid,
 * unless it is the current screen. The class holds no state and has only this one static method.
 */
package digital.cgpa.appcgpa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class BottomNavigationActivity {

    /**
     * currentActivity is matched against literal class-name strings; a value matching none of them
     * leaves every item inactive and lets every item navigate.
     */
    public static void setupBottomNavigation(Activity activity, String currentActivity) {
        // Find bottom navigation views
        LinearLayout navHome = activity.findViewById(R.id.nav_home);
        LinearLayout navPrepAI = activity.findViewById(R.id.nav_prepai);
        LinearLayout navHistory = activity.findViewById(R.id.nav_history);

        ImageView navHomeIcon = activity.findViewById(R.id.nav_home_icon);
        ImageView navPrepAIIcon = activity.findViewById(R.id.nav_prepai_icon);
        ImageView navHistoryIcon = activity.findViewById(R.id.nav_history_icon);

        TextView navHomeText = activity.findViewById(R.id.nav_home_text);
        TextView navPrepAIText = activity.findViewById(R.id.nav_prepai_text);
        TextView navHistoryText = activity.findViewById(R.id.nav_history_text);

        // Get user session
        SharedPreferences prefs = activity.getSharedPreferences("UserSession", Activity.MODE_PRIVATE);
        // With no stored session the uid is null, and that null is still put into each Intent as
        // the "uid" extra.
        String userUid = prefs.getString("user_uid", null);

        // Set default inactive state
        int inactiveColor = ContextCompat.getColor(activity, android.R.color.darker_gray);
        int activeColor = ContextCompat.getColor(activity, R.color.colorPrimary);

        // Only home and history are reset here; the PrepAI item keeps its layout colours, and only
        // its text changes when it is the current screen.
        navHomeIcon.setColorFilter(inactiveColor);
        navHistoryIcon.setColorFilter(inactiveColor);
        navHomeText.setTextColor(inactiveColor);
        navHistoryText.setTextColor(inactiveColor);

        // Highlight current activity
        switch (currentActivity) {
            case "DashboardActivity":
                navHomeIcon.setColorFilter(activeColor);
                navHomeText.setTextColor(activeColor);
                break;
            case "ActivityPrepAI":
                navPrepAIText.setTextColor(activeColor);
                break;
            case "CoinHistoryActivity":
                navHistoryIcon.setColorFilter(activeColor);
                navHistoryText.setTextColor(activeColor);
                break;
        }

        // Set click listeners
        navHome.setOnClickListener(v -> {
            // Tapping the item for the screen already shown does nothing, so the screen is not
            // relaunched over itself.
            if (!currentActivity.equals("DashboardActivity")) {
                Intent intent = new Intent(activity, DashboardActivity.class);
                intent.putExtra("uid", userUid);
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task:
                // it finishes the activities above it and delivers the Intent to its onNewIntent
                // instead of creating a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                // This must follow startActivity to replace that launch's transition: the new
                // screen slides in from the left while the old one leaves to the right.
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        navPrepAI.setOnClickListener(v -> {
            if (!currentActivity.equals("ActivityPrepAI")) {
                Intent intent = new Intent(activity, ActivityPrepAI.class);
                intent.putExtra("uid", userUid);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        navHistory.setOnClickListener(v -> {
            if (!currentActivity.equals("CoinHistoryActivity")) {
                Intent intent = new Intent(activity, CoinHistoryActivity.class);
                intent.putExtra("uid", userUid);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
    }
}
