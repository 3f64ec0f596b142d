/*
 * Checks the notifications screen for student 1001, reached from the dashboard's notification
 * button, with freshBackend called before each test. The screen lists unread rows by default and
 * read rows after btnRead is tapped. Tests mark rows read or delete them, then open a new screen
 * to confirm the backend kept the change. queueThreads is sampled before some steps and checked
 * after them, so the screen's background calls must not leave extra threads behind.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        freshBackend();
        signedIn("1001", "Asha Verma");
    }

    /**
     * Goes through the dashboard click, so the intent under test is the one the dashboard builds,
     * not a hand-made one.
     */
    private static NotificationsActivity openFromDashboard() {
        DashboardActivity dashboard = open(DashboardActivity.class, "1001");
        dashboard.findViewById(R.id.notification_button).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        return open(NotificationsActivity.class, next);
    }

    /**
     * Rows arrive after the network answer, so this waits until the list is visible and holds
     * exactly count rows. Returning the same RecyclerView lets later waits watch it change.
     */
    private static RecyclerView waitForRows(NotificationsActivity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.recyclerViewNotifications);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == count);
        return list;
    }

    @Test
    public void aNotificationMarkedReadShowsAsReadAndStaysReadOnReload() {
        NotificationsActivity screen = openFromDashboard();
        RecyclerView unread = waitForRows(screen, 2);
        assertEquals(Arrays.asList("Physics test on Friday", "Fee receipt"), texts(unread, R.id.tvHeading));
        assertEquals("From: Mr. Sharma", text(unread.getChildAt(0), R.id.tvSender));
        assertEquals("From: ADMIN", text(unread.getChildAt(1), R.id.tvSender));
        assertEquals("Dec 14, 2026", text(unread.getChildAt(0), R.id.tvDate));

        // Thread count taken before marking a row read. Afterwards the count may not be higher, so
        // the call leaves no thread running.
        long threads = queueThreads();
        unread.getChildAt(0).findViewById(R.id.btnMarkAsRead).performClick();
        waitFor(() -> unread.getChildCount() == 1);
        assertTrue(queueThreads() <= threads);
        assertEquals(Collections.singletonList("Fee receipt"), texts(unread, R.id.tvHeading));
        // The read tab reuses the same RecyclerView, which now holds two rows: the one just marked
        // and the one already read.
        screen.findViewById(R.id.btnRead).performClick();
        waitFor(() -> unread.getChildCount() == 2);

        // A new screen loads from the backend. One unread row, and two read rows with the mark
        // button hidden, show the mark was stored.
        NotificationsActivity reloaded = open(NotificationsActivity.class, "1001");
        waitForRows(reloaded, 1);
        reloaded.findViewById(R.id.btnRead).performClick();
        RecyclerView read = waitForRows(reloaded, 2);
        assertEquals(Arrays.asList("Physics test on Friday", "Assignment graded"), texts(read, R.id.tvHeading));
        assertEquals(View.GONE, read.getChildAt(0).findViewById(R.id.btnMarkAsRead).getVisibility());
    }

    @Test
    public void aDeletedNotificationIsGoneOnReload() {
        NotificationsActivity screen = openFromDashboard();
        screen.findViewById(R.id.btnRead).performClick();
        RecyclerView read = waitForRows(screen, 1);
        // Deleting the only read row empties the read tab, which then shows noDataText.
        read.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        waitForText(screen, R.id.noDataText, "No read notifications");

        long threads = queueThreads();
        // Built through an ActivityController so this screen can later be destroyed explicitly.
        ActivityController<NotificationsActivity> reloading = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(screen, NotificationsActivity.class).putExtra("uid", "1001")).setup();
        NotificationsActivity reloaded = reloading.get();
        RecyclerView unread = waitForRows(reloaded, 2);
        // Both unread rows deleted before either answer arrives.
        unread.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        unread.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        waitForText(reloaded, R.id.noDataText, "No unread notifications");
        reloaded.findViewById(R.id.btnRead).performClick();
        waitForText(reloaded, R.id.noDataText, "No read notifications");
        // Closing the screen ends the threads that its calls ran on.
        reloading.pause().stop().destroy();
        waitFor(() -> queueThreads() <= threads);

        // A third screen finds no unread rows, so both deletes, sent back to back, reached the
        // backend.
        waitForText(open(NotificationsActivity.class, "1001"), R.id.noDataText, "No unread notifications");
    }
}
