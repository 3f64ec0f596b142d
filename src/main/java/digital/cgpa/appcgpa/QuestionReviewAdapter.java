/*
 * Binds a list of reviewed quiz questions to rows that show the question, a result icon, the
 * points earned and every option, styled by whether it was picked and whether it is right.
 * onBindViewHolder fills the row's fixed views, then empties the options container and adds one
 * freshly inflated view per option from createOptionView. createOptionView compares each option id
 * with the question's selected and correct ids. The list passed to the constructor is read
 * directly by position, so the row count follows its size.
 */
package digital.cgpa.appcgpa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class QuestionReviewAdapter extends RecyclerView.Adapter<QuestionReviewAdapter.ViewHolder> {

    private Context context;
    private List<ReviewQuestion> questions;

    public QuestionReviewAdapter(Context context, List<ReviewQuestion> questions) {
        this.context = context;
        this.questions = questions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_question_review, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReviewQuestion question = questions.get(position);

        holder.questionNumber.setText("Q" + question.getQuestionNumber());
        holder.questionText.setText(question.getQuestionText());

        // Set result icon based on correctness
        if (question.getSelectedOptionId() == -1) {
            // Not answered
            holder.resultIcon.setImageResource(R.drawable.ic_help);
            holder.resultIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray));
        } else if (question.isCorrect()) {
            // Correct answer
            holder.resultIcon.setImageResource(R.drawable.ic_check_circle);
            holder.resultIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_green_dark));
        } else {
            // Wrong answer
            holder.resultIcon.setImageResource(R.drawable.ic_cancel);
            holder.resultIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_red_dark));
        }

        // Awarded points may be fractional while the total is an integer; for example, 2.5 of 5
        // shows "Points: 2.5/5". The default locale decides the decimal separator.
        holder.pointsText.setText(String.format(Locale.getDefault(), "Points: %.1f/%d",
                question.getPointsAwarded(), question.getPoints()));

        // Clear previous options
        holder.optionsContainer.removeAllViews();

        // Add options
        for (ReviewOption option : question.getOptions()) {
            // The container was emptied just before, because a recycled holder still holds the
            // previous question's option views. Each option then gets a newly inflated view rather
            // than a reused one.
            View optionView = createOptionView(option, question.getSelectedOptionId(), question.getCorrectOptionId());
            holder.optionsContainer.addView(optionView);
        }
    }

    /**
     * Picks one of four styles from two id comparisons. For an unanswered question the selected id
     * is -1, so no option matches it unless one has id -1, and only the correct option is
     * highlighted, with the label "Correct Answer".
     */
    private View createOptionView(ReviewOption option, int selectedOptionId, int correctOptionId) {
        // Inflated without a parent, and the caller adds it to the options container.
        View optionView = LayoutInflater.from(context).inflate(R.layout.item_option_review, null);

        ImageView optionIcon = optionView.findViewById(R.id.option_icon);
        TextView optionText = optionView.findViewById(R.id.option_text);
        TextView optionLabel = optionView.findViewById(R.id.option_label);

        optionText.setText(option.getOptionText());

        boolean isSelected = (option.getOptionId() == selectedOptionId);
        boolean isCorrectOption = (option.getOptionId() == correctOptionId);

        // Configure based on selection and correctness
        if (isCorrectOption && isSelected) {
            // User selected correct answer
            optionView.setBackgroundResource(R.drawable.correct_answer_bg);
            optionIcon.setImageResource(R.drawable.ic_check_circle);
            optionIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_green_dark));
            optionLabel.setVisibility(View.VISIBLE);
            optionLabel.setText("✓ Your Answer (Correct)");
            optionLabel.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
            optionLabel.setBackgroundResource(R.drawable.option_label_correct_bg);

        } else if (isCorrectOption && !isSelected) {
            // This is the correct answer but user didn't select it
            optionView.setBackgroundResource(R.drawable.correct_answer_bg);
            optionIcon.setImageResource(R.drawable.ic_check_circle);
            optionIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_green_dark));
            optionLabel.setVisibility(View.VISIBLE);
            optionLabel.setText("✓ Correct Answer");
            optionLabel.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
            optionLabel.setBackgroundResource(R.drawable.option_label_correct_bg);

        } else if (!isCorrectOption && isSelected) {
            // User selected wrong answer
            optionView.setBackgroundResource(R.drawable.wrong_answer_bg);
            optionIcon.setImageResource(R.drawable.ic_cancel);
            optionIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_red_dark));
            optionLabel.setVisibility(View.VISIBLE);
            optionLabel.setText("✗ Your Answer (Wrong)");
            optionLabel.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
            optionLabel.setBackgroundResource(R.drawable.option_label_wrong_bg);

        } else {
            // Neutral option
            optionView.setBackgroundResource(R.drawable.option_default_bg);
            optionIcon.setImageResource(R.drawable.ic_radio_unchecked);
            optionIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray));
            optionLabel.setVisibility(View.GONE);
        }

        return optionView;
    }

    @Override
    public int getItemCount() {
        // Reads the current size of the constructor's list, so changes to that list show only
        // after a notify call on this adapter.
        return questions.size();
    }

    /**
     * Looks up the row's views once, when the row is inflated, so that each bind reuses them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView questionNumber, questionText, pointsText;
        ImageView resultIcon;
        LinearLayout optionsContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            questionNumber = itemView.findViewById(R.id.question_number);
            questionText = itemView.findViewById(R.id.question_text);
            pointsText = itemView.findViewById(R.id.points_text);
            resultIcon = itemView.findViewById(R.id.result_icon);
            optionsContainer = itemView.findViewById(R.id.options_container);
        }
    }
}
