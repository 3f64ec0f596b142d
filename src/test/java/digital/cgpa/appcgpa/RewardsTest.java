/*
 * Checks the rewards screens for student 1001 after freshBackend: coin totals and recent rewards,
 * redeeming from the catalog, cancelling a request from the history, the points history and
 * logout. Balances are traced through each step: a redeem lowers the shown coins by the reward's
 * price and a cancel restores them. The StubServer returned by freshBackend is kept so one test
 * can append a catalog entry to server.data before opening a new screen.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = freshBackend();
        signedIn("1001", "Asha Verma");
    }

    /**
     * The catalog counts as loaded at four reward rows. The test that adds a product waits for
     * five rows itself.
     */
    private static RedeemRewardActivity openRedeem() {
        RedeemRewardActivity screen = open(RedeemRewardActivity.class, "1001");
        RecyclerView rewards = screen.findViewById(R.id.rv_rewards);
        waitFor(() -> rewards.getChildCount() == 4);
        return screen;
    }

    /** Taps Redeem on the reward at this row and confirms. */
    private static void redeem(RedeemRewardActivity screen, int row) {
        RecyclerView rewards = screen.findViewById(R.id.rv_rewards);
        rewards.getChildAt(row).findViewById(R.id.btn_redeem).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void theRewardsScreenShowsTheCoinsAndRecentRewards() {
        // Reached through the dashboard tile labelled Rewards. It shows 105 remaining coins, 60
        // claimed, one request and no collect banner.
        RewardActivity screen = open(RewardActivity.class, tapTile("1001", "Rewards"));
        waitForText(screen, R.id.tv_remaining_coins, "105");
        waitForText(screen, R.id.tv_claimed_coins, "60");
        assertEquals("1", text(screen.getWindow().getDecorView(), R.id.tv_total_requests));
        assertEquals(View.GONE, screen.findViewById(R.id.banner_collect).getVisibility());
        RecyclerView recent = screen.findViewById(R.id.rv_recent_rewards);
        waitFor(() -> recent.getChildCount() == 2);
        assertEquals(Arrays.asList("Water bottle", "Notebook set"), texts(recent, R.id.tv_reward_name));
        assertEquals(Arrays.asList("Ravi Kumar", "Asha Verma"), texts(recent, R.id.tv_student_name));
        assertEquals("60 coins", text(recent.getChildAt(1), R.id.tv_points));
    }

    @Test
    public void aRedeemedRewardTakesItsPriceAndACancelGivesItBack() {
        RedeemRewardActivity screen = openRedeem();
        RecyclerView rewards = screen.findViewById(R.id.rv_rewards);
        assertEquals("105", text(screen.getWindow().getDecorView(), R.id.tv_available_points));
        // Row 2 is shown as not affordable: its button is relabelled and disabled.
        assertEquals("Not Enough Coins", text(rewards.getChildAt(2), R.id.btn_redeem));
        assertFalse(rewards.getChildAt(2).findViewById(R.id.btn_redeem).isEnabled());

        // Redeeming row 1 takes the balance from 105 to 65, a price of 40. That matches the "40
        // Points" request in the history below.
        redeem(screen, 1);
        waitForText(screen, R.id.tv_available_points, "65");
        assertTrue(ShadowToast.showedToast("Reward redeemed successfully!"));

        long threads = queueThreads();
        Intent toHistory = new Intent(screen, RewardRedeemHistoryActivity.class).putExtra("uid", "1001");
        ActivityController<RewardRedeemHistoryActivity> historyScreen =
                Robolectric.buildActivity(RewardRedeemHistoryActivity.class, toHistory).setup();
        RewardRedeemHistoryActivity history = historyScreen.get();
        RecyclerView requests = history.findViewById(R.id.recycler_reward_history);
        waitFor(() -> requests.getChildCount() == 2);
        assertEquals(Arrays.asList("Geometry box", "Notebook set"), texts(requests, R.id.tv_reward_name));
        assertEquals(Arrays.asList("Requested", "Delivered"), texts(requests, R.id.tv_status));
        assertEquals("40 Points", text(requests.getChildAt(0), R.id.tv_points_used));
        assertEquals(View.GONE, requests.getChildAt(1).findViewById(R.id.btn_cancel_request).getVisibility());

        // Cancelling the Requested row refunds its 40 coins and relabels it Cancelled. The
        // Delivered row has no cancel button.
        requests.getChildAt(0).findViewById(R.id.btn_cancel_request).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("Request cancelled. 40 coins refunded."));
        waitFor(() -> requests.getChildCount() == 2
                && Arrays.asList("Cancelled", "Delivered").equals(texts(requests, R.id.tv_status)));
        // Closing the history ends the threads that its calls ran on.
        historyScreen.pause().stop().destroy();
        waitFor(() -> queueThreads() <= threads);

        // A fresh redeem screen shows 105 again: 65 + 40 refunded.
        RedeemRewardActivity again = openRedeem();
        waitForText(again, R.id.tv_available_points, "105");
    }

    @Test
    public void aRewardTheCoinsNoLongerCoverIsRefusedWithTheServersMessage() throws Exception {
        // Both screens load at 105. The second redeems row 0, priced 60, leaving 45. The first
        // screen, still showing 105, is then refused with the server's own message, and its shown
        // balance is left unchanged.
        RedeemRewardActivity stale = openRedeem();
        redeem(openRedeem(), 0);
        waitFor(() -> ShadowToast.showedToast("Reward redeemed successfully!"));

        redeem(stale, 0);
        waitFor(() -> ShadowToast.showedToast("Not enough coins: this needs 60 and you have 45"));
        assertEquals("105", text(stale.getWindow().getDecorView(), R.id.tv_available_points));

        // A free reward is shown with its button disabled.
        server.data.getJSONArray("rewards_catalog").put(new JSONObject().put("product_id", 5)
                .put("name", "Sticker").put("price", 0).put("stock", 9).put("image", "sticker.png"));
        // A new screen fetches the catalog again, so the appended product is the fifth row. Its
        // price of 0 gets the same disabled label as an unaffordable reward.
        RecyclerView rewards = open(RedeemRewardActivity.class, "1001").findViewById(R.id.rv_rewards);
        waitFor(() -> rewards.getChildCount() == 5);
        assertEquals("Not Enough Coins", text(rewards.getChildAt(4), R.id.btn_redeem));
        assertFalse(rewards.getChildAt(4).findViewById(R.id.btn_redeem).isEnabled());
    }

    @Test
    public void thePointsHistoryListsSignedColouredAmounts() {
        RewardActivity rewards = open(RewardActivity.class, "1001");
        rewards.findViewById(R.id.card_points_activity).performClick();
        PointsActivity points = open(PointsActivity.class, shadowOf(rewards).getNextStartedActivity());
        waitForText(points, R.id.tv_total_points, "105");
        RecyclerView list = points.findViewById(R.id.rv_transactions);
        waitFor(() -> list.getChildCount() == 6);
        // Amounts are signed by direction. The five gains, 40 + 25 + 30 + 50 + 20 = 165, less the
        // 60 spent, give the 105 total.
        assertEquals(Arrays.asList("-60", "+40", "+25", "+30", "+50", "+20"), texts(list, R.id.tv_points));
        assertEquals(Arrays.asList("Reward", "Fee"), texts(list, R.id.tv_transaction_type).subList(0, 2));
        assertEquals("Dec 05, 2026", text(list.getChildAt(0), R.id.tv_date));
        // Spending is coloured holo red and earning holo green.
        int red = points.getColor(android.R.color.holo_red_dark), green = points.getColor(android.R.color.holo_green_dark);
        assertEquals(red, ((TextView) list.getChildAt(0).findViewById(R.id.tv_points)).getCurrentTextColor());
        assertEquals(green, ((TextView) list.getChildAt(1).findViewById(R.id.tv_points)).getCurrentTextColor());
    }

    @Test
    public void logoutFromRedeemingEndsTheSession() {
        RedeemRewardActivity screen = openRedeem();
        // Confirming logout starts LoginActivity and removes user_uid from the UserSession
        // preferences.
        screen.findViewById(R.id.logout_button).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(screen.getSharedPreferences("UserSession", Context.MODE_PRIVATE).getString("user_uid", null));
    }
}
