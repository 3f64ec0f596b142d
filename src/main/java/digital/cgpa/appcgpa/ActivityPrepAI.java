/*
 * Shows the PrepAI layout and wires its two cards, one to the quiz subject list and one to the
 * assigned quizzes, passing on the same "uid" this screen received.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The bottom bar's PrepAI tab, opened with the "uid" extra: the way into the quizzes.
 */
public class ActivityPrepAI extends AppCompatActivity {

    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepai);
        uid = getIntent().getStringExtra("uid");
        BottomNavigationActivity.setupBottomNavigation(this, "ActivityPrepAI");
        findViewById(R.id.generate_quiz_card).setOnClickListener(v -> open(QuizSubjectListActivity.class));
        findViewById(R.id.assigned_quizzes_card).setOnClickListener(v -> open(TakeQuizActivity.class));
    }

    /**
     * Forwards uid as received; it is null when the caller sent no "uid" extra.
     */
    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen).putExtra("uid", uid));
    }
}
