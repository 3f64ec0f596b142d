/*
 * Binds Subject items to rows of the subject_item layout, showing the name, the chapter status, a
 * rounded completion percentage and an icon tinted by a keyword in the subject name. The adapter
 * keeps the caller's list by reference, so the owner changes that list and then notifies the
 * adapter. Row taps go from the view holder to the OnSubjectClickListener along with the item at
 * the tapped position.
 */
package digital.cgpa.appcgpa;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.SubjectViewHolder> {

    /**
     * Not copied: getItemCount and binding always read the current contents of the owner's list.
     */
    private List<Subject> subjectList;
    private OnSubjectClickListener clickListener;

    public SubjectAdapter(List<Subject> subjectList, OnSubjectClickListener clickListener) {
        this.subjectList = subjectList;
        this.clickListener = clickListener;
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subject_item, parent, false);
        return new SubjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        Subject subject = subjectList.get(position);
        holder.bind(subject);
    }

    @Override
    public int getItemCount() {
        return subjectList.size();
    }

    class SubjectViewHolder extends RecyclerView.ViewHolder {
        private ImageView subjectIcon;
        private TextView subjectName;
        private TextView chapterStatus;
        private ProgressBar progressBar;
        private TextView completionPercentage;

        public SubjectViewHolder(View itemView) {
            super(itemView);

            subjectIcon = itemView.findViewById(R.id.subject_icon);
            subjectName = itemView.findViewById(R.id.subject_name);
            chapterStatus = itemView.findViewById(R.id.chapter_status);
            progressBar = itemView.findViewById(R.id.progress_bar);
            completionPercentage = itemView.findViewById(R.id.completion_percentage);

            // Set click listener
            itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    // The tap listener is set once per holder, not on each bind, so the item is
                    // looked up by position when the tap happens. NO_POSITION occurs while a row
                    // is being removed or the adapter is recalculating, and such taps are dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onSubjectClick(subjectList.get(position));
                    }
                }
            });
        }

        public void bind(Subject subject) {
            // Set subject name
            subjectName.setText(subject.getSubjectName());

            // Set chapter status
            chapterStatus.setText(subject.getChapterStatus());

            // Update progress bar
            int percentage = (int) Math.round(subject.getCompletionPercentage());
            // Math.round rounds halves up, so 66.5 shows as 67% and 66.4 as 66%; the same whole
            // number drives both the bar and the label.
            progressBar.setProgress(percentage);
            completionPercentage.setText(percentage + "%");

            // Set subject icon based on subject name
            setSubjectIcon(subject.getSubjectName().toLowerCase(Locale.ROOT));
        }

        /**
         * Branches are checked in order and the first match wins: "Computer Mathematics" gets the
         * math icon, and "Political Science" gets the civics icon. The name arrives lowercased
         * with Locale.ROOT, so "MATHS" still matches "math", and an unmatched name keeps the book
         * icon with the teal tint.
         */
        private void setSubjectIcon(String subjectName) {
            // Set different icons based on subject name
            int iconResource = R.drawable.ic_book; // default icon
            int iconColor = R.color.teal_500; // default color

            if (subjectName.contains("math")) {
                iconResource = R.drawable.ic_math;
                iconColor = R.color.blue_500;
            } else if (subjectName.contains("chemistry")) {
                iconResource = R.drawable.ic_chemistry;
                iconColor = R.color.status_fail;
            } else if (subjectName.contains("biology")) {
                iconResource = R.drawable.ic_biology;
                iconColor = R.color.accent_green;
            } else if (subjectName.contains("physics")) {
                iconResource = R.drawable.ic_physics;
                iconColor = R.color.purple_500;
            } else if (subjectName.contains("geography")) {
                iconResource = R.drawable.ic_geography;
                iconColor = R.color.orange_500;
            } else if (subjectName.contains("history")) {
                iconResource = R.drawable.ic_history;
                iconColor = R.color.brown_500;
            } else if (subjectName.contains("civics") || subjectName.contains("political")) {
                iconResource = R.drawable.ic_civics;
                iconColor = R.color.red_500;
            } else if (subjectName.contains("english")) {
                iconResource = R.drawable.ic_english;
                iconColor = R.color.indigo_500;
            } else if (subjectName.contains("computer") || subjectName.contains("programming")) {
                iconResource = R.drawable.ic_computer;
                iconColor = R.color.cyan_500;
            }

            // The image and the tint are both set on every bind, so a recycled row never keeps the
            // previous subject's icon or color.
            subjectIcon.setImageResource(iconResource);
            ImageViewCompat.setImageTintList(subjectIcon,
                    ColorStateList.valueOf(
                            ContextCompat.getColor(itemView.getContext(), iconColor)));
        }
    }

    // Interface for click handling
    public interface OnSubjectClickListener {
        void onSubjectClick(Subject subject);
    }
}
