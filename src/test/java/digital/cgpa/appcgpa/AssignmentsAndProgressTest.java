/*
 * Tests the assignments and progress screens under Robolectric, each against a fresh stub backend
 * with student 1001 signed in. The tests open the screens, wait for the loaded lists and compare
 * shown text with the backend's data. They cover upcoming and past assignments with their
 * statuses, the progress figures, the per-subject and monthly breakdowns, and logging out, which
 * must return to the login screen and clear the stored uid.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AssignmentsAndProgressTest {

    @Before
    public void setUp() throws Exception {
        freshBackend();
        signedIn("1001", "Asha Verma");
    }

    @Test
    public void assignmentsShowUpcomingAndPastWithTheirStatus() {
        AssignmentActivity screen = open(AssignmentActivity.class, tapTile("1001", "Assignments"));
        waitFor(() -> screen.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        RecyclerView upcoming = screen.findViewById(R.id.upcoming_assignments_recycler);
        RecyclerView past = screen.findViewById(R.id.past_assignments_recycler);
        // Rows appear only after the data has loaded, so both lists are waited on before any row
        // is read.
        waitFor(() -> upcoming.getChildCount() == 2 && past.getChildCount() == 2);
        assertEquals("(2)", text(screen.getWindow().getDecorView(), R.id.upcoming_count));
        assertEquals(Arrays.asList("Lab report: refraction", "Trigonometry worksheet"), texts(upcoming, R.id.assignment_title));
        assertEquals(Arrays.asList("Submitted", "Pending"), texts(upcoming, R.id.status_text));
        assertEquals(Arrays.asList("Overdue", "Submitted"), texts(past, R.id.status_text));
        assertEquals("No description provided", text(upcoming.getChildAt(0), R.id.assignment_description));
        assertEquals(View.VISIBLE, upcoming.getChildAt(0).findViewById(R.id.submission_info).getVisibility());
        // The submission time must read as "Submitted: " then a three-letter month, a two-digit
        // day, a comma and a four-digit year, then " at " and any time.
        assertTrue(text(upcoming.getChildAt(0), R.id.submission_info_text).matches("Submitted: \\w{3} \\d\\d, \\d{4} at .*"));
        // Never submitted: no "Submitted" row at all.
        assertEquals(View.GONE, upcoming.getChildAt(1).findViewById(R.id.submission_info).getVisibility());
        // The overdue one, likewise never submitted, hides the row too.
        assertEquals(View.GONE, past.getChildAt(0).findViewById(R.id.submission_info).getVisibility());

        screen.findViewById(R.id.logout_button).performClick();
        Intent login = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout must start the login screen with FLAG_ACTIVITY_CLEAR_TASK, so going back cannot
        // return to the signed-in screens.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void progressShowsTheFiguresComputedFromTheStudentsRecords() {
        ProgressActivity screen = open(ProgressActivity.class, tapTile("1001", "Progress"));
        View root = screen.getWindow().getDecorView();
        waitForText(screen, R.id.total_tests, "5");
        // The figures fit together: 4 of 5 tests passed gives 80.0%, 165 coins earned less 60
        // spent leaves 105, and 2 of 4 assignments gives 50.0%.
        assertEquals("4", text(root, R.id.passed_tests));
        assertEquals("80.0%", text(root, R.id.pass_rate));
        assertEquals("165", text(root, R.id.coins_earned));
        assertEquals("60", text(root, R.id.coins_spent));
        assertEquals("105", text(root, R.id.coins_balance));
        assertEquals("2 of 4 completed", text(root, R.id.assignment_completion));
        assertEquals("50.0%", text(root, R.id.assignment_rate));

        RecyclerView subjects = screen.findViewById(R.id.performance_recycler);
        waitFor(() -> subjects.getChildCount() == 3);
        assertEquals(Arrays.asList("Mathematics", "Physics", "Chemistry"), texts(subjects, R.id.subject_name));
        // Each difference is signed and has one decimal, one per subject in the order listed.
        assertEquals(Arrays.asList("+12.5%", "-1.8%", "+14.0%"), texts(subjects, R.id.difference));
        assertEquals("72.5%", text(subjects.getChildAt(0), R.id.class_score));

        RecyclerView months = screen.findViewById(R.id.monthly_coins_recycler);
        waitFor(() -> months.getChildCount() == 2);
        assertEquals(Arrays.asList("December 2026", "November 2026"), texts(months, R.id.month_name));
        // Months run newest first, and their nets, -20 and +125, add up to the 105 balance above;
        // for these two months the expand control is hidden.
        assertEquals(Arrays.asList("-20", "+125"), texts(months, R.id.net_coins));
        assertEquals(View.GONE, screen.findViewById(R.id.expand_monthly_coins).getVisibility());
    }

    @Test
    public void logoutFromProgressLeavesNoUidAndLandsOnTheLogin() {
        ProgressActivity screen = open(ProgressActivity.class, "1001");
        waitForText(screen, R.id.total_tests, "5");
        screen.findViewById(R.id.logout_button).performClick();
        Intent login = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logging out must also remove user_uid from the UserSession preferences, not just leave
        // the screen.
        assertNull(screen.getSharedPreferences("UserSession", Context.MODE_PRIVATE).getString("user_uid", null));
    }
}
