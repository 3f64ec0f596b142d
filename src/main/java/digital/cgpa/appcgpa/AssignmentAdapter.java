/*
 * Binds a list of Assignment objects to item_assignment rows in a RecyclerView. onCreateViewHolder
 * inflates a row, and the holder looks up its views once. onBindViewHolder then fills in the
 * title, description, points, author, dates and status for the assignment at that position. Every
 * date string passes through formatDate, which turns "yyyy-MM-dd HH:mm:ss" text into a date plus a
 * 12-hour time. setStatusDisplay picks the icon, colours and background from the status text.
 */
package digital.cgpa.appcgpa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AssignmentAdapter extends RecyclerView.Adapter<AssignmentAdapter.AssignmentViewHolder> {
    /**
     * Kept as passed in, not copied; getItemCount and onBindViewHolder read it directly, so the
     * caller must notify the adapter after changing its contents.
     */
    private List<Assignment> assignments;
    private Context context;
    /**
     * Text that doesn't match this pattern from its start makes parse throw, and formatDate
     * answers that by returning the text unchanged.
     */
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * With timeFormat this renders a parsed date as abbreviated month, two-digit day and year,
     * then " at " and the 12-hour time; month names follow the device's default locale.
     */
    private SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    public AssignmentAdapter(List<Assignment> assignments, Context context) {
        this.assignments = assignments;
        this.context = context;
    }

    @NonNull
    @Override
    public AssignmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView while leaving the attaching to the RecyclerView itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_assignment, parent, false);
        return new AssignmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AssignmentViewHolder holder, int position) {
        Assignment assignment = assignments.get(position);

        holder.titleText.setText(assignment.getTitle());
        // Only an exactly empty description gets the placeholder; whitespace-only text is shown as
        // is.
        holder.descriptionText.setText(!assignment.getDescription().isEmpty() ?
                assignment.getDescription() : "No description provided");
        holder.pointsText.setText(assignment.getPoints() + " points");
        holder.assignedByText.setText("By: " + assignment.getAssignedBy());

        // Format dates
        holder.submissionDateText.setText("Due: " + formatDate(assignment.getSubmissionDate()));
        holder.assignedDateText.setText("Assigned: " + formatDate(assignment.getAssignedDate()));

        // Set status display
        setStatusDisplay(holder, assignment);

        // Show student submission info if available
        if (assignment.getStudentSubmissionDate() != null && !assignment.getStudentSubmissionDate().equals("null")
                && !assignment.getStudentSubmissionDate().isEmpty()) {
            // The literal text "null" counts as absent here, matching the three checks in
            // formatDate, so this block and the date text agree on what is missing.
            holder.submissionInfoLayout.setVisibility(View.VISIBLE);
            holder.submissionInfoText.setText("Submitted: " + formatDate(assignment.getStudentSubmissionDate()));
        } else {
            // Setting GONE on every non-submitted bind matters because a recycled row may still
            // show the previous assignment's submission block; GONE also frees its space, unlike
            // INVISIBLE.
            holder.submissionInfoLayout.setVisibility(View.GONE);
        }

        // Add slide-in animation
        android.view.animation.Animation animation =
                android.view.animation.AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        // Each row's start is delayed by its adapter position, so position 5 waits 500 ms; later
        // rows wait no longer, so a row scrolled into view far down is not held hidden. The
        // animation runs again every time a row is bound.
        animation.setStartOffset(Math.min(position, 5) * 100);
        // Starting a new animation on the recycled itemView replaces any animation still set from
        // its earlier binding.
        holder.itemView.startAnimation(animation);
    }

    private void setStatusDisplay(AssignmentViewHolder holder, Assignment assignment) {
        String status = assignment.getStatus();

        // Lower-casing with Locale.ROOT makes the match ignore case without locale-specific rules;
        // any text other than the two named cases, including empty, gets the pending look.
        switch (status.toLowerCase(Locale.ROOT)) {
            case "submitted":
                holder.statusIcon.setImageResource(R.drawable.ic_check_circle);
                holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.green));
                holder.statusText.setText("Submitted");
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.green));
                holder.statusBackground.setBackgroundResource(R.drawable.status_submitted_bg);
                break;
            case "overdue":
                holder.statusIcon.setImageResource(R.drawable.ic_warning);
                holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.red));
                holder.statusText.setText("Overdue");
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.red));
                holder.statusBackground.setBackgroundResource(R.drawable.status_overdue_bg);
                break;
            default: // pending
                holder.statusIcon.setImageResource(R.drawable.ic_pending);
                holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.orange));
                holder.statusText.setText("Pending");
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.orange));
                holder.statusBackground.setBackgroundResource(R.drawable.status_pending_bg);
                break;
        }
    }

    private String formatDate(String dateString) {
        // Null, the text "null" and empty all read as missing, so a null that arrived as a string
        // still shows "Not specified".
        if (dateString == null || dateString.equals("null") || dateString.isEmpty()) {
            return "Not specified";
        }

        try {
            Date date = inputFormat.parse(dateString);
            // For example, an input whose time part is 14:30:00 ends in " at 02:30 PM", after the
            // month, day and year.
            return outputFormat.format(date) + " at " + timeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateString; // Return original if parsing fails
        }
    }

    @Override
    public int getItemCount() {
        return assignments.size();
    }

    public static class AssignmentViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, descriptionText, pointsText, assignedByText;
        TextView submissionDateText, assignedDateText;
        TextView statusText, submissionInfoText;
        ImageView statusIcon;
        View submissionInfoLayout, statusBackground;

        /**
         * Each lookup runs once per inflated row, so binding never searches the view tree;
         * submission_info_text is searched only inside submission_info, so that id must sit within
         * it.
         */
        public AssignmentViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.assignment_title);
            descriptionText = itemView.findViewById(R.id.assignment_description);
            pointsText = itemView.findViewById(R.id.assignment_points);
            assignedByText = itemView.findViewById(R.id.assigned_by);
            submissionDateText = itemView.findViewById(R.id.submission_date);
            assignedDateText = itemView.findViewById(R.id.assigned_date);
            submissionInfoLayout = itemView.findViewById(R.id.submission_info);
            submissionInfoText = submissionInfoLayout.findViewById(R.id.submission_info_text);
            statusText = itemView.findViewById(R.id.status_text);
            statusIcon = itemView.findViewById(R.id.status_icon);
            statusBackground = itemView.findViewById(R.id.status_background);
        }
    }
}
