/*
 * Renders point transactions as rows showing a description, date, time, signed points and a type
 * badge. The adapter keeps the list it is given and has no update method, so the owner must notify
 * it after changing that list. The points colour depends only on the numeric points value, while
 * the text shown is the transaction's preformatted pointsText. The badge label and background come
 * from matching the type string.
 */
package digital.cgpa.appcgpa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointsViewHolder> {

    private List<PointsActivity.PointTransaction> transactions;

    /**
     * The list must not be null, since getItemCount calls size on it without a check.
     */
    public PointsAdapter(List<PointsActivity.PointTransaction> transactions) {
        this.transactions = transactions;
    }

    @Override
    public PointsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_point_transaction, parent, false);
        return new PointsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PointsViewHolder holder, int position) {
        PointsActivity.PointTransaction transaction = transactions.get(position);

        // The text fields are shown exactly as supplied, with no formatting here.
        holder.tvDescription.setText(transaction.description);
        holder.tvDate.setText(transaction.date);
        holder.tvTime.setText(transaction.time);
        // pointsText is displayed verbatim, and the colour below is chosen separately from the
        // numeric points field, so the two must agree.
        holder.tvPoints.setText(transaction.pointsText);

        // Set points text color
        if (transaction.points > 0) {
            holder.tvPoints.setTextColor(holder.itemView.getContext()
                    .getColor(android.R.color.holo_green_dark));
        } else {
            // Zero falls into this branch along with negatives, so a 0-point row shows in the red
            // shade.
            holder.tvPoints.setTextColor(holder.itemView.getContext()
                    .getColor(android.R.color.holo_red_dark));
        }

        // Set transaction type badge
        setTransactionTypeStyle(holder.tvTransactionType, transaction.transactionType);
    }

    /**
     * Lowercases with the root locale so matching does not depend on the device language, e.g.
     * "QUIZ" matches "quiz" even under a Turkish locale. A null type throws NullPointerException,
     * and any type outside the five cases gets the "Other" label and the default badge.
     */
    private void setTransactionTypeStyle(TextView tvTransactionType, String transactionType) {
        switch (transactionType.toLowerCase(Locale.ROOT)) {
            case "fee":
                tvTransactionType.setText("Fee");
                tvTransactionType.setBackgroundResource(R.drawable.badge_fee);
                break;
            case "test":
                tvTransactionType.setText("Test");
                tvTransactionType.setBackgroundResource(R.drawable.badge_test);
                break;
            case "assignment":
                tvTransactionType.setText("Assignment");
                tvTransactionType.setBackgroundResource(R.drawable.badge_assignment);
                break;
            case "quiz":
                tvTransactionType.setText("Quiz");
                tvTransactionType.setBackgroundResource(R.drawable.badge_quiz);
                break;
            // The stored type "reward_redeem" is shown with the shorter label "Reward".
            case "reward_redeem":
                tvTransactionType.setText("Reward");
                tvTransactionType.setBackgroundResource(R.drawable.badge_reward);
                break;
            default:
                tvTransactionType.setText("Other");
                tvTransactionType.setBackgroundResource(R.drawable.badge_default);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Looks up its five text views once per inflated row, so binding only sets text and styling.
     */
    public static class PointsViewHolder extends RecyclerView.ViewHolder {
        TextView tvDescription, tvDate, tvTime, tvPoints, tvTransactionType;

        public PointsViewHolder(View itemView) {
            super(itemView);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvPoints = itemView.findViewById(R.id.tv_points);
            tvTransactionType = itemView.findViewById(R.id.tv_transaction_type);
        }
    }
}
