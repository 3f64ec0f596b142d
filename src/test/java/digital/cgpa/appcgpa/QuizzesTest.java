/*
 * Drives the quiz features for student 1001 through Robolectric: the assigned quiz list reached
 * from ActivityPrepAI, taking and submitting a quiz, the result and review screens, the rank
 * dialog, and generating a practice quiz by term, subject and chapter. Each test starts from
 * freshBackend. The StubServer it returns is kept so a test can hold back one endpoint's answer
 * with held. Helpers open screens by clicking the buttons a user would, then follow the next
 * started intent, so tests check both what is shown and what is passed on. Several tests sample
 * queueThreads before closing a screen or dialog and wait for the count to drop, which checks that
 * background calls end with their screen.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuizzesTest {

    /**
     * Kept from setUp so a test can delay an endpoint's answer with held.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = freshBackend();
        signedIn("1001", "Asha Verma");
    }

    /**
     * The screen counts as loaded once the attempted list has rows and settle has been called, so
     * both lists are filled before a test reads them.
     */
    private static TakeQuizActivity openAssigned() {
        ActivityPrepAI prepAI = open(ActivityPrepAI.class, "1001");
        prepAI.findViewById(R.id.assigned_quizzes_card).performClick();
        TakeQuizActivity screen = open(TakeQuizActivity.class, shadowOf(prepAI).getNextStartedActivity());
        RecyclerView attempted = screen.findViewById(R.id.attempted_recycler_view);
        waitFor(() -> attempted.getChildCount() > 0);
        settle();
        return screen;
    }

    /**
     * Always takes the first pending row. The attempt counts as ready once quiz_layout is visible;
     * the abandoned-attempt test shows that layout stays GONE when questions never arrive.
     */
    private static QuizAttemptActivity startQuiz(TakeQuizActivity screen) {
        RecyclerView pending = screen.findViewById(R.id.not_attempted_recycler_view);
        pending.getChildAt(0).findViewById(R.id.take_quiz_button).performClick();
        QuizAttemptActivity attempt = open(QuizAttemptActivity.class, shadowOf(screen).getNextStartedActivity());
        waitFor(() -> attempt.findViewById(R.id.quiz_layout).getVisibility() == View.VISIBLE);
        return attempt;
    }

    /** Picks the option with this text on the question shown. */
    private static void choose(QuizAttemptActivity attempt, String option) {
        RadioGroup options = attempt.findViewById(R.id.options_group);
        // Clicks every button whose text matches instead of stopping at the first. With no match
        // nothing is clicked and the question stays unanswered.
        for (int i = 0; i < options.getChildCount(); i++) {
            RadioButton button = (RadioButton) options.getChildAt(i);
            if (button.getText().toString().equals(option)) button.performClick();
        }
    }

    /**
     * Checks both the type and isShowing, so a dismissed dialog or a dialog of another kind is
     * never returned.
     */
    private static AlertDialog latestDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theAssignedListShowsPendingAndAttemptedQuizzes() {
        TakeQuizActivity screen = openAssigned();
        RecyclerView pending = screen.findViewById(R.id.not_attempted_recycler_view);
        RecyclerView attempted = screen.findViewById(R.id.attempted_recycler_view);
        // The second pending quiz is upcoming, so its button reads Not Available Yet and is
        // disabled.
        assertEquals(Arrays.asList("Algebra basics", "Light and lenses"), texts(pending, R.id.quiz_title));
        assertEquals(Arrays.asList("Available", "Upcoming"), texts(pending, R.id.status_text));
        assertEquals(Arrays.asList("Take Quiz", "Not Available Yet"), texts(pending, R.id.take_quiz_button));
        assertFalse(pending.getChildAt(1).findViewById(R.id.take_quiz_button).isEnabled());

        // The count reads 6 while only 5 rows are shown, so the attempted list is paged. The next
        // test loads the sixth row.
        assertEquals("6", text(screen.getWindow().getDecorView(), R.id.attempted_count));
        assertEquals(5, attempted.getChildCount());
        assertEquals("Number systems", text(attempted.getChildAt(0), R.id.quiz_title));
        assertEquals("Passed", text(attempted.getChildAt(0), R.id.status_text));
        assertEquals("100.0%", text(attempted.getChildAt(0), R.id.score_percentage_text));
        assertEquals("2 min 20 sec", text(attempted.getChildAt(0), R.id.duration_text));
        assertEquals("View Results", text(attempted.getChildAt(0), R.id.take_quiz_button));
        assertEquals("Failed", text(attempted.getChildAt(1), R.id.status_text));
    }

    @Test
    public void loadMorePagesTheAttemptedListAndAReloadShowsTheButtonReady() {
        TakeQuizActivity screen = openAssigned();
        RecyclerView attempted = screen.findViewById(R.id.attempted_recycler_view);
        View loadMore = screen.findViewById(R.id.load_more_button);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        // One click brings the list to all 6 attempts. Load More then hides because nothing is
        // left to load.
        loadMore.performClick();
        waitFor(() -> attempted.getChildCount() == 6);
        assertEquals("Motion graphs", text(attempted.getChildAt(5), R.id.quiz_title));
        assertEquals(View.GONE, loadMore.getVisibility());

        // Refresh resets paging: back to 5 rows, with the button shown, enabled and labelled Load
        // More again rather than left in a loading state.
        screen.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> loadMore.getVisibility() == View.VISIBLE && attempted.getChildCount() == 5);
        assertTrue(loadMore.isEnabled());
        assertEquals("Load More", text(loadMore, R.id.load_more_button));
    }

    @Test
    public void theRankDialogListsTheQuizRanking() {
        TakeQuizActivity screen = openAssigned();
        long threads = queueThreads();
        RecyclerView attempted = screen.findViewById(R.id.attempted_recycler_view);
        // Rank on the first attempted quiz opens a dialog whose list fills later. The current
        // student is tagged (You) and placed #2 of 3.
        attempted.getChildAt(0).findViewById(R.id.rank_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup list = dialog.findViewById(R.id.rank_list);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Meera Nair", text(list.getChildAt(0), R.id.rank_row_name));
        assertEquals("Asha Verma (You)", text(list.getChildAt(1), R.id.rank_row_name));
        assertEquals("Ravi Kumar", text(list.getChildAt(2), R.id.rank_row_name));
        assertEquals("#2", text(dialog.getWindow().getDecorView(), R.id.rank_my_number));
        assertEquals("ALL STUDENTS", text(dialog.getWindow().getDecorView(), R.id.rank_top_label));

        // Closing the dialog ends the threads that its calls ran on.
        dialog.findViewById(R.id.rank_close).performClick();
        waitFor(() -> queueThreads() <= threads);
    }

    @Test
    public void anAttemptIsScoredFromTheRightAnswersAndReviewed() {
        // Answers are looked up by the question text shown, so the test works whatever order the
        // questions come in.
        QuizAttemptActivity attempt = startQuiz(openAssigned());
        Map<String, String> answers = Map.of(
                "What is x if 2x + 3 = 11?", "4",
                "(a + b)^2 equals", "a^2 + 2ab + b^2",
                "Is 0 an even number?", "False");
        // Next is clicked after the first two questions and Submit after the third. The positive
        // button of the confirmation dialog then submits.
        for (int i = 0; i < 3; i++) {
            choose(attempt, answers.get(text(attempt.getWindow().getDecorView(), R.id.question_text)));
            attempt.findViewById(i < 2 ? R.id.next_button : R.id.submit_button).performClick();
        }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent toResult = nextStarted(attempt);
        QuizResultActivity result = open(QuizResultActivity.class, toResult);
        View root = result.getWindow().getDecorView();
        // Two of three right: 2 ÷ 3 = 0.6667, shown to one decimal as 66.7%. That score still gets
        // the Congratulations title and +15 coins.
        assertEquals("2/3", text(root, R.id.score_text));
        assertEquals("66.7%", text(root, R.id.score_percent_text));
        assertEquals("Congratulations!", text(root, R.id.result_title));
        assertEquals("+15 Coins", text(root, R.id.coins_earned_text));
        // The review title loads after the screen opens, hence the wait. The single wrong answer,
        // False, is shown with True as correct.
        waitForText(result, R.id.wrong_answers_title, "Review Wrong Answers (1)");
        assertEquals("False", text(root, R.id.your_answer_text));
        assertEquals("True", text(root, R.id.correct_answer_text));

        // Opens review directly with the attempt_id the result intent carried; getIntExtra gives 0
        // if it is missing.
        Intent review = new Intent().putExtra("attempt_id", toResult.getIntExtra("attempt_id", 0));
        QuizReviewActivity reviewScreen = open(QuizReviewActivity.class,
                review.setClassName("digital.cgpa.appcgpa", QuizReviewActivity.class.getName()));
        waitForText(reviewScreen, R.id.correct_count, "2");
        RecyclerView questions = reviewScreen.findViewById(R.id.questions_recycler_view);
        waitFor(() -> questions.getChildCount() == 3);
        // The third review row shows 0.0 of 1 point.
        assertEquals("Points: 0.0/1", text(questions.getChildAt(2), R.id.points_text));
    }

    @Test
    public void aGeneratedPracticeQuizOpensWithItsQuestions() {
        ActivityPrepAI prepAI = open(ActivityPrepAI.class, "1001");
        prepAI.findViewById(R.id.generate_quiz_card).performClick();
        ActivityController<QuizSubjectListActivity> subjects =
                Robolectric.buildActivity(QuizSubjectListActivity.class, shadowOf(prepAI).getNextStartedActivity()).setup();
        QuizSubjectListActivity list = subjects.get();
        View root = list.getWindow().getDecorView();
        // The remaining attempts, 2, and the limit text " / 5" sit in separate views.
        waitForText(list, R.id.remaining_attempts_text, "2");
        assertEquals(" / 5", text(root, R.id.remaining_limit_text));
        RecyclerView terms = list.findViewById(R.id.terms_recycler_view);
        waitFor(() -> terms.getChildCount() == 3);
        assertEquals(Arrays.asList("1st Term", "2nd Term", "3rd Term"), texts(terms, R.id.term_name_text));

        // 1st Term, open: Mathematics shows Real Numbers at its daily limit; Physics shows Motion completed.
        RecyclerView firstSubjects = terms.getChildAt(0).findViewById(R.id.subjects_recycler_view);
        assertEquals(Arrays.asList("Mathematics", "Physics", "Chemistry"), texts(firstSubjects, R.id.subject_name_text));
        assertEquals("Daily Limit Reached", chapterButton(terms, 0, 0, 0));
        assertEquals("Completed ✓", chapterButton(terms, 0, 1, 0));
        // Closed, the term that was shown open turns its arrow back to 0°.
        terms.getChildAt(0).findViewById(R.id.term_header).performClick();
        assertEquals(0f, terms.getChildAt(0).findViewById(R.id.expand_icon).getRotation(), 0f);
        // The second term's first chapter is open to take. chapterButton opens the term and
        // subject rows as needed.
        assertEquals("Take Quiz", chapterButton(terms, 1, 0, 0));
        RecyclerView chapters = ((RecyclerView) terms.getChildAt(1).findViewById(R.id.subjects_recycler_view))
                .getChildAt(0).findViewById(R.id.chapters_recycler_view);
        assertEquals("Trigonometry", text(chapters.getChildAt(0), R.id.chapter_name_text));
        chapters.getChildAt(0).findViewById(R.id.take_quiz_button).performClick();

        // The chapter's button starts GenerateQuizActivity with chapter_id C3, the Trigonometry
        // row clicked above.
        Intent toGenerate = nextStarted(list);
        assertEquals("C3", toGenerate.getStringExtra("chapter_id"));
        GenerateQuizActivity generate = open(GenerateQuizActivity.class, toGenerate);
        ((SeekBar) generate.findViewById(R.id.question_count_seeker)).setProgress(5);
        generate.findViewById(R.id.generate_button).performClick();
        QuizAttemptActivity attempt = open(QuizAttemptActivity.class, nextStarted(generate));
        waitFor(() -> attempt.findViewById(R.id.quiz_layout).getVisibility() == View.VISIBLE);
        assertEquals("Trigonometry practice quiz", text(attempt.getWindow().getDecorView(), R.id.quiz_title_text));
        assertEquals("Question 1 of 5", text(attempt.getWindow().getDecorView(), R.id.question_number_text));

        // The subject list, once closed, ends the threads that its calls ran on.
        long threads = queueThreads();
        subjects.pause().stop().destroy();
        // Destroying the subject list must bring the count at least four below its level just
        // before.
        waitFor(() -> queueThreads() <= threads - 4);
    }

    /**
     * Opens the term and subject rows, again after a reload closes them, and returns the label of
     * the chapter's button.
     */
    private static String chapterButton(RecyclerView terms, int term, int subject, int chapter) {
        // One-element array, so the lambda passed to waitFor can hand the label back out.
        String[] label = new String[1];
        // Each pass finds the rows again, because a reload can rebuild them. A header is clicked
        // only when its list is hidden, so an open row is never closed. The lambda returns false
        // until the chapter row exists and has a label.
        waitFor(() -> {
            View termRow = terms.getChildAt(term);
            RecyclerView subjects = termRow.findViewById(R.id.subjects_recycler_view);
            if (subjects.getVisibility() != View.VISIBLE) termRow.findViewById(R.id.term_header).performClick();
            View subjectRow = subjects.getChildAt(subject);
            if (subjectRow == null) return false;
            RecyclerView chapters = subjectRow.findViewById(R.id.chapters_recycler_view);
            if (chapters.getVisibility() != View.VISIBLE) subjectRow.findViewById(R.id.subject_header).performClick();
            View row = chapters.getChildAt(chapter);
            label[0] = row == null ? null : text(row, R.id.take_quiz_button);
            return label[0] != null;
        });
        return label[0];
    }

    @Test
    public void anAbandonedAttemptCountsAsAttemptedAndCannotBeRestarted() {
        TakeQuizActivity screen = openAssigned();
        // Left before its questions arrive, a quiz shows none and runs no timer.
        CountDownLatch questions = held(server, "getQuizQuestions.php");
        Intent first = new Intent(screen, QuizAttemptActivity.class).putExtra("uid", "1001").putExtra("quiz_id", "Q1");
        ActivityController<QuizAttemptActivity> left = Robolectric.buildActivity(QuizAttemptActivity.class, first).setup();
        left.get().getOnBackPressedDispatcher().onBackPressed();
        left.pause().stop().destroy();
        questions.countDown();
        settle();
        assertEquals(View.GONE, left.get().findViewById(R.id.quiz_layout).getVisibility());

        // Backing out of a started quiz asks for confirmation. Its positive button finishes the
        // screen.
        QuizAttemptActivity attempt = startQuiz(screen);
        attempt.getOnBackPressedDispatcher().onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(attempt::isFinishing);

        // After the reload the attempted count rises from 6 to 7. Algebra basics leaves the
        // pending list and heads the attempted list with no rank button.
        TakeQuizActivity reloaded = openAssigned();
        waitForText(reloaded, R.id.attempted_count, "7");
        RecyclerView pending = reloaded.findViewById(R.id.not_attempted_recycler_view);
        assertEquals(Arrays.asList("Light and lenses"), texts(pending, R.id.quiz_title));
        RecyclerView attempted = reloaded.findViewById(R.id.attempted_recycler_view);
        assertEquals("Algebra basics", text(attempted.getChildAt(0), R.id.quiz_title));
        assertEquals(View.GONE, attempted.getChildAt(0).findViewById(R.id.rank_button).getVisibility());

        // Opening Q1 again by its id closes the screen at once with a toast, so an attempted quiz
        // cannot be restarted.
        Intent again = new Intent().putExtra("uid", "1001").putExtra("quiz_id", "Q1");
        QuizAttemptActivity retry = open(QuizAttemptActivity.class,
                again.setClassName("digital.cgpa.appcgpa", QuizAttemptActivity.class.getName()));
        waitFor(retry::isFinishing);
        assertTrue(ShadowToast.showedToast("You have already attempted this quiz"));
    }
}
