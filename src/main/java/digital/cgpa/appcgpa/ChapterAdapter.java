/*
 * Turns a list of Chapter objects into item_chapter rows and passes taps on each row's edit and
 * completion buttons to a listener. The adapter keeps the caller's list itself, so the row count
 * and contents follow whatever the owner puts into it once the owner calls a notify method. Each
 * bind sets every view for both the completed and pending states, because recycled rows still hold
 * the look of the chapter they last showed.
 */
package digital.cgpa.appcgpa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder> {

    /**
     * Assigned directly from the constructor argument, not copied, so changes made by the owner
     * show up after a notify call.
     */
    private List<Chapter> chapters;
    private OnChapterClickListener listener;

    /**
     * The position passed is the adapter position when the row was last bound, and it can be stale
     * if the list changed after that without a rebind.
     */
    public interface OnChapterClickListener {
        void onToggleCompletion(Chapter chapter, int position);
        void onEditChapter(Chapter chapter, int position);
    }

    public ChapterAdapter(List<Chapter> chapters, OnChapterClickListener listener) {
        this.chapters = chapters;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chapter, parent, false);
        return new ChapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterViewHolder holder, int position) {
        // position indexes straight into the shared list, which must not be modified between a
        // size change and the matching notify call.
        Chapter chapter = chapters.get(position);
        holder.bind(chapter, position);
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    /**
     * A non-static inner class, so bind can reach the adapter's listener field.
     */
    public class ChapterViewHolder extends RecyclerView.ViewHolder {
        private TextView chapterName;
        private TextView chapterTerm;
        private TextView completionBadge;
        private TextView completionDate;
        private Button toggleCompletionBtn;
        private ImageView editChapterBtn;

        public ChapterViewHolder(@NonNull View itemView) {
            super(itemView);

            chapterName = itemView.findViewById(R.id.chapter_name);
            chapterTerm = itemView.findViewById(R.id.chapter_term);
            completionBadge = itemView.findViewById(R.id.completion_badge);
            completionDate = itemView.findViewById(R.id.completion_date);
            toggleCompletionBtn = itemView.findViewById(R.id.toggle_completion_btn);
            editChapterBtn = itemView.findViewById(R.id.edit_chapter_btn);
        }

        /**
         * Both branches set the badge text, badge background, date visibility, button text and
         * button background, so no state leaks from the row's previous chapter.
         */
        public void bind(Chapter chapter, int position) {
            // Set chapter name
            chapterName.setText(chapter.getChapterName());

            // Set chapter term
            chapterTerm.setText(chapter.getChapterTerm());

            // Set completion badge and date
            if (chapter.isCompletionStatus()) {
                // Completed state
                completionBadge.setText("Completed");
                completionBadge.setBackgroundResource(R.drawable.completion_badge_completed);
                completionBadge.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));

                // Show completion date
                if (chapter.getCompletionDate() != null && !chapter.getCompletionDate().isEmpty()) {
                    completionDate.setText("Completed on: " + chapter.getCompletionDate());
                    completionDate.setVisibility(View.VISIBLE);
                } else {
                    completionDate.setVisibility(View.GONE);
                }

                // Update toggle button for completed state
                toggleCompletionBtn.setText("Mark as Incomplete");
                toggleCompletionBtn.setBackgroundResource(R.drawable.toggle_button_complete);

            } else {
                // Pending state
                completionBadge.setText("Pending");
                completionBadge.setBackgroundResource(R.drawable.completion_badge_pending);
                completionBadge.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));

                // Hide completion date
                completionDate.setVisibility(View.GONE);

                // Update toggle button for pending state
                toggleCompletionBtn.setText("Mark as Completed");
                toggleCompletionBtn.setBackgroundResource(R.drawable.toggle_button_incomplete);
            }

            // Edit chapter button click
            editChapterBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onEditChapter(chapter, position);
                }
            });

            // Toggle completion button click
            toggleCompletionBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onToggleCompletion(chapter, position);
                }
            });
        }
    }
}
