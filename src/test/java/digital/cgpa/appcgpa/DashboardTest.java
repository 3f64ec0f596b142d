/*
 * Tests the dashboard under Robolectric against a fresh stub backend. They cover the announcement
 * list and its detail screen, the queue of popups, a coin reward popup, a mandatory update dialog,
 * and the carousel's attendance and next-class page. Popup helpers wait for the latest shown
 * dialog and read from it, while summaryPage scrolls the carousel to its third page and waits for
 * the schedule to load. Some tests change the stub's data before opening the screen, and some
 * expected values are computed from that same data or from today's date.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Kept so tests can edit the backend's data, such as the release record, or read it, such as
     * the attendance list.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = freshBackend();
        // The popup test checks which popups come back after being closed, so the popup manager's
        // session is reset along with the backend before every test.
        DashboardPopupManager.resetSession();
    }

    private static Dialog popup() {
        // Returns only once a dialog is showing, so callers may click right after; each call
        // fetches the latest dialog again, which changes as popups follow one another.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String popupTitle() {
        return text(popup().getWindow().getDecorView(), R.id.popupTitle);
    }

    @Test
    public void theAnnouncementsAreListedAndOneOpensWithItsTextAndLink() {
        signedIn("1001", "Asha Verma");
        DashboardActivity dashboard = open(DashboardActivity.class, "1001");
        RecyclerView list = dashboard.findViewById(R.id.announcements_recycler_view);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, dashboard.findViewById(R.id.announcements_loading).getVisibility());
        assertEquals(Arrays.asList("Annual sports day", "Library week", "Exam timetable published"),
                texts(list, R.id.announcement_heading));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.announcement_new_badge).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.announcement_new_badge).getVisibility());

        list.getChildAt(0).performClick();
        AnnouncementActivity detail = open(AnnouncementActivity.class, shadowOf(dashboard).getNextStartedActivity());
        View root = detail.getWindow().getDecorView();
        assertEquals("Annual sports day", text(root, R.id.announcement_heading));
        assertTrue(text(root, R.id.announcement_message).startsWith("Sports day is this Friday"));
        assertTrue(text(root, R.id.announcement_date).endsWith("Yesterday"));
        // The action button opens the announcement's link through an ACTION_VIEW intent rather
        // than a screen of the app.
        detail.findViewById(R.id.action_button).performClick();
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://campus-portal.example/sports-day", link.getDataString());
    }

    @Test
    public void popupsShowOneAtATimeAndAClosedOneIsNotServedAgain() {
        open(DashboardActivity.class, LoginTest.signInAndFollow("ravi", "Ravi@2024"));
        // This account signs in through the login flow, and the fee overdue popup comes first,
        // with its late fee note shown.
        assertEquals("Fee Overdue", popupTitle());
        assertTrue(text(popup().getWindow().getDecorView(), R.id.popupMessage).contains("overdue by 3 days"));
        assertEquals(View.VISIBLE, popup().findViewById(R.id.lateFeeNote).getVisibility());

        popup().findViewById(R.id.closeButton).performClick();
        // Closing one popup brings up the next: Fee Reminder, then Feedback Time after Fee
        // Reminder's secondary button.
        waitFor(() -> "Fee Reminder".equals(popupTitle()));
        popup().findViewById(R.id.secondaryButton).performClick();
        waitFor(() -> popupTitle() != null && popupTitle().startsWith("Feedback Time"));

        // A second sign-in shows Fee Reminder first: Fee Overdue, closed with its close button, is
        // not served again, while Fee Reminder, left through its secondary button, returns.
        open(DashboardActivity.class, LoginTest.signInAndFollow("ravi", "Ravi@2024"));
        waitFor(() -> "Fee Reminder".equals(popupTitle()));
    }

    @Test
    public void aCoinRewardPopupOpensTheRewards() {
        DashboardActivity dashboard = open(DashboardActivity.class, "1003");
        Dialog reward = popup();
        assertEquals("+15 Coins", text(reward.getWindow().getDecorView(), R.id.rewardCoins));
        // Student 1003's reward shows the coins just earned and the new total, and its primary
        // button leads to the rewards screen with the uid.
        assertEquals("25", text(reward.getWindow().getDecorView(), R.id.rewardTotalCoins));
        reward.findViewById(R.id.primaryButton).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1003", next.getStringExtra("uid"));
    }

    @Test
    public void aMandatoryUpdateCannotBeDismissed() throws Exception {
        // Raising the release to code 2 with a minimum supported code of 2 is the only change this
        // test makes to turn the update into a mandatory one.
        server.data.getJSONObject("app_release").put("version_code", 2).put("version_number", "1.1")
                .put("min_supported_code", 2);
        DashboardActivity dashboard = open(DashboardActivity.class, "1001");
        Dialog update = popup();
        assertEquals("App Update Available!", popupTitle());
        assertEquals(View.GONE, update.findViewById(R.id.closeButton).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.secondaryButton).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.whatsNewCard).getVisibility());

        // A full back press, down then up, must leave the dialog showing.
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true);
        assertTrue(update.isShowing());
        update.findViewById(R.id.primaryButton).performClick();
        Intent download = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("https://campus-portal.example/downloads/cgpa-app.apk", download.getDataString());
        // Opening the download link must not dismiss a mandatory update either.
        assertTrue(update.isShowing());
    }

    /** The carousel's third page once its summary has arrived. */
    private static View summaryPage(String uid) {
        RecyclerView carousel = open(DashboardActivity.class, uid).findViewById(R.id.carousel_recycler);
        // Scrolling two widths moves from the first page to the third; the carousel itself is
        // returned, so lookups search all its children rather than one page.
        carousel.scrollBy(2 * carousel.getWidth(), 0);
        // The schedule line reads Loading... until the summary arrives, so the wait rejects both a
        // missing text and that placeholder.
        waitFor(() -> text(carousel, R.id.schedule_time) != null
                && !"Loading...".equals(text(carousel, R.id.schedule_time)));
        return carousel;
    }

    @Test
    public void theThirdCarouselPageShowsThisMonthsAttendanceAndTheNextClass() throws Exception {
        Calendar day = Calendar.getInstance();
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(day.getTime());
        int present = 0, absent = 0;
        JSONArray records = server.data.getJSONArray("attendance");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Counts only student 1001's records dated in the current month; any status other than
            // present counts as absent.
            if (!record.getString("uid").equals("1001") || !record.getString("date").startsWith(month)) continue;
            if (record.getString("status").equals("present")) present++;
            else absent++;
        }
        View page = summaryPage("1001");
        // The expected percent is present over all records, rounded to a whole number: 3 present
        // and 1 absent would give 75%.
        assertEquals(String.format(Locale.US, "%.0f%%", present * 100.0 / (present + absent)),
                text(page, R.id.attendance_percent));
        assertEquals(present + " Present · " + absent + " Absent", text(page, R.id.attendance_counts));
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.US).format(day.getTime()), text(page, R.id.attendance_month));

        day.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("TOMORROW", text(page, R.id.schedule_title));
        assertEquals(new SimpleDateFormat("EEE, d MMM", Locale.US).format(day.getTime()), text(page, R.id.schedule_date));
        assertEquals("02:00 PM – 03:00 PM", text(page, R.id.schedule_time));
        assertEquals("UPCOMING", text(page, R.id.schedule_status));
        assertEquals("📘 Mathematics", text(page, R.id.schedule_line1_subject));
        assertEquals("Trigonometry", text(page, R.id.schedule_line1_chapter));
        assertEquals("📘 Physics", text(page, R.id.schedule_line2_subject));
        assertEquals("+1 more", text(page, R.id.schedule_more));

        // Student 1002's next class has no timing, which the page shows as Timing not set.
        assertEquals("Timing not set", text(summaryPage("1002"), R.id.schedule_time));
    }
}
