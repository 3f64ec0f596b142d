/*
 * A RecyclerView adapter that turns each ChapterData into a row showing today's quiz count against
 * the daily limit, the all-time total and the passed count, and picks one of three button states.
 * onBindViewHolder hands the chapter to the holder's bind, which reads the counts, fills the texts
 * and progress bar, and styles the row as completed, daily-limited or available. The holder is an
 * inner class, so it shares the adapter's context, subject id and click listener. A tap on an
 * enabled button plays a short press animation, then passes the chapter and subject id to the
 * listener.
 */
package digital.cgpa.appcgpa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class QuizChapterAdapter extends RecyclerView.Adapter<QuizChapterAdapter.QuizChapterViewHolder> {

    /**
     * Used when a chapter reports zero or a negative allowed count; without it, passedCount 0 >=
     * maxPassed 0 would mark a fresh chapter completed.
     */
    private static final int DEFAULT_MAX_PASSED = 1;

    private Context context;
    private List<ChapterData> chapterList;
    private String subjectUniqueId;
    /**
     * May be null; the click handler in bind then does nothing.
     */
    private TermAdapter.OnChapterClickListener chapterClickListener;

    public QuizChapterAdapter(Context context, List<ChapterData> chapterList,
                              String subjectUniqueId, TermAdapter.OnChapterClickListener listener) {
        this.context = context;
        this.chapterList = chapterList;
        this.subjectUniqueId = subjectUniqueId;
        this.chapterClickListener = listener;
    }

    @NonNull
    @Override
    public QuizChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chapter_quiz, parent, false);
        return new QuizChapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuizChapterViewHolder holder, int position) {
        ChapterData chapter = chapterList.get(position);
        holder.bind(chapter);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never asked to read from it.
        return chapterList != null ? chapterList.size() : 0;
    }

    /**
     * Non-static, so bind can read the adapter's context, chapterClickListener and subjectUniqueId
     * directly.
     */
    class QuizChapterViewHolder extends RecyclerView.ViewHolder {
        private TextView chapterNameText, quizCountText, totalQuizCountText, passedInfoText;
        private ProgressBar quizProgress;
        private LinearLayout chapterContainer;
        private Button takeQuizButton;

        public QuizChapterViewHolder(@NonNull View itemView) {
            super(itemView);

            chapterNameText = itemView.findViewById(R.id.chapter_name_text);
            quizCountText = itemView.findViewById(R.id.quiz_count_text);
            totalQuizCountText = itemView.findViewById(R.id.total_quiz_count_text);
            passedInfoText = itemView.findViewById(R.id.passed_info_text);
            quizProgress = itemView.findViewById(R.id.quiz_progress);
            chapterContainer = itemView.findViewById(R.id.chapter_container);
            takeQuizButton = itemView.findViewById(R.id.take_quiz_button);
        }

        public void bind(ChapterData chapter) {
            // Set chapter name
            chapterNameText.setText(chapter.getChapterName());

            // Get quiz data
            int todayQuizzes = chapter.getQuizzesGenerated();
            int dailyLimit = chapter.getQuizLimit();
            int totalQuizzes = chapter.getQuizzesGeneratedTotal();
            int passedCount = chapter.getPassedCount();
            int maxPassed = chapter.getAllowedQuizPerChapter();
            // Example: getAllowedQuizPerChapter returns 0 and passedCount is 0, so maxPassed
            // becomes 1; the row shows "Passed: 0/1" and stays available.
            if (maxPassed <= 0) maxPassed = DEFAULT_MAX_PASSED;

            // Display today's quiz count
            quizCountText.setText("Today: " + todayQuizzes + "/" + dailyLimit);

            // Display total quizzes taken
            totalQuizCountText.setText("Total: " + totalQuizzes);

            // Display passed info
            passedInfoText.setText("Passed: " + passedCount + "/" + maxPassed);

            // Set progress bar (based on daily limit)
            quizProgress.setMax(dailyLimit);
            // The bar measures today's count against the daily limit; for example, 2 of 5 fills 40
            // percent.
            quizProgress.setProgress(todayQuizzes);

            // Check states
            boolean reachedDailyLimit = todayQuizzes >= dailyLimit;
            // Completion is tested before the daily limit. With passed 1 of 1 and today 3 of 3,
            // the row reads "Completed ✓", not "Daily Limit Reached". A daily limit of 0 makes
            // reachedDailyLimit true for any count.
            boolean isCompleted = passedCount >= maxPassed; // Chapter completed = passed limit reached

            // STATE 1: CHAPTER COMPLETED (Passed limit reached)
            // Highest priority - chapter is fully done
            if (isCompleted) {
                // Each branch sets the enabled flag, text, background, alpha and both text
                // colours, because holders are recycled; a branch that skipped one would keep the
                // look of whichever chapter last used this holder.
                takeQuizButton.setEnabled(false);
                takeQuizButton.setText("Completed ✓");
                takeQuizButton.setBackgroundResource(R.drawable.take_quiz_button_disabled_bg);
                chapterContainer.setAlpha(0.7f);

                // Update text colors for completed state
                quizCountText.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                passedInfoText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
            }
            // STATE 2: DAILY LIMIT REACHED (but not passed limit)
            // Can't take quiz today
            else if (reachedDailyLimit) {
                takeQuizButton.setEnabled(false);
                takeQuizButton.setText("Daily Limit Reached");
                takeQuizButton.setBackgroundResource(R.drawable.take_quiz_button_disabled_bg);
                chapterContainer.setAlpha(0.6f);

                // Update text colors for limit reached state
                quizCountText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                passedInfoText.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            }
            // STATE 3: AVAILABLE (can take quiz)
            else {
                takeQuizButton.setEnabled(true);
                takeQuizButton.setText("Take Quiz");
                takeQuizButton.setBackgroundResource(R.drawable.take_quiz_button_bg);
                chapterContainer.setAlpha(1.0f);

                // Update text colors for available state
                quizCountText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
                passedInfoText.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            }

            // Set click listener
            takeQuizButton.setOnClickListener(v -> {
                // The lambda is replaced on every bind and captures the chapter bound at that
                // time. It acts only while a listener exists and the button is enabled.
                if (chapterClickListener != null && takeQuizButton.isEnabled()) {
                    v.animate()
                            .scaleX(0.95f)
                            .scaleY(0.95f)
                            .setDuration(100)
                            .withEndAction(() -> {
                                v.animate()
                                        .scaleX(1.0f)
                                        .scaleY(1.0f)
                                        .setDuration(100);
                                // Runs when the 100 ms shrink ends, alongside the 100 ms
                                // grow-back, so the listener gets the chapter about 100 ms after
                                // the tap.
                                chapterClickListener.onChapterClick(chapter, subjectUniqueId);
                            });
                }
            });
        }
    }
}
