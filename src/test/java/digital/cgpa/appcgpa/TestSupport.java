package digital.cgpa.appcgpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.android.volley.NetworkDispatcher;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Starts a fresh backend stand-in and waits for the screens as a user would. */
final class TestSupport {
    private TestSupport() {}

    static StubServer freshBackend() throws Exception {
        return StubServer.restart();
    }

    /**
     * Holds the backend's answers on this route, once it has done the work, until the returned
     * latch is counted down, as a slow network would.
     */
    static CountDownLatch held(StubServer server, String route) {
        CountDownLatch release = new CountDownLatch(1);
        StubServer.Route fast = server.routes.get(route);
        server.routes.put(route, call -> {
            Object reply = fast.handle(call);
            release.await();
            return reply;
        });
        return release;
    }

    /** Stores the session that a sign-in leaves behind. */
    static void signedIn(String uid, String name) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSession", Context.MODE_PRIVATE)
                .edit().putString("user_uid", uid).putString("username", name).commit();
    }

    /** The text of the view with this id in each row the list shows. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    /** Opens the dashboard of the signed-in student and taps the navigation tile with this label. */
    static Intent tapTile(String uid, String label) {
        DashboardActivity dashboard = open(DashboardActivity.class, uid);
        ViewGroup grid = dashboard.findViewById(R.id.navigation_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView tile = (TextView) grid.getChildAt(i);
            if (label.contentEquals(tile.getText())) tile.performClick();
        }
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        if (next == null) throw new AssertionError("no tile " + label);
        return next;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets calls still under way arrive, for screens that load both when created and when
     * resumed: half a second of the main looper.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the next screen the activity starts and returns its intent. */
    static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen, String uid) {
        Intent intent = new Intent().putExtra("uid", uid);
        return open(screen, intent.setClassName("digital.cgpa.appcgpa", screen.getName()));
    }

    /** Volley's network threads still running: four for each queue that has not been stopped. */
    static long queueThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    static String text(View root, int id) {
        View view = root.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Waits until the view shows text containing the expected part. */
    static void waitForText(Activity activity, int id, String expected) {
        waitFor(() -> {
            String shown = text(activity.getWindow().getDecorView(), id);
            return shown != null && shown.contains(expected);
        });
    }
}
