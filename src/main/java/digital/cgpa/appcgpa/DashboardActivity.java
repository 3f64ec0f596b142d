/*
 * Builds the home screen: a horizontally snapping carousel filled by a local greeting and two
 * network calls, a grid of tiles that open other screens with the same uid, an announcements list
 * and a popup check. Every request goes through one Volley queue, created in onCreate before any
 * loader runs and stopped in onDestroy; Volley delivers each response on the main thread, where it
 * fills its adapter. A failed carousel call changes nothing on screen, while a failed
 * announcements call shows the empty view.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The home screen, opened by LoginActivity and the bottom bar with the "uid" extra. It joins the
 * parts that nothing else starts.
 */
public class DashboardActivity extends AppCompatActivity implements DashboardPopupManager.ActionHandler {

    private static final String SCOREBOARD_URL = "https://app.example/app-api/newGetScoreDataAPI.php";
    private static final String SUMMARY_URL = "https://campus-portal.example/app-api/getDashboardSummary.php";
    private static final String ANNOUNCEMENTS_URL = "https://announcements.example/app-api/getAnnouncements.php";
    /**
     * Upper bound on carousel rows; a longer list from the server is cut to this many.
     */
    private static final int TOP_SCORERS = 5;

    private String uid;
    private CarouselAdapter carouselAdapter;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        uid = getIntent().getStringExtra("uid");
        // Must be created before setupCarousel and loadAnnouncements, both of which add requests
        // to it.
        requestQueue = Volley.newRequestQueue(this);

