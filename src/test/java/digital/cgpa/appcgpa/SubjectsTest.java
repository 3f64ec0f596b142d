/*
 * Robolectric tests of the subject list and chapter screens, run against the backend that
 * freshBackend prepares, with student 1001 signed in. Each test drives the screens by clicking
 * their views and then waits on the main looper, through waitFor, for the lists or dialogs to
 * catch up. openMaths builds a new ChapterActivity on each call, so the tests call it a second
 * time to check that a toggle, rename or addition still shows on a newly opened screen.
 */
package digital.cgpa.appcgpa;

import static digital.cgpa.appcgpa.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SubjectsTest {

    /**
     * Runs before every test: it resets the backend and stores a session for uid 1001, which the
     * test without a uid extra depends on.
     */
    @Before
    public void setUp() throws Exception {
        freshBackend();
        signedIn("1001", "Asha Verma");
    }

    /**
     * Waits until the list is visible, its adapter reports the count and the same number of row
     * views are laid out. The tests read rows through getChildAt, which only sees laid-out rows.
     * Fails with an AssertionError after waitFor's 10 seconds.
     */
    private static RecyclerView waitForRows(android.app.Activity screen, int listId, int count) {
        RecyclerView list = screen.findViewById(listId);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == count
                && list.getChildCount() == count);
        return list;
    }

    /**
     * Waits for the most recent dialog that Robolectric recorded to be showing. The cast throws
     * ClassCastException if that dialog is not an androidx AlertDialog.
     */
    private static AlertDialog latestDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens subjects for uid 1001, waits for its three rows and clicks the first one. It then
     * builds the chapter screen from the intent that click started; getNextStartedActivity removes
     * that intent, so a later call sees only newer ones.
     */
    private static ChapterActivity openMaths() {
        SubjectActivity subjects = open(SubjectActivity.class, "1001");
        RecyclerView list = waitForRows(subjects, R.id.subjects_recycler_view, 3);
        list.getChildAt(0).performClick();
        return open(ChapterActivity.class, shadowOf(subjects).getNextStartedActivity());
    }

    @Test
    public void theSubjectsTileListsTheSubjectsAndOneCanBeAdded() {
        // Going through the dashboard tile also tests the navigation from the dashboard.
        SubjectActivity subjects = open(SubjectActivity.class, tapTile("1001", "Subjects"));
        RecyclerView list = waitForRows(subjects, R.id.subjects_recycler_view, 3);
        assertEquals(Arrays.asList("Mathematics", "Physics", "Chemistry"), texts(list, R.id.subject_name));
        // 2 completed of 4 chapters gives the 50% checked on the next line.
        assertEquals("2 of 4 chapters completed", text(list.getChildAt(0), R.id.chapter_status));
        assertEquals("50%", text(list.getChildAt(0), R.id.completion_percentage));

        subjects.findViewById(R.id.fab_add_subject).performClick();
        ListView choices = latestDialog().getListView();
        // The add dialog offers two subjects not yet listed; picking row 0 (Biology) makes a
        // fourth row with its own 0 of 2 chapters.
        waitFor(() -> choices.getAdapter().getCount() == 2);
        assertEquals("Biology", choices.getAdapter().getItem(0));
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        list = waitForRows(subjects, R.id.subjects_recycler_view, 4);
        assertEquals("Biology", text(list.getChildAt(3), R.id.subject_name));
        assertEquals("0 of 2 chapters completed", text(list.getChildAt(3), R.id.chapter_status));
    }

    @Test
    public void withoutAnExtraTheSubjectsComeFromTheSignedInSession() {
        // The intent has no uid extra, so the screen must take the student from the session stored
        // in setUp and stay open.
        Intent intent = new Intent().setClassName("digital.cgpa.appcgpa", SubjectActivity.class.getName());
        SubjectActivity subjects = open(SubjectActivity.class, intent);
        assertFalse(subjects.isFinishing());
        waitForRows(subjects, R.id.subjects_recycler_view, 3);
    }

    @Test
    public void chaptersAreFilteredByTermAndAToggleStays() {
        ChapterActivity chapters = openMaths();
        RecyclerView list = waitForRows(chapters, R.id.chapters_recycler_view, 4);
        assertEquals("Mathematics", text(chapters.getWindow().getDecorView(), R.id.subject_title));
        // The chapter screen first shows four chapters with the add button hidden.
        assertEquals(View.GONE, chapters.findViewById(R.id.fab_add_chapter).getVisibility());

        chapters.findViewById(R.id.btn_second_term).performClick();
        list = waitForRows(chapters, R.id.chapters_recycler_view, 1);
        assertEquals("Trigonometry", text(list.getChildAt(0), R.id.chapter_name));
        assertEquals("Pending", text(list.getChildAt(0), R.id.completion_badge));
        list.getChildAt(0).findViewById(R.id.toggle_completion_btn).performClick();
        // A copy of the list that the lambda can capture, since list is reassigned further down.
        RecyclerView shown = list;
        waitFor(() -> "Completed".equals(text(shown.getChildAt(0), R.id.completion_badge)));

        ChapterActivity again = openMaths();
        list = waitForRows(again, R.id.chapters_recycler_view, 4);
        // Reopening shows three chapters completed, one more than the subject list's earlier 2 of
        // 4, so the toggle was stored.
        assertEquals(Arrays.asList("Completed", "Completed", "Completed", "Pending"), texts(list, R.id.completion_badge));
        // Checks only the start of the text: a date follows the label.
        assertTrue(text(list.getChildAt(2), R.id.completion_date).startsWith("Completed on: 20"));
    }

    @Test
    public void aChapterIsRenamedAndAnotherAddedToTheSelectedTerm() {
        ChapterActivity chapters = openMaths();
        RecyclerView list = waitForRows(chapters, R.id.chapters_recycler_view, 4);
        // The fourth row opens an edit dialog; findEdit fills its first text field.
        list.getChildAt(3).findViewById(R.id.edit_chapter_btn).performClick();
        AlertDialog edit = latestDialog();
        findEdit(edit).setText("Data Handling");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Data Handling".equals(text(list.getChildAt(3), R.id.chapter_name)));

        chapters.findViewById(R.id.btn_third_term).performClick();
        assertEquals(View.VISIBLE, chapters.findViewById(R.id.fab_add_chapter).getVisibility());
        chapters.findViewById(R.id.fab_add_chapter).performClick();
        AlertDialog add = latestDialog();
        findEdit(add).setText("Probability");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The third term holds the renamed chapter and the new one, which gets the term that is
        // selected.
        RecyclerView third = waitForRows(chapters, R.id.chapters_recycler_view, 2);
        assertEquals(Arrays.asList("Data Handling", "Probability"), texts(third, R.id.chapter_name));
        assertEquals("3rd Term", text(third.getChildAt(1), R.id.chapter_term));

        ChapterActivity again = openMaths();
        // A new screen lists five chapters, and the renamed one is still fourth.
        assertEquals("Data Handling", text(waitForRows(again, R.id.chapters_recycler_view, 5).getChildAt(3), R.id.chapter_name));
    }

    private static EditText findEdit(Dialog dialog) {
        return findEdit(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order that returns the first EditText found. It gives null when
     * there is none, and the callers' setText would then throw NullPointerException.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
