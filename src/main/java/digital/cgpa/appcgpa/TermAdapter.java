/*
 * Shows terms as an accordion: each row's header shows the term name and toggles a nested list of
 * that term's subjects, filled by a QuizSubjectAdapter that receives the chapter listener
 * unchanged. The expanded flag lives on each TermData rather than in the view holder, so a
 * recycled row is rebound to its own term's state without animation, while a header tap flips the
 * flag and animates the arrow. The arrow sits at 0 degrees when collapsed and 180 when expanded.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter for the term/subject accordion.
 */
public class TermAdapter extends RecyclerView.Adapter<TermAdapter.TermViewHolder> {

    private Context context;
    /**
     * Held by reference, so changes the caller makes to this list show once this adapter is
     * notified.
     */
    private List<TermData> termList;
    private OnChapterClickListener chapterClickListener;

    public interface OnChapterClickListener {
        /**
         * Raised from the subject rows with the tapped chapter and the unique id of its subject.
         */
        void onChapterClick(ChapterData chapter, String subjectUniqueId);
    }

    public TermAdapter(Context context, List<TermData> termList, OnChapterClickListener listener) {
        this.context = context;
        this.termList = termList;
        this.chapterClickListener = listener;
    }

    @Override
    public TermViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_term_accordion, parent, false);
        return new TermViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TermViewHolder holder, int position) {
        TermData term = termList.get(position);
        holder.bind(term, position);
    }

    @Override
    public int getItemCount() {
        return termList.size();
    }

    class TermViewHolder extends RecyclerView.ViewHolder {

        private TextView termNameText;
        private ImageView expandIcon;
        private LinearLayout termHeader;
        private RecyclerView subjectsRecyclerView;
        private QuizSubjectAdapter subjectAdapter; // Reuses the quiz subject logic

        public TermViewHolder(View itemView) {
            super(itemView);
            termNameText = itemView.findViewById(R.id.term_name_text);
            expandIcon = itemView.findViewById(R.id.expand_icon);
            termHeader = itemView.findViewById(R.id.term_header);
            subjectsRecyclerView = itemView.findViewById(R.id.subjects_recycler_view);
        }

        public void bind(TermData term, int position) {
            termNameText.setText(term.getTermName());

            // Setup subjects
            subjectAdapter = new QuizSubjectAdapter(
                    context,
                    term.getSubjects(),
                    chapterClickListener
            );
            subjectsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            subjectsRecyclerView.setAdapter(subjectAdapter);
            subjectsRecyclerView.setNestedScrollingEnabled(false);

            // Applied without animation so a recycled row snaps straight to its term's stored
            // state.
            updateExpandState(term.isExpanded(), false);

            // The listener captures this term and is replaced on each bind, so a tap toggles the
            // term now shown. Example: tapping a collapsed term sets its flag to true, shows the
            // subjects and turns the arrow from 0 to 180.
            termHeader.setOnClickListener(v -> {
                boolean newExpandState = !term.isExpanded();
                term.setExpanded(newExpandState);
                updateExpandState(newExpandState, true);
            });
        }

        private void updateExpandState(boolean expanded, boolean animate) {
            // A recycled row may still hold an earlier animation's filled angle
            expandIcon.clearAnimation();
            if (expanded) {
                subjectsRecyclerView.setVisibility(View.VISIBLE);
                if (animate) {
                    // Animates from the collapsed angle to the expanded one; fillAfter then holds
                    // the arrow at 180.
                    rotateIcon(0f, 180f);
                } else {
                    // rotateIcon uses a view animation held by fillAfter. It sets this rotation
                    // property to 0 first, so the two do not add up.
                    expandIcon.setRotation(180f);
                }
            } else {
                subjectsRecyclerView.setVisibility(View.GONE);
                if (animate) {
                    rotateIcon(180f, 0f);
                } else {
                    // Collapsed rows bound without animation reset the arrow to 0, undoing a 180
                    // left by an earlier bind.
                    expandIcon.setRotation(0f);
                }
            }
        }

        /**
         * Rotates around the icon's centre over 200 ms. fillAfter keeps the final angle after the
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
