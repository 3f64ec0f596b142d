package digital.cgpa.appcgpa;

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
    }
}
