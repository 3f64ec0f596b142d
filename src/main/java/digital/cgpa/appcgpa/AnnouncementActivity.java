/*
 * Shows one announcement in full. onCreate takes either a serialized Announcement from the intent
 * or just an id. For an id, it fetches the server's announcement array with Volley, picks the
 * matching entry and converts it with parseAnnouncementFromJson. displayAnnouncementDetails fills
 * the heading, message, date line, "New" badge, accent-themed header and numbered key points, and
 * showState switches between the loading, content and error panels. currentAnnouncement is the
 * state that rendering, sharing and the link button read; the entry points that read it return
 * early while it is null. onDestroy cancels any pending fetch.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementActivity extends AppCompatActivity {

    /**
     * Also used as the Volley request tag, so onDestroy cancels only this screen's requests.
     */
    private static final String TAG = "AnnouncementActivity";

    // API Configuration
    private static final String API_URL =
            "https://announcements.example/app-api/getAnnouncements.php";

    // Base URL for icon images
    private static final String ICON_BASE_URL =
            "https://announcements.example/images/announcements/";

    // An announcement published within the last 3 days shows a "New" badge.
    private static final long NEW_WINDOW_MS = 3L * 24L * 60L * 60L * 1000L;

    // UI State
    private static final int STATE_LOADING = 0;
    /**
     * showState compares its argument against these three values only.
     */
    private static final int STATE_CONTENT = 1;
    private static final int STATE_ERROR = 2;

    // Views
    private ImageView backButton;
    private ImageView shareButton;
    private TextView headerTitle;
    private ProgressBar progressBar;
    private ScrollView contentContainer;
    private LinearLayout contentBody;
    private LinearLayout errorContainer;
    private TextView errorMessage;
    private Button retryButton;

    // Announcement card views
    private View headerCard;
    private View iconTile;
    private ImageView announcementIcon;
    private TextView announcementHeading;
    private TextView announcementMessage;
    private TextView announcementDate;
    private TextView newBadge;
    private LinearLayout pointsContainer;
    private Button actionButton;

    // Data
    private int announcementId;
    /**
     * Null until it is passed in the intent or found in the fetched array; once set, it is never
     * cleared.
     */
    private Announcement currentAnnouncement;
    /**
     * Created in onCreate and stopped in onDestroy, so its lifetime matches this screen.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);

        requestQueue = Volley.newRequestQueue(this);

        // Get data from intent.
        // When the full Announcement object is passed, the page renders it
        // directly; otherwise it is fetched from the server by its id.
        Object attached = getIntent().getSerializableExtra("announcement");
        // A missing extra gives null, which fails instanceof and falls through to the id lookup.
        if (attached instanceof Announcement) {
            currentAnnouncement = (Announcement) attached;
            announcementId = currentAnnouncement.getId();
        } else {
            // -1 marks the case where no id was supplied.
            announcementId = getIntent().getIntExtra("announcement_id", -1);
        }

        // With neither source available, the activity finishes before any view lookup or click
        // wiring runs.
        if (currentAnnouncement == null && announcementId == -1) {
            Toast.makeText(this, "Error: Invalid announcement", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initializeViews();
        setupClickListeners();

        // An attached object renders at once without a network call; the id path shows the loading
        // state first.
        if (currentAnnouncement != null) {
            displayAnnouncementDetails();
            showState(STATE_CONTENT);
        } else {
            fetchAnnouncementDetails();
        }
    }

    private void initializeViews() {
        backButton = findViewById(R.id.back_button);
        shareButton = findViewById(R.id.share_button);
        headerTitle = findViewById(R.id.header_title);
        progressBar = findViewById(R.id.progress_bar);
        contentContainer = findViewById(R.id.content_container);
        contentBody = findViewById(R.id.content_body);
        errorContainer = findViewById(R.id.error_container);
        errorMessage = findViewById(R.id.error_message);
        retryButton = findViewById(R.id.retry_button);

        announcementIcon = findViewById(R.id.announcement_icon);
        announcementHeading = findViewById(R.id.announcement_heading);
        announcementMessage = findViewById(R.id.announcement_message);
        headerCard = findViewById(R.id.header_card);
        iconTile = findViewById(R.id.icon_tile);
        announcementDate = findViewById(R.id.announcement_date);
        newBadge = findViewById(R.id.announcement_new_badge);
        pointsContainer = findViewById(R.id.points_container);
        actionButton = findViewById(R.id.action_button);

        headerTitle.setText("Announcement");
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> finish());

        shareButton.setOnClickListener(v -> shareAnnouncement());

        // Retry reruns the whole fetch, which switches back to the loading state.
        retryButton.setOnClickListener(v -> fetchAnnouncementDetails());

        actionButton.setOnClickListener(v -> {
            if (currentAnnouncement == null) return;
            String link = currentAnnouncement.getLink();
            if (link != null && !link.trim().isEmpty()) {
                try {
                    String url = link.trim();
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "https://" + url;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.e(TAG, "Error opening URL: " + e.getMessage());
                    Toast.makeText(this, "Error opening link", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void fetchAnnouncementDetails() {
        showState(STATE_LOADING);

        // The endpoint returns a JSON array of announcements rather than a single item. The array
        // is scanned, and the first object whose "id" equals announcementId is parsed.
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                API_URL,
                null,
                response -> {
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObj = response.getJSONObject(i);
                            // If an element has no "id", getInt throws, which ends the scan and
                            // shows the parse error.
                            if (jsonObj.getInt("id") == announcementId) {
                                currentAnnouncement = parseAnnouncementFromJson(jsonObj);
                                break;
                            }
                        }

                        if (currentAnnouncement != null) {
                            displayAnnouncementDetails();
                            showState(STATE_CONTENT);
                        } else {
                            // No matching id leaves currentAnnouncement null, so a retry repeats
                            // the full scan.
                            showError("This announcement is no longer available.");
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "JSON parsing error: " + e.getMessage());
                        showError("We couldn't load this announcement. Please try again.");
                    }
                },
                error -> {
                    Log.e(TAG, "Network error: " + error.getMessage());
                    showError("No connection. Please check your internet and try again.");
                }
        );

        // The tag lets onDestroy cancel this request.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * id, heading and message are required, and getInt or getString throw if they are missing. The
     * other fields fall back to "" or 0. A missing is_active counts as active, while any value
     * other than 1 means inactive. A missing "points" array yields an empty list rather than null.
     */
    static Announcement parseAnnouncementFromJson(JSONObject jsonObj) throws JSONException {
        Announcement announcement = new Announcement();
        announcement.setId(jsonObj.getInt("id"));
        announcement.setHeading(jsonObj.getString("heading"));
        announcement.setMessage(jsonObj.getString("message"));
        announcement.setLink(jsonObj.optString("link", ""));
        announcement.setIconImage(jsonObj.optString("icon_image", ""));
        announcement.setStartDate(jsonObj.optString("start_date", ""));
        announcement.setEndDate(jsonObj.optString("end_date", ""));
        announcement.setPriority(jsonObj.optInt("priority", 0));
        announcement.setActive(jsonObj.optInt("is_active", 1) == 1);

        List<String> points = new ArrayList<>();
        JSONArray pointsArray = jsonObj.optJSONArray("points");
        if (pointsArray != null) {
            for (int i = 0; i < pointsArray.length(); i++) {
                points.add(pointsArray.getString(i));
            }
        }
        announcement.setPoints(points);

        return announcement;
    }

    private void displayAnnouncementDetails() {
        if (currentAnnouncement == null) return;

        announcementHeading.setText(currentAnnouncement.getHeading());
        announcementMessage.setText(currentAnnouncement.getMessage());
        // Make web links and e-mail addresses in the message tappable.
        announcementMessage.setLinkTextColor(Color.parseColor("#1E88E5"));
        // Runs after setText because Linkify scans the text that is currently set.
        Linkify.addLinks(announcementMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        // Formatted date followed by a relative phrase, e.g. "...  •  2 days ago".
        String startDate = currentAnnouncement.getStartDate();
        // The relative phrase is appended only when relativeTime can parse the date. For example,
        // a start date two days old gives the formatted date followed by "  •  2 days ago".
        if (startDate != null && !startDate.isEmpty()) {
            String date = currentAnnouncement.getFormattedDate();
            String relative = relativeTime(startDate);
            if (!relative.isEmpty()) {
                date = date + "  \u2022  " + relative;
            }
            announcementDate.setText(date);
            announcementDate.setVisibility(View.VISIBLE);
        } else {
            announcementDate.setVisibility(View.GONE);
        }

        // isRecent handles a null or short date itself, so the badge is simply hidden in those
        // cases.
        newBadge.setVisibility(isRecent(startDate) ? View.VISIBLE : View.GONE);

        // Theme the header card softly in the announcement's own accent color.
        float density = getResources().getDisplayMetrics().density;
        // The accent is keyed by id through the same call the list adapter makes for its cards.
        int accent = AnnouncementTheme.accentFor(currentAnnouncement.getId());
        headerCard.setBackground(AnnouncementTheme.softGradient(accent, density, 16f));
        iconTile.setBackground(AnnouncementTheme.tileBackground(accent, density));
        AnnouncementTheme.applyIcon(announcementIcon, accent);
        loadAnnouncementIcon();

        displayPoints();
    }

    /**
     * Show the action button only when the announcement actually has a link.
     */
    private void updateActionButton() {
        // Called from showState(STATE_CONTENT), so the button's visibility is refreshed each time
        // content is revealed.
        String link = currentAnnouncement != null
                ? currentAnnouncement.getLink() : null;
        boolean hasLink = link != null && !link.trim().isEmpty();
        actionButton.setVisibility(hasLink ? View.VISIBLE : View.GONE);
    }

    private void loadAnnouncementIcon() {
        // Safe to read without a null check because displayAnnouncementDetails returns early when
        // nothing is loaded.
        String iconPath = currentAnnouncement.getIconImage();

        if (iconPath != null && !iconPath.trim().isEmpty()) {
            iconPath = iconPath.trim();

            String iconUrl;
            // Full URLs are used as they are. Otherwise one leading slash is dropped before
            // appending to ICON_BASE_URL, so "/a/b.png" becomes ICON_BASE_URL + "a/b.png".
            if (iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
                iconUrl = iconPath;
            } else {
                if (iconPath.startsWith("/")) {
                    iconPath = iconPath.substring(1);
                }
                iconUrl = ICON_BASE_URL + iconPath;
            }

            // The default drawable shows while the image loads and stays if the load fails.
            Glide.with(this)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_announcement)
                    .error(R.drawable.ic_announcement)
                    .fitCenter()
                    .into(announcementIcon);
        } else {
            announcementIcon.setImageResource(R.drawable.ic_announcement);
        }
    }

    private void displayPoints() {
        // Clears rows from any earlier call, so repeated display does not duplicate points.
        pointsContainer.removeAllViews();

        // Null and blank entries are dropped and the rest are trimmed, so the count chip and
        // numbering cover visible points only. For example, ["A", " ", "B"] shows a count of 2
        // with rows numbered 1 and 2.
        List<String> points = new ArrayList<>();
        if (currentAnnouncement.getPoints() != null) {
            for (String p : currentAnnouncement.getPoints()) {
                if (p != null && !p.trim().isEmpty()) {
                    points.add(p.trim());
                }
            }
        }

        if (points.isEmpty()) {
            pointsContainer.setVisibility(View.GONE);
            return;
        }

        pointsContainer.setVisibility(View.VISIBLE);

        // Section header: "Key Points" + count chip
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, dp(14));
        titleRow.setLayoutParams(rowParams);

        TextView title = new TextView(this);
        title.setText("Key Points");
        title.setTextSize(17f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(Color.parseColor("#1F2D3D"));

        TextView count = new TextView(this);
        count.setText(String.valueOf(points.size()));
        count.setTextSize(12f);
        count.setTypeface(null, android.graphics.Typeface.BOLD);
        count.setTextColor(Color.parseColor("#2F6FDE"));
        count.setBackgroundResource(R.drawable.bg_announcement_chip);
        count.setPadding(dp(10), dp(2), dp(10), dp(2));
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        countParams.setMargins(dp(10), 0, 0, 0);
        count.setLayoutParams(countParams);

        titleRow.addView(title);
        titleRow.addView(count);
        pointsContainer.addView(titleRow);

        // The last flag removes the bottom margin from the final row only.
        for (int i = 0; i < points.size(); i++) {
            pointsContainer.addView(createPointRow(i + 1, points.get(i), i == points.size() - 1));
        }
    }

    private LinearLayout createPointRow(int number, String point, boolean last) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, last ? 0 : dp(14));
        row.setLayoutParams(params);

        TextView numberView = new TextView(this);
        numberView.setText(String.valueOf(number));
        numberView.setGravity(Gravity.CENTER);
        numberView.setTextSize(12f);
        numberView.setTypeface(null, android.graphics.Typeface.BOLD);
        numberView.setTextColor(Color.parseColor("#1E88E5"));
        numberView.setBackgroundResource(R.drawable.bg_point_number);
        // A fixed 26dp square pinned to the top keeps the number beside the first line when the
        // text wraps.
        LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(dp(26), dp(26));
        numParams.setMargins(0, 0, dp(12), 0);
        numParams.gravity = Gravity.TOP;
        numberView.setLayoutParams(numParams);

        TextView text = new TextView(this);
        text.setText(point);
        text.setTextSize(15f);
        text.setTextColor(Color.parseColor("#3C4858"));
        text.setLineSpacing(dp(3), 1f);
        // Zero width with weight 1 lets the text fill the space left of the badge and wrap inside
        // it.
        text.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f));

        row.addView(numberView);
        row.addView(text);
        return row;
    }

    private void shareAnnouncement() {
        if (currentAnnouncement == null) return;

        StringBuilder shareText = new StringBuilder();
        shareText.append(currentAnnouncement.getHeading()).append("\n\n");
        shareText.append(currentAnnouncement.getMessage());

        List<String> points = currentAnnouncement.getPoints();
        // The "Key Points:" header depends on the raw list being non-empty; blank entries are
        // skipped only afterwards, and points are bulleted rather than numbered.
        if (points != null && !points.isEmpty()) {
            shareText.append("\n\nKey Points:");
            for (String point : points) {
                if (point != null && !point.trim().isEmpty()) {
                    shareText.append("\n\u2022 ").append(point.trim());
                }
            }
        }

        String link = currentAnnouncement.getLink();
        if (link != null && !link.trim().isEmpty()) {
            shareText.append("\n\n").append(link.trim());
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentAnnouncement.getHeading());
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());

        // The chooser lets the user pick which app receives the plain-text share.
        startActivity(Intent.createChooser(shareIntent, "Share announcement"));
    }

    /**
     * Human "time ago" phrase for an announcement's start date, e.g.
     * "Today", "Yesterday", "3 days ago". Returns an empty string when the
     * date cannot be parsed.
     */
    private String relativeTime(String startDate) {
        // Only the first 10 characters are parsed as yyyy-MM-dd, so any trailing time part is
        // ignored and the date counts from midnight in the device's default time zone.
        if (startDate == null || startDate.length() < 10) return "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = format.parse(startDate.substring(0, 10));
            if (date == null) return "";

            // Days are truncated, so 47 hours after the start day's midnight gives 1, which yields
            // "Yesterday".
            long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
            // A future start date yields an empty phrase, and the caller then shows the date
            // alone.
            if (days < 0) return "";
            if (days == 0) return "Today";
            if (days == 1) return "Yesterday";
            if (days < 30) return days + " days ago";
            if (days < 365) {
                // Months are 30-day blocks, so 75 days gives "2 months ago", 364 days gives "12
                // months ago" and 365 days gives "1 year ago".
                long months = days / 30;
                return months + (months == 1 ? " month ago" : " months ago");
            }
            long years = days / 365;
            return years + (years == 1 ? " year ago" : " years ago");
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Whether the announcement was published within the last three days.
     */
    private boolean isRecent(String startDate) {
        if (startDate == null || startDate.length() < 10) return false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = format.parse(startDate.substring(0, 10));
            if (date == null) return false;
            // Age runs from the start day's local midnight, so the badge shows on that day and the
            // following two days. Future dates fail the age >= 0 check.
            long age = System.currentTimeMillis() - date.getTime();
            return age >= 0 && age <= NEW_WINDOW_MS;
        } catch (ParseException e) {
            return false;
        }
    }

    /** Converts dp units to device pixels for dynamically created views. */
    private int dp(int value) {
        // The result is rounded to whole pixels; for example, 14dp at density 2.75 gives 38.5,
        // which rounds to 39 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // UI State Management
    private void showState(int state) {
        progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        errorContainer.setVisibility(state == STATE_ERROR ? View.VISIBLE : View.GONE);
        // INVISIBLE, unlike GONE, keeps the header's layout space while loading or showing an
        // error.
        shareButton.setVisibility(state == STATE_CONTENT ? View.VISIBLE : View.INVISIBLE);
        if (state == STATE_CONTENT) {
            // Resetting alpha to 0 makes every reveal fade in over 250 ms, including one that
            // follows a retry.
            contentContainer.setAlpha(0f);
            contentContainer.setVisibility(View.VISIBLE);
            contentContainer.animate().alpha(1f).setDuration(250).start();
            updateActionButton();
        } else {
            contentContainer.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        // The message is set before the error panel becomes visible.
        errorMessage.setText(message);
        showState(STATE_ERROR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancelled Volley requests do not deliver, so no callback touches views after the
            // screen is gone.
            requestQueue.cancelAll(TAG);
            // The queue ends with the screen, so its dispatcher threads stop.
            requestQueue.stop();
        }
    }
}
