/*
 * Feeds a looping dashboard carousel of three cards: a greeting card, a top-scorers list, and a
 * combined attendance and class-schedule card. Callers push data through setGreeting, setUsers and
 * setSummary, each of which stores fields and redraws every card. getItemCount reports
 * Integer.MAX_VALUE and getItemViewType picks a card by position % 3, so the cards repeat as the
 * user scrolls. Taps leave the adapter only through the four Runnables given to the constructor.
 * The summary card shows loading placeholders until setSummary supplies non-null data.
 */
package digital.cgpa.appcgpa;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One leaderboard row; rank picks the badge colour from RANK_COLORS, and score is shown
     * rounded to whole points.
     */
    public static class TopUser {
        final int rank;
        final String username;
        final double score;
        public TopUser(int rank, String username, double score) {
            this.rank = rank;
            this.username = username;
            this.score = score;
        }
    }

    /**
     * percentage feeds both the ring, rounded to an int, and the label with no decimals;
     * monthLabel replaces the "This month" placeholder once data arrives.
     */
    public static class AttendanceInfo {
        final double percentage;
        final int present, absent;
        final String monthLabel;
        public AttendanceInfo(double percentage, int present, int absent, String monthLabel) {
            this.percentage = percentage;
            this.present = present;
            this.absent = absent;
            this.monthLabel = monthLabel;
        }
    }

    /**
     * hasTiming false reduces the schedule to "Timing not set"; isToday true hides the date row;
     * ongoing chooses between the ONGOING and UPCOMING badges.
     */
    public static class ClassInfo {
        final boolean hasTiming, isToday, ongoing;
        final String dayLabel, dateDisplay, startTime, endTime;
        final List<String> lines;
        // type: "test", "holiday" or a regular class
        final String type;
        final String message; // holiday message
        public ClassInfo(boolean hasTiming, boolean isToday, boolean ongoing, String dayLabel,
                         String dateDisplay, String startTime, String endTime, List<String> lines,
                         String type, String message) {
            this.hasTiming = hasTiming;
            this.isToday = isToday;
            this.ongoing = ongoing;
            this.dayLabel = dayLabel;
            this.dateDisplay = dateDisplay;
            this.startTime = startTime;
            this.endTime = endTime;
            this.lines = lines;
            this.type = type;
            this.message = message;
        }
    }

    // Card 0: greeting/hero, Card 1: top users, Card 2: upcoming schedule + attendance stats.
    // Infinite loop: card n maps to card n % 3.
    private static final int PAGES = 3;
    private static final int TYPE_GREETING = 0;
    private static final int TYPE_USER = 1;
    private static final int TYPE_SUMMARY = 2;

    /**
     * The badge colour index is rank - 1, capped at the last entry: rank 1 gets the first colour,
     * and rank 7 gives min(6, 4) = 4, the same colour as rank 5.
     */
    private static final String[] RANK_COLORS = {
            "#FFC107", "#B0BEC5", "#CD7F32", "#42A5F5", "#66BB6A"
    };

    /**
     * setUsers copies entries into this list, so later changes to the caller's list don't show
     * until setUsers runs again.
     */
    private final List<TopUser> users = new ArrayList<>();
    private String month = "This month";
    /**
     * Both stay null until setSummary; bindSummary shows placeholders while either is null.
     */
    private AttendanceInfo attendanceInfo;
    private ClassInfo classInfo;
    private final Runnable onGreetingClick;
    private final Runnable onUserClick;
    private final Runnable onAttendanceClick;
    private final Runnable onScheduleClick;

    public CarouselAdapter(Runnable onGreetingClick, Runnable onUserClick,
                           Runnable onAttendanceClick, Runnable onScheduleClick) {
        this.onGreetingClick = onGreetingClick;
        this.onUserClick = onUserClick;
        this.onAttendanceClick = onAttendanceClick;
        this.onScheduleClick = onScheduleClick;
    }

    /**
     * Defaults are empty text and iconRes 0; binding skips the icon while iconRes is 0 and the
     * last-login line while lastLogin is empty.
     */
    private String greeting = "";
    private int iconRes;
    private int iconTint;
    private String username = "";
    private String lastLogin = "";

    public void setGreeting(String greeting, int iconRes, int iconTint, String username, String lastLogin) {
        this.greeting = greeting;
        this.iconRes = iconRes;
        this.iconTint = iconTint;
        this.username = username;
        this.lastLogin = lastLogin;
        // notifyDataSetChanged rebinds every attached card, not only greetings, because each card
        // kind recurs at many positions.
        notifyDataSetChanged();
    }

    public void setUsers(List<TopUser> data, String month) {
        users.clear();
        users.addAll(data);
        this.month = month;
        notifyDataSetChanged();
    }

    public void setSummary(AttendanceInfo attendance, ClassInfo classInfo) {
        this.attendanceInfo = attendance;
        this.classInfo = classInfo;
        notifyDataSetChanged();
    }

    /**
     * Returns the loop length of 3 distinct cards, unlike getItemCount, which is effectively
     * unbounded.
     */
    public int pageCount() { return PAGES; }

    @Override public int getItemViewType(int position) {
        // For example, position 7 gives 7 % 3 = 1, the top-users card, and position 9 gives 0, the
        // greeting.
        switch (position % PAGES) {
            case 0: return TYPE_GREETING;
            case 1: return TYPE_USER;
            default: return TYPE_SUMMARY;
        }
    }
    /**
     * With Integer.MAX_VALUE positions, the three cards keep repeating far beyond any practical
     * scroll distance.
     */
    @Override public int getItemCount() { return Integer.MAX_VALUE; }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GREETING) {
            return new GreetingVH(inf.inflate(R.layout.item_greeting_card, parent, false));
        }
        if (viewType == TYPE_SUMMARY) {
            return new SummaryVH(inf.inflate(R.layout.item_attendance_schedule_card, parent, false));
        }
        // The only remaining view type, TYPE_USER, gets the top-users card.
        return new UserVH(inf.inflate(R.layout.item_top_user, parent, false));
    }

    /**
     * Converts dp to pixels with the screen density, rounding; 40 dp at density 2.75 gives 110 px.
     */
    private static int dp(View v, int value) {
        return Math.round(value * v.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GreetingVH) {
            GreetingVH h = (GreetingVH) holder;
            h.greeting.setText(greeting);
            h.username.setText(username);
            if (!lastLogin.isEmpty()) {
                // Text that already starts with "last", in any case, is shown unchanged so the
                // prefix isn't doubled; otherwise "Last login: " is prepended. An empty lastLogin
                // leaves whatever text the view already had.
                h.lastLogin.setText(lastLogin.toLowerCase(Locale.ROOT).startsWith("last")
                        ? lastLogin
                        : "Last login: " + lastLogin);
            }
            // iconRes 0 means no icon was set, so the image and tint stay as they were in the
            // layout or an earlier bind.
            if (iconRes != 0) {
                h.icon.setImageResource(iconRes);
                h.icon.setColorFilter(iconTint);
            }
            h.itemView.setOnClickListener(v -> onGreetingClick.run());
            return;
        }

        if (holder instanceof SummaryVH) {
            bindSummary((SummaryVH) holder);
            return;
        }

        UserVH h = (UserVH) holder;
        h.title.setText("🏆 Top Scorers · Quizzes · " + month);
        // Rows are rebuilt on every bind, so clearing first keeps a recycled card from stacking
        // old rows under the new ones.
        h.container.removeAllViews();
        h.empty.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inf = LayoutInflater.from(h.itemView.getContext());
        for (TopUser u : users) {
            View row = inf.inflate(R.layout.item_top_user_row, h.container, false);
            TextView rank = row.findViewById(R.id.rank_badge);
            // Each row shows the rank as given, the name, and the score rounded under Locale.US; a
            // score of 87.6 shows as "88 pts".
            rank.setText(String.valueOf(u.rank));
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor(RANK_COLORS[Math.min(u.rank - 1, RANK_COLORS.length - 1)]));
            rank.setBackground(bg);
            ((TextView) row.findViewById(R.id.user_name)).setText(u.username);
            ((TextView) row.findViewById(R.id.user_score)).setText(String.format(Locale.US, "%.0f pts", u.score));
            h.container.addView(row);
        }
        // Bottom padding is set in dp at bind time.
        h.scroll.setClipToPadding(false);
        // With clip-to-padding off, rows scroll into this 40 dp bottom padding instead of being
        // cut off at its edge.
        h.scroll.setPadding(h.scroll.getPaddingLeft(), h.scroll.getPaddingTop(),
                h.scroll.getPaddingRight(), dp(h.itemView, 40));
        // Reset scroll to top on rebind so each card always starts at the beginning.
        h.scroll.scrollTo(0, 0);
        // Keep the parent from intercepting touches on this ScrollView; return false so the
        // ScrollView still performs its own scrolling, and fire a click on ACTION_UP.
        h.scroll.setOnTouchListener((v, ev) -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // performClick on ACTION_UP routes the tap to the scroll view's click listener, which
            // runs onUserClick.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });
        // The card, its scroll area and the see-all bar all run the same onUserClick.
        h.itemView.setOnClickListener(v -> onUserClick.run());
        h.scroll.setOnClickListener(v -> onUserClick.run());
        h.seeAll.setOnClickListener(v -> onUserClick.run());
    }

    private void bindSummary(SummaryVH h) {
        // Listeners are set before the early returns below, so both halves stay tappable even
        // while data is loading.
        h.attendanceSection.setOnClickListener(v -> onAttendanceClick.run());
        h.scheduleSection.setOnClickListener(v -> onScheduleClick.run());

        if (attendanceInfo == null) {
            h.ring.setProgress(0);
            h.percent.setText("--");
            h.month.setText("This month");
            h.counts.setText("Loading...");
        } else {
            // Progress and label round the same way; 87.5 gives progress 88 and the text "88%".
            h.ring.setProgress((int) Math.round(attendanceInfo.percentage));
            h.percent.setText(String.format(Locale.US, "%.0f%%", attendanceInfo.percentage));
            h.month.setText(attendanceInfo.monthLabel);
            h.counts.setText(attendanceInfo.present + " Present · " + attendanceInfo.absent + " Absent");
        }

        // Every optional schedule view is hidden first, so each branch below only turns on what it
        // needs and a recycled card never keeps rows from earlier data.
        h.date.setVisibility(View.GONE);
        h.status.setVisibility(View.GONE);
        h.divider.setVisibility(View.GONE);
        h.line1.setVisibility(View.GONE);
        h.line1Subject.setVisibility(View.GONE);
        h.line1Chapter.setVisibility(View.GONE);
        h.line2.setVisibility(View.GONE);
        h.line2Subject.setVisibility(View.GONE);
        h.line2Chapter.setVisibility(View.GONE);
        h.more.setVisibility(View.GONE);

        if (classInfo == null) {
            h.title.setText("CLASS SCHEDULE");
            h.time.setText("Loading...");
            return;
        }
        if (!classInfo.hasTiming) {
            h.title.setText("CLASS SCHEDULE");
            h.time.setText("Timing not set");
            return;
        }

        // The day label replaces the generic title only once a timed slot exists, upper-cased with
        // Locale.ROOT.
        h.title.setText(classInfo.dayLabel.toUpperCase(Locale.ROOT));

        if (!classInfo.isToday) {
            h.date.setText(classInfo.dateDisplay);
            h.date.setVisibility(View.VISIBLE);
        }

        // Holiday: show a tropical-palm row, never any classes
        if ("holiday".equals(classInfo.type)) {
            // A null or empty message falls back to the default text; the status badge, divider
            // and lines stay hidden for holidays.
            String msg = (classInfo.message == null || classInfo.message.isEmpty())
                    ? "Holiday - No Classes" : classInfo.message;
            h.time.setText("🌴 " + msg);
            return;
        }

        h.time.setText(classInfo.startTime + " – " + classInfo.endTime);
        h.status.setText(classInfo.ongoing ? "● ONGOING" : "UPCOMING");
        h.status.setVisibility(View.VISIBLE);

        // Test vs class icon
        String icon = "test".equals(classInfo.type) ? "📝 " : "📘 ";

        List<String> lines = classInfo.lines;
        // With no lines, the card shows only the time range and the status badge.
        if (lines == null || lines.isEmpty()) return;

        h.divider.setVisibility(View.VISIBLE);
        // Only two lines get rows; with five lines, two are shown and the rest appear as "+3
        // more".
        bindScheduleLine(h.line1Subject, h.line1Chapter, icon, lines.get(0));
        h.line1.setVisibility(View.VISIBLE);

        if (lines.size() > 1) {
            bindScheduleLine(h.line2Subject, h.line2Chapter, icon, lines.get(1));
            h.line2.setVisibility(View.VISIBLE);
        }
        if (lines.size() > 2) {
            h.more.setText("+" + (lines.size() - 2) + " more");
            h.more.setVisibility(View.VISIBLE);
        }
    }

    // Subject row carries the icon; chapter row is icon-less and hidden when empty.
    // A line is "subject<TAB>chapter".
    private static void bindScheduleLine(TextView subjectView, TextView chapterView,
                                         String icon, String line) {
        // The split happens at the first tab only, so any later tabs stay in the chapter. With no
        // tab, the whole line is the subject and the chapter row hides. For example,
        // "Math\tAlgebra" gives subject "Math" and chapter "Algebra".
        int tabIdx = line.indexOf('\t');
        String subject = tabIdx >= 0 ? line.substring(0, tabIdx) : line;
        String chapter = tabIdx >= 0 ? line.substring(tabIdx + 1) : "";
        subjectView.setText(icon + subject);
        subjectView.setVisibility(View.VISIBLE);
        if (!chapter.isEmpty()) {
            chapterView.setText(chapter);
            chapterView.setVisibility(View.VISIBLE);
        } else {
            chapterView.setVisibility(View.GONE);
        }
    }

    static class GreetingVH extends RecyclerView.ViewHolder {
        TextView greeting, username, lastLogin;
        ImageView icon;
        GreetingVH(View v) {
            super(v);
            greeting = v.findViewById(R.id.greeting_text);
            username = v.findViewById(R.id.username_text);
            lastLogin = v.findViewById(R.id.last_login_text);
            icon = v.findViewById(R.id.greeting_icon);
        }
    }

    static class SummaryVH extends RecyclerView.ViewHolder {
        View attendanceSection, scheduleSection, divider, line1, line2;
        ProgressBar ring;
        TextView percent, month, counts, title, time, date, status, line1Subject, line1Chapter, line2Subject, line2Chapter, more;
        /**
         * line1 and line2 are the row containers; bindScheduleLine fills their subject and chapter
         * children, and bindSummary toggles the containers.
         */
        SummaryVH(View v) {
            super(v);
            attendanceSection = v.findViewById(R.id.attendance_section);
            scheduleSection = v.findViewById(R.id.schedule_section);
            ring = v.findViewById(R.id.attendance_ring);
            percent = v.findViewById(R.id.attendance_percent);
            month = v.findViewById(R.id.attendance_month);
            counts = v.findViewById(R.id.attendance_counts);
            title = v.findViewById(R.id.schedule_title);
            time = v.findViewById(R.id.schedule_time);
            date = v.findViewById(R.id.schedule_date);
            status = v.findViewById(R.id.schedule_status);
            divider = v.findViewById(R.id.schedule_divider);
            line1 = v.findViewById(R.id.schedule_line1);
            line1Subject = v.findViewById(R.id.schedule_line1_subject);
            line1Chapter = v.findViewById(R.id.schedule_line1_chapter);
            line2 = v.findViewById(R.id.schedule_line2);
            line2Subject = v.findViewById(R.id.schedule_line2_subject);
            line2Chapter = v.findViewById(R.id.schedule_line2_chapter);
            more = v.findViewById(R.id.schedule_more);
        }
    }

    static class UserVH extends RecyclerView.ViewHolder {
        TextView title, empty, seeAll;
        LinearLayout container;
        ScrollView scroll;
        UserVH(View v) {
            super(v);
            title = v.findViewById(R.id.top_users_title);
            container = v.findViewById(R.id.users_container);
            empty = v.findViewById(R.id.users_empty);
            scroll = v.findViewById(R.id.users_scroll);
            seeAll = v.findViewById(R.id.see_all_bar);
        }
    }
}
