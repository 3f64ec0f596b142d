/*
 * Tests the number series game, its leaderboard, the scoreboard screen and the dashboard's top
 * scorers under Robolectric, for student 1001 on a fresh stub backend. openHub walks from the
 * dashboard tile through the games list to the game hub, and startLevel continues from the hub
 * into play. answerLevelTwo asks the game API directly for level 2's questions and types their
 * answers in. Several tests then read the stub's stored stats or the API's status to check what
 * the game saved, and one swaps the API route for a failing answer.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GamesAndScoreboardTest {
    /**
     * Address of the game API; tests call it directly through get to read the same questions and
     * status the game uses.
     */
    private static final String GAME_API = "https://games.example/app-api/gamesAPI/math_series_gameAPI.php";

    /**
     * Kept so tests can hold or replace the game API's answers and read its stored stats.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = freshBackend();
        signedIn("1001", "Asha Verma");
    }

    private static GameMathSeriesActivity openHub() {
        GamesActivity games = open(GamesActivity.class, tapTile("1001", "Games"));
        RecyclerView list = games.findViewById(R.id.gamesRecyclerView);
        assertEquals(Arrays.asList("Number Series", "Word Hunt"), texts(list, R.id.gameName));
        list.getChildAt(0).findViewById(R.id.gameCard).performClick();
        GameMathSeriesActivity hub = open(GameMathSeriesActivity.class, shadowOf(games).getNextStartedActivity());
        // Waiting for the stats area to show means every test starts from a hub whose figures are
        // on screen.
        waitFor(() -> hub.findViewById(R.id.layoutStats).getVisibility() == View.VISIBLE);
        return hub;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response as UTF-8 text; try-with-resources closes the stream even
            // when reading fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theGamesListOpensTheHubWithTheStudentsStatus() {
        GameMathSeriesActivity hub = openHub();
        View root = hub.getWindow().getDecorView();
        assertEquals("10", text(root, R.id.tvHighestScore));
        assertEquals("Level 3", text(root, R.id.tvHighestLevel));
        assertEquals("01:35", text(root, R.id.tvBestTime));
        assertEquals("Level 2", text(root, R.id.tvLastLevel));
        // Continue names the last level, 2, not the highest level, 3.
        assertEquals("Continue Level 2", text(root, R.id.btnContinue));
    }

    /** Continues the student's level from the hub. */
    private static ActivityController<NumberSeriesGamePlayActivity> startLevel() {
        GameMathSeriesActivity hub = openHub();
        hub.findViewById(R.id.btnContinue).performClick();
        // Built with buildActivity rather than open, so the test keeps the controller and can
        // drive the activity through pause, stop and destroy.
        ActivityController<NumberSeriesGamePlayActivity> game =
                Robolectric.buildActivity(NumberSeriesGamePlayActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        waitFor(() -> game.get().findViewById(R.id.layoutGame).getVisibility() == View.VISIBLE);
        return game;
    }

    /** Fills in and submits the right answers to each question of level 2. */
    private static void answerLevelTwo(NumberSeriesGamePlayActivity play) throws Exception {
        // The questions are fetched apart from the game's own request, so this relies on level 2
        // yielding the same questions each time.
        JSONArray questions = new JSONObject(get(GAME_API + "?action=generate&level=2")).getJSONArray("questions");
        for (int q = 0; q < questions.length(); q++) {
            int number = q + 1;
            // Waits for the game to show question n before filling it, keeping the answers in step
            // with the screen.
            waitForText(play, R.id.tvQuestion, "Question " + number);
            JSONArray answers = questions.getJSONObject(q).getJSONArray("correct_answer");
            ViewGroup sequence = play.findViewById(R.id.layoutSequence);
            // Only EditText children are blanks; blank advances only on those, so the k-th blank
            // gets the k-th correct answer and other children are skipped.
            for (int i = 0, blank = 0; i < sequence.getChildCount(); i++) {
                if (sequence.getChildAt(i) instanceof EditText) {
                    ((EditText) sequence.getChildAt(i)).setText(answers.get(blank++).toString());
                }
            }
            play.findViewById(R.id.btnSubmit).performClick();
        }
    }

    @Test
    public void aLevelPlayedWithRightAnswersRaisesTheLevel() throws Exception {
        NumberSeriesGamePlayActivity play = startLevel().get();
        assertEquals("Level 2", text(play.getWindow().getDecorView(), R.id.tvLevel));
        answerLevelTwo(play);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View results = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // All right answers give 100% and a score of 10, and the dialog offers level 3.
        assertEquals("100%", text(results, R.id.tvAccuracy));
        assertEquals("10", text(results, R.id.tvFinalScore));
        assertEquals("Continue to Level 3", text(results, R.id.btnContinue));

        // The backend's status confirms that the level and score were saved, not just shown.
        JSONObject status = new JSONObject(get(GAME_API + "?action=status&uid=1001")).getJSONObject("data");
        assertEquals(3, status.getInt("last_level"));
        assertEquals(10, status.getInt("last_score"));
    }

    @Test
    public void tapsDuringTheLastMoveCountOnceAndALeftGameOpensNoResults() throws Exception {
        ActivityController<NumberSeriesGamePlayActivity> game = startLevel();
        NumberSeriesGamePlayActivity play = game.get();
        answerLevelTwo(play);
        // The latch from held is counted down only after the activity is destroyed, so whatever
        // response it holds arrives at a screen that is gone.
        CountDownLatch answer = held(server, "gamesAPI/math_series_gameAPI.php");
        // These extra taps come after the last answer; the level must still end just once, with
        // the game area hidden.
        play.findViewById(R.id.btnSubmit).performClick();
        play.findViewById(R.id.btnSkip).performClick();
        waitFor(() -> play.findViewById(R.id.layoutGame).getVisibility() == View.GONE);

        // Left while the results are on their way: they are saved and no dialog opens.
        JSONObject stats = StubServer.find(server.data.getJSONArray("game_stats"), "uid", "1001");
        // Polls the stored stats for up to 500 × 10 ms, five seconds in all, until last_level
        // reaches 3.
        for (int i = 0; i < 500 && stats.getInt("last_level") != 3; i++) Thread.sleep(10);
        play.findViewById(R.id.back_button).performClick();
        // The activity is left and torn down before countDown, and the late results must then open
        // no dialog.
        game.pause().stop().destroy();
        answer.countDown();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        // The stored level and score are still 3 and 10 after the held response, so the extra taps
        // added nothing.
        assertEquals(3, stats.getInt("last_level"));
        assertEquals(10, stats.getInt("last_score"));
    }

    @Test
    public void aLevelWhoseQuestionsDoNotLoadClosesTheGame() {
        GameMathSeriesActivity hub = openHub();
        // From here on every call to the game API answers success false, so the play screen never
        // gets its questions.
        server.routes.put("gamesAPI/math_series_gameAPI.php", call -> new JSONObject().put("success", false));
        hub.findViewById(R.id.btnContinue).performClick();
        NumberSeriesGamePlayActivity play = open(NumberSeriesGamePlayActivity.class, shadowOf(hub).getNextStartedActivity());
        // Without questions the play screen finishes itself and never shows the game area.
        waitFor(play::isFinishing);
        assertEquals(View.GONE, play.findViewById(R.id.layoutGame).getVisibility());
    }

    @Test
    public void aResetStartsAgainAtLevelOneAndTheGamePlaysIt() {
        GameMathSeriesActivity hub = openHub();
        hub.findViewById(R.id.btnReset).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed reset sets the last level to 0 and the button back to Start Game, but leaves
        // the highest level at 3.
        waitForText(hub, R.id.tvLastLevel, "Level 0");
        assertEquals("Start Game", text(hub.getWindow().getDecorView(), R.id.btnContinue));
        assertEquals("Level 3", text(hub.getWindow().getDecorView(), R.id.tvHighestLevel));

        hub.findViewById(R.id.btnContinue).performClick();
        NumberSeriesGamePlayActivity play = open(NumberSeriesGamePlayActivity.class, shadowOf(hub).getNextStartedActivity());
        waitFor(() -> play.findViewById(R.id.layoutGame).getVisibility() == View.VISIBLE);
        // Starting after a reset plays level 1.
        assertEquals("Level 1", text(play.getWindow().getDecorView(), R.id.tvLevel));
    }

    @Test
    public void theLeaderboardRanksTheStudentsAndMarksTheCaller() {
        GameMathSeriesActivity hub = openHub();
        hub.findViewById(R.id.btnLeaderboard).performClick();
        NumberSeriesLeaderboardActivity board = open(NumberSeriesLeaderboardActivity.class, shadowOf(hub).getNextStartedActivity());
        // The title is the wait for the rankings to load; the podium shows the top three, while
        // the list below holds two rows.
        waitForText(board, R.id.tvLevelRankingsTitle, "Level 2 Rankings");
        View root = board.getWindow().getDecorView();
        assertEquals("Ravi Kumar", text(root, R.id.tvTop1Name));
        assertEquals("Asha Verma", text(root, R.id.tvTop2Name));
        assertEquals("Meera Nair", text(root, R.id.tvTop3Name));
        RecyclerView rows = board.findViewById(R.id.recyclerLevelBoard);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals(Arrays.asList("Asha Verma", "Ravi Kumar"), texts(rows, R.id.tvUsername));
        // The signed-in student's row has a background colour of its own, and the other row is
        // white.
        assertEquals(0xFFE8F5E9, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void theScoreboardSwitchesBoardPeriodAndSort() {
        ScoreboardActivity board = open(ScoreboardActivity.class, tapTile("1001", "Scoreboard"));
        View root = board.getWindow().getDecorView();
        // The board opens on students, all time, ranked by points.
        waitForText(board, R.id.period_label, "Student Leaderboard  ·  All time");
        assertEquals(Arrays.asList("Asha Verma", "Meera Nair", "Ravi Kumar"),
                Arrays.asList(text(root, R.id.p1_name), text(root, R.id.p2_name), text(root, R.id.p3_name)));
        assertEquals("8", text(root, R.id.p1_score));
        assertEquals("points", text(root, R.id.p1_unit));
        assertEquals("#1", text(root, R.id.user_rank));

        board.findViewById(R.id.chip_coins).performClick();
        waitForText(board, R.id.p1_unit, "coins");
        assertEquals("105", text(root, R.id.p1_score));
        // Sorted by coins, first place shows 105, the same figure as the coin history total, and
        // the third podium place is hidden.
        assertEquals(View.GONE, board.findViewById(R.id.podium_3).getVisibility());

        board.findViewById(R.id.tab_ai).performClick();
        waitForText(board, R.id.period_label, "AI Quiz Leaderboard");
        assertEquals("10", text(root, R.id.p1_score));
        // The AI quiz tab has its own label with no period, and it hides the second podium place.
        assertEquals(View.GONE, board.findViewById(R.id.podium_2).getVisibility());

        board.findViewById(R.id.tab_students).performClick();
        board.findViewById(R.id.chip_month).performClick();
        // The expected month is built from today's date in the same MMMM yyyy form that the label
        // uses.
        String month = new java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.US).format(new java.util.Date());
        waitForText(board, R.id.period_label, "Student Leaderboard  ·  " + month);
    }

    @Test
    public void logoutFromTheScoreboardEndsTheSession() {
        ScoreboardActivity board = open(ScoreboardActivity.class, "1001");
        board.findViewById(R.id.logout_button).performClick();
        Intent login = nextStarted(board);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout here also clears user_uid from UserSession, besides opening the login screen.
        assertNull(board.getSharedPreferences("UserSession", Context.MODE_PRIVATE).getString("user_uid", null));
    }

    @Test
    public void theDashboardShowsTheMonthsTopScorersAndATapOpensTheScoreboard() {
        DashboardActivity dashboard = open(DashboardActivity.class, "1001");
        RecyclerView carousel = dashboard.findViewById(R.id.carousel_recycler);
        // One width to the right is the carousel's second page, which holds the month's top
        // scorers.
        carousel.scrollBy(carousel.getWidth(), 0);
        waitFor(() -> {
            ViewGroup rows = carousel.findViewById(R.id.users_container);
            return rows != null && rows.getChildCount() == 3;
        });
        ViewGroup rows = carousel.findViewById(R.id.users_container);
        assertEquals(Arrays.asList("Asha Verma", "Meera Nair", "Ravi Kumar"), Arrays.asList(
                text(rows.getChildAt(0), R.id.user_name), text(rows.getChildAt(1), R.id.user_name), text(rows.getChildAt(2), R.id.user_name)));
        // The dashboard shows scores with a pts suffix, where the scoreboard shows points.
        assertEquals("2 pts", text(rows.getChildAt(1), R.id.user_score));
        String month = new java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.US).format(new java.util.Date());
        assertTrue(text(carousel, R.id.top_users_title).endsWith(month));

        // Tapping the scorer list opens the scoreboard for the same uid.
        carousel.findViewById(R.id.users_scroll).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ScoreboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("uid"));
    }
}
