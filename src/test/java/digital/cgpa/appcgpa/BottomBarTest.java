/*
 * Tests the bottom navigation bar and the coin history screen under Robolectric, for signed-in
 * student 1001. The tap helper presses a tab, checks that the next started screen is the expected
 * one and carries the uid, and returns its intent. One test chains it from the dashboard to PrepAI
 * to history and back home, checking on each screen that pressing its own tab starts nothing. The
 * other checks the transaction list, its count and total, and the quiz filter.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {

    @Before
    public void setUp() throws Exception {
        freshBackend();
        signedIn("1001", "Asha Verma");
    }

    /**
     * Returns the intent so the caller can open the screen it names and keep walking the bar from
     * there.
     */
    private static Intent tap(Activity screen, int tab, Class<?> expected) {
        screen.findViewById(tab).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("uid"));
        return next;
    }

    @Test
    public void eachTabOpensItsScreenAndTheCurrentTabDoesNothing() {
        DashboardActivity dashboard = open(DashboardActivity.class, "1001");
        dashboard.findViewById(R.id.nav_home).performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        ActivityPrepAI prepAI = open(ActivityPrepAI.class, tap(dashboard, R.id.nav_prepai, ActivityPrepAI.class));
        prepAI.findViewById(R.id.nav_prepai).performClick();
        assertNull(shadowOf(prepAI).getNextStartedActivity());

        CoinHistoryActivity history = open(CoinHistoryActivity.class,
                tap(prepAI, R.id.nav_history, CoinHistoryActivity.class));
        history.findViewById(R.id.nav_history).performClick();
        assertNull(shadowOf(history).getNextStartedActivity());
        tap(history, R.id.nav_home, DashboardActivity.class);
    }

    @Test
    public void coinHistoryListsTheTransactionsWithTheTotalAndFilters() {
        CoinHistoryActivity history = open(CoinHistoryActivity.class, "1001");
        waitForText(history, R.id.tvTransactionCount, "6");
        assertEquals("105", text(history.getWindow().getDecorView(), R.id.tvTotalCoins));
        RecyclerView list = history.findViewById(R.id.recyclerViewTransactions);
        // Waiting for the adapter count alone is not enough; rows must also be laid out before
        // they can be read.
        waitFor(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 1);
        assertEquals("Reward Redeemed", text(list.getChildAt(0), R.id.tvTransactionType));
        assertEquals("-60", text(list.getChildAt(0), R.id.tvCoins));
        assertEquals("+40", text(list.getChildAt(1), R.id.tvCoins));

        history.findViewById(R.id.btnFilterQuiz).performClick();
        waitFor(() -> list.getChildCount() == 1);
        // The quiz filter narrows the list and its count to one while the total stays 105, so the
        // total does not follow the filter.
        assertEquals("1", text(history.getWindow().getDecorView(), R.id.tvTransactionCount));
        assertEquals(Arrays.asList("Passed Chemistry quiz"), texts(list, R.id.tvDescription));
        assertEquals("105", text(history.getWindow().getDecorView(), R.id.tvTotalCoins));
    }
}