        setupCarousel();
        setupNavigationGrid();
        findViewById(R.id.notification_button).setOnClickListener(v -> open(NotificationsActivity.class));
        BottomNavigationActivity.setupBottomNavigation(this, "DashboardActivity");
        loadAnnouncements();
        // This activity is also the popup's ActionHandler, so a popup's main button comes back to
        // onPrimaryAction.
        new DashboardPopupManager(this, uid, this).load();
    }

    /** A coin reward's button opens the rewards; an update's opens its download link. */
    @Override
    public void onPrimaryAction(DashboardPopupManager.Popup popup) {
        // Any other popup type, and an update whose apkName is empty, does nothing.
        if ("coin_reward".equals(popup.type)) {
            open(RewardActivity.class);
        } else if ("app_update".equals(popup.type) && !popup.apkName.isEmpty()) {
            // apkName is opened as a URI, so the system picks the app that handles that link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(popup.apkName)));
        }
    }

    private void loadAnnouncements() {
        RecyclerView list = findViewById(R.id.announcements_recycler_view);
        View loading = findViewById(R.id.announcements_loading);
        View empty = findViewById(R.id.no_announcements);
        // The adapter holds this list, so the response handler adds to it and then notifies.
        List<Announcement> announcements = new ArrayList<>();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setNestedScrollingEnabled(false);
        list.setAdapter(new AnnouncementAdapter(this, announcements, announcement -> startActivity(
                new Intent(this, AnnouncementActivity.class).putExtra("announcement", announcement))));
        // A JSON array is expected at the top level; each element is read by
        // AnnouncementActivity.parseAnnouncementFromJson.
        requestQueue.add(new JsonArrayRequest(Request.Method.GET, ANNOUNCEMENTS_URL, null, response -> {
            loading.setVisibility(View.GONE);
            try {
                for (int i = 0; i < response.length(); i++) {
                    announcements.add(AnnouncementActivity.parseAnnouncementFromJson(response.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // The announcements parsed so far are shown.
            }
            // Runs after a parse error as well, so the rows parsed before it are shown.
            list.getAdapter().notifyDataSetChanged();
            empty.setVisibility(announcements.isEmpty() ? View.VISIBLE : View.GONE);
        }, error -> {
            // On a network or server error the spinner is hidden and the empty view stands in for
            // the list.
            loading.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }));
    }

    /** One tile for each screen that nothing else opens. */
    private void setupNavigationGrid() {
        // Tiles are added in this order, which is their order in the grid.
        GridLayout grid = findViewById(R.id.navigation_grid);
        addTile(grid, "Subjects", R.drawable.ic_book, SubjectActivity.class);
        addTile(grid, "Assignments", R.drawable.ic_assignment, AssignmentActivity.class);
        addTile(grid, "Progress", R.drawable.ic_progress, ProgressActivity.class);
        addTile(grid, "Rewards", R.drawable.ic_rewards, RewardActivity.class);
        addTile(grid, "Scoreboard", R.drawable.ic_scoreboard, ScoreboardActivity.class);
        addTile(grid, "Games", R.drawable.ic_games, GamesActivity.class);
    }

    private void addTile(GridLayout grid, String label, int icon, Class<?> screen) {
        TextView tile = new TextView(this);
        tile.setText(label);
        tile.setGravity(Gravity.CENTER);
        tile.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        // Converts 12 dp to pixels; at a density of 2.0 this is 24 px on each side.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        tile.setPadding(padding, padding, padding, padding);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // A weight of 1 and a width of 0 make the columns share the grid's width equally.
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.width = 0;
        tile.setLayoutParams(params);
        tile.setOnClickListener(v -> open(screen));
        grid.addView(tile);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen).putExtra("uid", uid));
    }

    private void setupCarousel() {
        RecyclerView carousel = findViewById(R.id.carousel_recycler);
        // Only the second callback does anything, opening the scoreboard; the other three are
        // empty.
        carouselAdapter = new CarouselAdapter(() -> { }, () -> open(ScoreboardActivity.class), () -> { }, () -> { });
        carousel.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        carousel.setAdapter(carouselAdapter);
        new PagerSnapHelper().attachToRecyclerView(carousel);
        // Starts on a greeting page far from both ends, so the carousel scrolls either way.
        int middle = Integer.MAX_VALUE / 2;
        // Lands on a multiple of pageCount, the same page as position zero; with a page count of
        // 4, 1073741823 % 4 is 3, so the carousel starts at 1073741820.
        carousel.scrollToPosition(middle - middle % carouselAdapter.pageCount());

        SharedPreferences session = getSharedPreferences("UserSession", MODE_PRIVATE);
        // The hour is 0 to 23 on the device clock: 11 gives morning, 12 to 16 give afternoon, and
        // 17 onward gives evening.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting;
        int icon, tint;
        if (hour < 12) {
            greeting = "Good Morning";
            icon = R.drawable.ic_morning;
            tint = ContextCompat.getColor(this, R.color.orange_primary);
        } else if (hour < 17) {
            greeting = "Good Afternoon";
            icon = R.drawable.ic_afternoon;
            tint = ContextCompat.getColor(this, R.color.orange_500);
        } else {
            greeting = "Good Evening";
            icon = R.drawable.ic_evening;
            tint = ContextCompat.getColor(this, R.color.indigo_500);
        }
        // A missing username or last login in the session shows as an empty string.
        carouselAdapter.setGreeting(greeting, icon, tint,
                session.getString("username", ""), session.getString("last_login", ""));
        loadTopScorers();
        // Both loaders answer asynchronously, so the greeting page shows before either result
        // arrives.
        loadSummary();
    }

    /** The carousel's top-scorers page: this month's quiz points on the regular board. */
    private void loadTopScorers() {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", uid);
            body.put("board", "regular");
            body.put("period", "month");
            body.put("sort_by", "points");
        } catch (JSONException e) {
            // If the body cannot be built, no request is sent and the page keeps its empty state.
            return;
        }
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, SCOREBOARD_URL, body, response -> {
            try {
                JSONObject data = response.getJSONObject("data");
                JSONArray students = data.getJSONArray("top_students");
                List<CarouselAdapter.TopUser> users = new ArrayList<>();
                // Eight students from the server give five rows and three give three; rank comes
                // from the server, not from the position.
                for (int i = 0; i < Math.min(students.length(), TOP_SCORERS); i++) {
                    JSONObject s = students.getJSONObject(i);
                    users.add(new CarouselAdapter.TopUser(s.getInt("rank"), s.getString("name"), s.getInt("total_points")));
                }
                // The period label falls back to "This month" when the server sends none.
                carouselAdapter.setUsers(users, data.optString("period_label", "This month"));
            } catch (JSONException e) {
                // The page keeps its empty state.
            }
        }, error -> { }));
    }

    /** The carousel's attendance and class-schedule page. */
    private void loadSummary() {
        // Attendance and schedule objects are both required, and so are percentage, present,
        // absent, month_label and has_timing; a missing one throws and nothing is set.
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, SUMMARY_URL + "?uid=" + uid, null, response -> {
            try {
                JSONObject attendance = response.getJSONObject("attendance");
                JSONObject schedule = response.getJSONObject("schedule");
                List<String> lines = new ArrayList<>();
                // A missing "lines" array leaves the list empty; the other optional fields fall
                // back to "" or false.
                JSONArray lineArray = schedule.optJSONArray("lines");
                for (int i = 0; lineArray != null && i < lineArray.length(); i++) lines.add(lineArray.getString(i));
                carouselAdapter.setSummary(
                        new CarouselAdapter.AttendanceInfo(attendance.getDouble("percentage"),
                                attendance.getInt("present"), attendance.getInt("absent"),
                                attendance.getString("month_label")),
                        new CarouselAdapter.ClassInfo(schedule.getBoolean("has_timing"),
                                schedule.optBoolean("is_today"), schedule.optBoolean("ongoing"),
                                schedule.optString("day_label"), schedule.optString("date_display"),
                                schedule.optString("start_time"), schedule.optString("end_time"), lines,
                                schedule.optString("type"), schedule.optString("message")));
            } catch (JSONException e) {
                // The page keeps its loading state.
            }
        }, error -> { }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own queue ends with it, so its dispatcher threads stop.
        requestQueue.stop();
    }
}
