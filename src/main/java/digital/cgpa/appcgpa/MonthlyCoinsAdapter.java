/*
 * Feeds a list of ProgressActivity.MonthlyCoins into a RecyclerView, one row per month. Each row
 * shows the month, a transaction count with singular or plural wording, signed earned and spent
 * totals, a net total coloured by its sign, and two bars whose layout weights follow the earned
 * and spent amounts. A null list produces an empty list instead of an error.
 */
package digital.cgpa.appcgpa;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MonthlyCoinsAdapter extends RecyclerView.Adapter<MonthlyCoinsAdapter.MonthlyCoinsViewHolder> {
    private List<ProgressActivity.MonthlyCoins> monthlyCoinsData;

    public MonthlyCoinsAdapter(List<ProgressActivity.MonthlyCoins> monthlyCoinsData) {
        this.monthlyCoinsData = monthlyCoinsData;
    }

    @Override
    public MonthlyCoinsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_monthly_coins, parent, false);
        return new MonthlyCoinsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MonthlyCoinsViewHolder holder, int position) {
        ProgressActivity.MonthlyCoins monthlyCoins = monthlyCoinsData.get(position);
        holder.bind(monthlyCoins);
    }

    @Override
    public int getItemCount() {
        return monthlyCoinsData != null ? monthlyCoinsData.size() : 0;
    }

    static class MonthlyCoinsViewHolder extends RecyclerView.ViewHolder {
        private TextView monthName;
        private TextView transactionCount;
        private TextView coinsEarned;
        private TextView coinsSpent;
        private TextView netCoins;
        private View earnedProgress;
        private View spentProgress;

        public MonthlyCoinsViewHolder(View itemView) {
            super(itemView);
            monthName = itemView.findViewById(R.id.month_name);
            transactionCount = itemView.findViewById(R.id.transaction_count);
            coinsEarned = itemView.findViewById(R.id.coins_earned);
            coinsSpent = itemView.findViewById(R.id.coins_spent);
            netCoins = itemView.findViewById(R.id.net_coins);
            earnedProgress = itemView.findViewById(R.id.earned_progress);
            spentProgress = itemView.findViewById(R.id.spent_progress);
        }

        /**
         * Every branch below sets both text and colour, so a recycled holder never keeps values
         * from the row it showed before.
         */
        public void bind(ProgressActivity.MonthlyCoins monthlyCoins) {
            monthName.setText(monthlyCoins.getMonth());
            int txnCount = monthlyCoins.getTransactionCount();
            // A count of 1 reads "1 transaction" and any other count reads in the plural, for
            // example "0 transactions".
            transactionCount.setText(txnCount + (txnCount == 1 ? " transaction" : " transactions"));

            int earned = monthlyCoins.getCoinsEarned();
            // Values of zero or below show as "0", so a negative earned or spent amount is never
            // displayed with a sign.
            if (earned > 0) {
                coinsEarned.setText("+" + earned);
            } else {
                coinsEarned.setText("0");
            }

            int spent = monthlyCoins.getCoinsSpent();
            if (spent > 0) {
                coinsSpent.setText("-" + spent);
            } else {
                coinsSpent.setText("0");
            }

            // Positive net is green with a plus sign, negative is red with its own minus sign, and
            // zero is blue.
            int net = monthlyCoins.getNetCoins();
            if (net > 0) {
                netCoins.setText("+" + net);
                netCoins.setTextColor(Color.parseColor("#4CAF50"));
            } else if (net < 0) {
                netCoins.setText(String.valueOf(net));
                netCoins.setTextColor(Color.parseColor("#F44336"));
            } else {
                netCoins.setText("0");
                netCoins.setTextColor(Color.parseColor("#2196F3"));
            }

            LinearLayout.LayoutParams earnedParams = (LinearLayout.LayoutParams) earnedProgress.getLayoutParams();
            LinearLayout.LayoutParams spentParams = (LinearLayout.LayoutParams) spentProgress.getLayoutParams();

            // Weights are clamped at zero. With earned 30 and spent 10, the earned bar gets a
            // weight three times that of the spent bar.
            earnedParams.weight = Math.max(0, earned);
            spentParams.weight = Math.max(0, spent);

            earnedProgress.setLayoutParams(earnedParams);
            spentProgress.setLayoutParams(spentParams);

            // A bar with no amount is removed from layout completely, so it takes no space.
            earnedProgress.setVisibility(earned > 0 ? View.VISIBLE : View.GONE);
            spentProgress.setVisibility(spent > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
