/*
 * Binds a list of subject performance records into rows that compare a student's average with the
 * class average. The owner passes a list at construction and can swap it with
 * updatePerformanceList, which redraws all rows; a null list counts as empty. Each row's holder
 * looks up its views once, and bind formats the two averages, the test count, a signed difference
 * coloured by its sign, and two progress bars clamped to 0 to 100.
 */
package digital.cgpa.appcgpa;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PerformanceAdapter extends RecyclerView.Adapter<PerformanceAdapter.PerformanceViewHolder> {

    private List<ProgressActivity.SubjectPerformance> performanceList;

    public PerformanceAdapter(List<ProgressActivity.SubjectPerformance> performanceList) {
        this.performanceList = performanceList;
    }

    /**
     * Stores the new reference and redraws every row; null is accepted and shows an empty list.
     */
    public void updatePerformanceList(List<ProgressActivity.SubjectPerformance> newList) {
        this.performanceList = newList;
        notifyDataSetChanged();
    }

    @Override
    public PerformanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subject_performance, parent, false);
        return new PerformanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PerformanceViewHolder holder, int position) {
        ProgressActivity.SubjectPerformance performance = performanceList.get(position);
        holder.bind(performance);
    }

    @Override
    public int getItemCount() {
        // The null check turns a missing list into zero rows, so onBindViewHolder is never called
        // for a null list.
        return performanceList != null ? performanceList.size() : 0;
    }

    static class PerformanceViewHolder extends RecyclerView.ViewHolder {

        private TextView subjectName;
        private TextView studentScore;
        private TextView classScore;
        private TextView difference;
        private TextView testCount;
        private ProgressBar studentBar;
        private ProgressBar classBar;
        private View accentStrip;

        public PerformanceViewHolder(View itemView) {
            super(itemView);

            subjectName = itemView.findViewById(R.id.subject_name);
            studentScore = itemView.findViewById(R.id.student_score);
            classScore = itemView.findViewById(R.id.class_score);
            difference = itemView.findViewById(R.id.difference);
            testCount = itemView.findViewById(R.id.test_count);
            studentBar = itemView.findViewById(R.id.student_bar);
            classBar = itemView.findViewById(R.id.class_bar);
            accentStrip = itemView.findViewById(R.id.accent_strip);
        }

        /**
         * Averages print with one decimal in the device's default locale, e.g. 72.46 gives
         * "72.5%".
         */
        public void bind(ProgressActivity.SubjectPerformance performance) {
            // Subject name
            subjectName.setText(performance.getSubject());

            // Scores
            studentScore.setText(String.format("%.1f%%", performance.getStudentAverage()));
            classScore.setText(String.format("%.1f%%", performance.getClassAverage()));

            // Test count
            int count = performance.getTestCount();
            // Singular only for exactly one: 1 gives "1 test", while 0 gives "0 tests".
            testCount.setText(count + (count == 1 ? " test" : " tests"));

            // Difference with colors
            double diff = performance.getDifference();
            // The sign picks the text and the accent colour together. Positive values get an
            // explicit plus and negative ones carry the minus from formatting, e.g. 4.26 shows
            // "+4.3%" and -2.14 shows "-2.1%". Only an exact zero reaches the last branch, so 0.03
            // shows "+0.0%" in the positive colour.
            if (diff > 0) {
                difference.setText(String.format("+%.1f%%", diff));
                difference.setTextColor(Color.parseColor("#4CAF50")); // Green
                accentStrip.setBackgroundColor(Color.parseColor("#4CAF50"));
            } else if (diff < 0) {
                difference.setText(String.format("%.1f%%", diff));
                difference.setTextColor(Color.parseColor("#F44336")); // Red
                accentStrip.setBackgroundColor(Color.parseColor("#F44336"));
            } else {
                difference.setText("0.0%");
                difference.setTextColor(Color.parseColor("#FF9800")); // Orange
                accentStrip.setBackgroundColor(Color.parseColor("#FF9800"));
            }

            // Progress bars
            studentBar.setProgress((int) Math.max(0, Math.min(100, Math.round(performance.getStudentAverage()))));
            classBar.setProgress((int) Math.max(0, Math.min(100, Math.round(performance.getClassAverage()))));
        }
    }
}
