package digital.cgpa.appcgpa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

/**
 * The home screen, opened by LoginActivity and the bottom bar with the "uid" extra. It joins the
 * parts that nothing else starts.
 */
public class DashboardActivity extends AppCompatActivity {

    private String uid;
    private CarouselAdapter carouselAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        uid = getIntent().getStringExtra("uid");

        setupCarousel();
        findViewById(R.id.notification_button).setOnClickListener(v -> open(NotificationsActivity.class));
        BottomNavigationActivity.setupBottomNavigation(this, "DashboardActivity");
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen).putExtra("uid", uid));
    }

    private void setupCarousel() {
        RecyclerView carousel = findViewById(R.id.carousel_recycler);
        carouselAdapter = new CarouselAdapter(() -> { }, () -> { }, () -> { }, () -> { });
        carousel.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        carousel.setAdapter(carouselAdapter);
        new PagerSnapHelper().attachToRecyclerView(carousel);
        // Starts on a greeting page far from both ends, so the carousel scrolls either way.
        int middle = Integer.MAX_VALUE / 2;
        carousel.scrollToPosition(middle - middle % carouselAdapter.pageCount());

        SharedPreferences session = getSharedPreferences("UserSession", MODE_PRIVATE);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting;
        int icon, tint;
        if (hour < 12) {
            greeting = "Good Morning";
            icon = R.drawable.ic_morning;
            tint = ContextCompat.getColor(this, R.color.orange_primary);
        } else if (hour < 17) {
            greeting = "Good Afternoon";
            icon = R.drawable.ic_afternoon;
            tint = ContextCompat.getColor(this, R.color.orange_500);
        } else {
            greeting = "Good Evening";
            icon = R.drawable.ic_evening;
            tint = ContextCompat.getColor(this, R.color.indigo_500);
        }
        carouselAdapter.setGreeting(greeting, icon, tint,
                session.getString("username", ""), session.getString("last_login", ""));
    }
}
