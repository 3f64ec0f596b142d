/*
 * Renders subjects as accordion rows. Each row shows the subject name and its chapter count, and
 * hosts a nested chapter list built from QuizChapterAdapter that tapping the header shows or
 * hides. The expanded flag lives on each SubjectData, not on the view holder. A recycled row
 * therefore restores the right state on bind without animation, while a tap flips the flag and
 * animates the arrow. The chapter click listener given at construction and the subject's unique id
 * are passed to each nested chapter adapter.
 */
package digital.cgpa.appcgpa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class QuizSubjectAdapter extends RecyclerView.Adapter<QuizSubjectAdapter.QuizSubjectViewHolder> {

    private Context context;
    /**
     * Held by reference; the owner's list is read directly on each count and bind.
     */
    private List<SubjectData> subjectList;
    private TermAdapter.OnChapterClickListener chapterClickListener;

    public QuizSubjectAdapter(Context context, List<SubjectData> subjectList,
                              TermAdapter.OnChapterClickListener chapterClickListener) {
        this.context = context;
        this.subjectList = subjectList;
        this.chapterClickListener = chapterClickListener;
    }

    @NonNull
    @Override
    public QuizSubjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_subject_accordion, parent, false);
        return new QuizSubjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuizSubjectViewHolder holder, int position) {
        SubjectData subject = subjectList.get(position);
        holder.bind(subject);
    }

    @Override
    public int getItemCount() {
        return subjectList.size();
    }

    class QuizSubjectViewHolder extends RecyclerView.ViewHolder {
        private TextView subjectNameText, chapterCountText;
        private ImageView expandIcon;
        private LinearLayout subjectHeader;
        private RecyclerView chaptersRecyclerView;
        /**
         * Rebuilt on each bind, because a holder can be reused for a different subject.
         */
        private QuizChapterAdapter chapterAdapter;

        public QuizSubjectViewHolder(@NonNull View itemView) {
            super(itemView);

            subjectNameText = itemView.findViewById(R.id.subject_name_text);
            chapterCountText = itemView.findViewById(R.id.chapter_count_text);
            expandIcon = itemView.findViewById(R.id.subject_expand_icon);
            subjectHeader = itemView.findViewById(R.id.subject_header);
            chaptersRecyclerView = itemView.findViewById(R.id.chapters_recycler_view);
        }

        public void bind(SubjectData subject) {
            subjectNameText.setText(subject.getSubjectName());

            // A null chapter list counts as zero. The suffix gives "1 chapter" for one and "0
            // chapters" or "3 chapters" otherwise.
            int chapterCount = subject.getChapters() != null ? subject.getChapters().size() : 0;
            chapterCountText.setText(chapterCount + " chapter" + (chapterCount != 1 ? "s" : ""));

            chapterAdapter = new QuizChapterAdapter(context, subject.getChapters(),
                    subject.getSubjectUniqueId(), chapterClickListener);
            chaptersRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            chaptersRecyclerView.setAdapter(chapterAdapter);
            // Disabling nested scrolling stops the inner list from scrolling on its own inside the
            // outer list.
            chaptersRecyclerView.setNestedScrollingEnabled(false);

            // No animation on bind, since rebinding is not a user action and would otherwise
            // replay the rotation while scrolling.
            updateExpandState(subject.isExpanded(), false);

            // The listener is set again on each bind, so a recycled row toggles the subject it
            // currently shows and not an earlier one.
            subjectHeader.setOnClickListener(v -> {
                boolean newExpandState = !subject.isExpanded();
                subject.setExpanded(newExpandState);
                updateExpandState(newExpandState, true);
            });
        }

        /**
         * The nested list's visibility follows the flag. The arrow rests at 90 degrees when
         * expanded and 0 when collapsed, either set at once or animated.
         */
        private void updateExpandState(boolean expanded, boolean animate) {
            // A recycled row may still hold an earlier animation's filled angle
            expandIcon.clearAnimation();
            if (expanded) {
                chaptersRecyclerView.setVisibility(View.VISIBLE);
                if (animate) {
                    rotateIcon(0f, 90f);
                } else {
                    // Sets the view's rotation property directly; this path runs when no animation
                    // is wanted.
                    expandIcon.setRotation(90f);
                }
            } else {
                chaptersRecyclerView.setVisibility(View.GONE);
                if (animate) {
                    rotateIcon(90f, 0f);
                } else {
                    expandIcon.setRotation(0f);
                }
            }
        }

        /**
         * Rotates about the icon's centre over 200 ms. fillAfter keeps the final angle once the
         * animation ends. The rotation property is set to 0 so the bound angle does not add to it.
         */
        private void rotateIcon(float from, float to) {
            expandIcon.setRotation(0f);
            RotateAnimation rotate = new RotateAnimation(
                    from, to,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            rotate.setDuration(200);
            rotate.setFillAfter(true);
            expandIcon.startAnimation(rotate);
        }
    }
}
