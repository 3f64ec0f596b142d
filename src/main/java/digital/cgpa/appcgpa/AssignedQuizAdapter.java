/*
 * Binds assigned quiz records into list cards, choosing per card between a result view for
 * attempted quizzes and a schedule view for pending ones. onBindViewHolder fills the shared
 * fields, then branches to bindAttempted or bindPending. Both branches finish through setChip and
 * setButton, which style the status badge and the action button. Server timestamps are parsed in
 * the device's default locale and time zone and compared with the current clock at bind time, so a
 * card's state only changes when it is rebound. Clicks go to the quiz listener and to an optional
 * rank listener.
 */
package digital.cgpa.appcgpa;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AssignedQuizAdapter extends RecyclerView.Adapter<AssignedQuizAdapter.QuizViewHolder> {

    // Status palettes: {background, foreground}
    private static final int[] GREEN = {0xFFE8F5E9, 0xFF2E7D32};
    private static final int[] AMBER = {0xFFFFF3E0, 0xFFE65100};
    private static final int[] RED = {0xFFFFEBEE, 0xFFC62828};
    private static final int[] GRAY = {0xFFF3F4F6, 0xFF6B7280};

    /**
     * Results stay locked until this long after the attempt's start time: 60 × 60 × 1000 =
     * 3,600,000 ms.
     */
    private static final long ONE_HOUR_MS = 60L * 60L * 1000L;
    /**
     * Every server timestamp must match this pattern exactly; a value in any other shape makes
     * parse return null, which the bind methods treat as no time given.
     */
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Context context;
    private final List<AssignedQuiz> quizList;
    private final OnQuizClickListener listener;
    /**
     * This listener is optional and can be set after construction. The click lambdas read it when
     * a click happens, so a listener set later still takes effect.
     */
    private OnRankClickListener rankListener;

    private enum ButtonStyle {PRIMARY, OUTLINE, DISABLED}

    public interface OnQuizClickListener {
        void onQuizClick(AssignedQuiz quiz);
    }

    public interface OnRankClickListener {
        void onRankClick(AssignedQuiz quiz);
    }

    public void setOnRankClickListener(OnRankClickListener listener) {
        this.rankListener = listener;
    }

    /**
     * The adapter keeps a reference to the caller's list, so the caller must notify the adapter
     * after changing that list.
     */
    public AssignedQuizAdapter(Context context, List<AssignedQuiz> quizList, OnQuizClickListener listener) {
        this.context = context;
        this.quizList = quizList;
        this.listener = listener;
    }

    @Override
    public QuizViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_assigned_quiz, parent, false);
        return new QuizViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QuizViewHolder holder, int position) {
        AssignedQuiz quiz = quizList.get(position);

        // Title + description
        holder.title.setText(quiz.getTitle());
        // A null, blank or whitespace-only description hides the view instead of leaving a gap.
        // Both branches set visibility because a recycled holder keeps the previous card's state.
        String description = quiz.getDescription();
        if (description != null && !description.trim().isEmpty()) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(description);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Compact meta line
        holder.meta.setText(String.format(Locale.getDefault(), "%d questions  •  %d points  •  Pass mark %d%%",
                quiz.getQuestionCount(), quiz.getTotalPoints(), quiz.getPassingScore()));

        if (quiz.isAttempted()) {
            bindAttempted(holder, quiz);
        } else {
            bindPending(holder, quiz);
        }

        // Listeners are reassigned on every bind so each lambda captures this position's quiz, not
        // one left in a recycled holder. A button that setButton disabled does not fire.
        holder.button.setOnClickListener(v -> {
            if (listener != null) listener.onQuizClick(quiz);
        });
        holder.rankButton.setOnClickListener(v -> {
            if (rankListener != null) rankListener.onRankClick(quiz);
        });
    }

    /**
     * Attempted: show score %, duration and, once the attempt is finished, the
     * rank shortcut. Results unlock one hour after the attempt started; before
     * then the results button is locked with a note on when it opens.
     */
    private void bindAttempted(QuizViewHolder holder, AssignedQuiz quiz) {
        holder.scoreLayout.setVisibility(View.VISIBLE);
        holder.scheduleLayout.setVisibility(View.GONE);

        String attemptStatus = quiz.getAttemptStatus();
        // Only these two statuses count as a finished attempt; any other value, including null,
        // hides the rank shortcut.
        boolean finished = "completed".equals(attemptStatus) || "timed_out".equals(attemptStatus);
        holder.rankButton.setVisibility(finished ? View.VISIBLE : View.GONE);

        // One palette drives the chip, the score text and the progress tint, so all three agree on
        // pass or fail.
        int[] colors = quiz.isPassed() ? GREEN : RED;
        setChip(holder, quiz.isPassed() ? "Passed" : "Failed",
                quiz.isPassed() ? R.drawable.ic_check_circle : R.drawable.ic_cancel, colors);

        holder.score.setText(String.format(Locale.getDefault(), "%.1f%%", quiz.getScore()));
        holder.score.setTextColor(colors[1]);
        holder.duration.setText(formatDuration(quiz.getAttemptDurationSeconds()));
        // The score is rounded, then clamped into 0–100: 104.6 rounds to 105 and shows as 100, and
        // -2.3 shows as 0.
        holder.progress.setProgress(Math.max(0, Math.min(100, (int) Math.round(quiz.getScore()))));
        holder.progress.setProgressTintList(ColorStateList.valueOf(colors[1]));

        Date startTime = parse(quiz.getStartTime());
        // A missing or unparsable start time unlocks results at once. Example: an attempt started
        // at 09:15:00 unlocks at 10:15:00, so a bind at 10:14:59 still shows the locked button.
        boolean rankUnlocked = startTime == null
                || System.currentTimeMillis() >= startTime.getTime() + ONE_HOUR_MS;

        if (rankUnlocked) {
            setButton(holder, "View Results", ButtonStyle.OUTLINE, null);
        } else {
            // startTime cannot be null here, because the null case always unlocks above.
            Date unlockAt = new Date(startTime.getTime() + ONE_HOUR_MS);
            setButton(holder, "Results Locked", ButtonStyle.DISABLED,
                    "Available after " + format(unlockAt, "MMM dd, hh:mm a"));
        }
    }

    /** Not yet attempted: show available / upcoming / expired from server times. */
    private void bindPending(QuizViewHolder holder, AssignedQuiz quiz) {
        // Hides the score and rank views that a recycled holder may still show from an attempted
        // quiz.
        holder.scoreLayout.setVisibility(View.GONE);
        holder.rankButton.setVisibility(View.GONE);
        holder.scheduleLayout.setVisibility(View.VISIBLE);

        Date startTime = parse(quiz.getStartTime());
        Date endTime = parse(quiz.getQuizEndTime());
        long now = System.currentTimeMillis();

        // Expiry is checked first, so a quiz whose end has passed shows Expired even if its start
        // is missing or still in the future. A null time skips its own check.
        if (endTime != null && now > endTime.getTime()) {
            setChip(holder, "Expired", R.drawable.ic_cancel, GRAY);
            holder.schedule.setText("Closed " + format(endTime, "MMM dd, yyyy 'at' hh:mm a"));
            setButton(holder, "Quiz Expired", ButtonStyle.DISABLED, null);
        } else if (startTime != null && now < startTime.getTime()) {
            setChip(holder, "Upcoming", R.drawable.ic_clock, AMBER);
            holder.schedule.setText("Opens " + format(startTime, "MMM dd, yyyy 'at' hh:mm a"));
            setButton(holder, "Not Available Yet", ButtonStyle.DISABLED, null);
        } else {
            setChip(holder, "Available", R.drawable.ic_check_circle, GREEN);
            holder.schedule.setText(endTime != null
                    ? "Closes " + format(endTime, "MMM dd, yyyy 'at' hh:mm a")
                    : "Open now");
            setButton(holder, "Take Quiz", ButtonStyle.PRIMARY, null);
        }
    }

    /**
     * colors[0] tints the badge background and colors[1] colours the text and icon, following the
     * {background, foreground} palette layout.
     */
    private void setChip(QuizViewHolder holder, String text, int iconRes, int[] colors) {
        holder.statusBadge.setVisibility(View.VISIBLE);
        holder.statusText.setText(text);
        holder.statusText.setTextColor(colors[1]);
        holder.statusIcon.setImageResource(iconRes);
        ImageViewCompat.setImageTintList(holder.statusIcon, ColorStateList.valueOf(colors[1]));
        ViewCompat.setBackgroundTintList(holder.statusBadge, ColorStateList.valueOf(colors[0]));
    }

    private void setButton(QuizViewHolder holder, String label, ButtonStyle style, String helperMessage) {
        holder.button.setText(label);
        // Only the DISABLED style turns the button off, which also stops its click listener from
        // firing.
        holder.button.setEnabled(style != ButtonStyle.DISABLED);

        switch (style) {
            case PRIMARY:
                holder.button.setBackgroundResource(R.drawable.qz_button_primary);
                holder.button.setTextColor(Color.WHITE);
                break;
            case OUTLINE:
                holder.button.setBackgroundResource(R.drawable.qz_button_outline);
                holder.button.setTextColor(Color.parseColor("#667EEA"));
                break;
            case DISABLED:
            default:
                holder.button.setBackgroundResource(R.drawable.qz_button_disabled);
                holder.button.setTextColor(Color.parseColor("#9CA3AF"));
                break;
        }

        // Helper visibility is reset on every call so a lock note from an earlier bind does not
        // linger on a recycled card.
        if (helperMessage == null) {
            holder.helper.setVisibility(View.GONE);
        } else {
            holder.helper.setVisibility(View.VISIBLE);
            holder.helper.setText(helperMessage);
        }
    }

    @Override
    public int getItemCount() {
        return quizList.size();
    }

    /**
     * Returns null for null, empty or unparsable input instead of throwing; callers read null as
     * an unknown time.
     */
    private Date parse(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return new SimpleDateFormat(SERVER_FORMAT, Locale.getDefault()).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    private String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Zero or negative durations return early. Otherwise only the two largest units show: 3725 s
     * gives 1 hr 2 min with the 5 s dropped, 125 s gives 2 min 5 sec, and 45 s gives 45 sec.
     */
    private String formatDuration(int totalSeconds) {
        if (totalSeconds <= 0) return "0 sec";
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) return String.format(Locale.getDefault(), "%d hr %d min", hours, minutes);
        if (minutes > 0) return String.format(Locale.getDefault(), "%d min %d sec", minutes, seconds);
        return String.format(Locale.getDefault(), "%d sec", seconds);
    }

    static class QuizViewHolder extends RecyclerView.ViewHolder {
        final TextView title, description, meta;
        final LinearLayout statusBadge, scoreLayout, scheduleLayout;
        final ImageView statusIcon;
        final TextView statusText, score, duration, schedule, button, rankButton, helper;
        final ProgressBar progress;

        /**
         * Looks up each child view once per holder so every later bind reuses the references.
         */
        QuizViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.quiz_title);
            description = v.findViewById(R.id.quiz_description);
            meta = v.findViewById(R.id.quiz_meta_text);
            statusBadge = v.findViewById(R.id.status_badge);
            statusIcon = v.findViewById(R.id.status_icon);
            statusText = v.findViewById(R.id.status_text);
            scoreLayout = v.findViewById(R.id.score_layout);
            score = v.findViewById(R.id.score_percentage_text);
            duration = v.findViewById(R.id.duration_text);
            progress = v.findViewById(R.id.score_progress);
            scheduleLayout = v.findViewById(R.id.schedule_layout);
            schedule = v.findViewById(R.id.schedule_text);
            button = v.findViewById(R.id.take_quiz_button);
            rankButton = v.findViewById(R.id.rank_button);
            helper = v.findViewById(R.id.button_disabled_message);
        }
    }
}
