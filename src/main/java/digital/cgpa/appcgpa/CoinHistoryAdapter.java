/*
 * Binds coin transactions to item_coin_transaction rows, one row per list entry. It reads the list
 * it was given by reference and never copies or edits it, so the owning screen changes that list
 * and then notifies this adapter.
 */
package digital.cgpa.appcgpa;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the coin history. The list is CoinHistoryActivity's filtered list, held by reference.
 */
public class CoinHistoryAdapter extends RecyclerView.Adapter<CoinHistoryAdapter.ViewHolder> {

    /**
     * Not copied, so getItemCount and binding always follow what the owning list holds at that
     * moment.
     */
    private final List<CoinHistoryActivity.CoinTransaction> transactions;

    public CoinHistoryAdapter(List<CoinHistoryActivity.CoinTransaction> transactions) {
        this.transactions = transactions;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coin_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CoinHistoryActivity.CoinTransaction transaction = transactions.get(position);
        holder.tvTransactionType.setText(transaction.getFormattedTransactionType());
        holder.tvDescription.setText(transaction.getDescription());
        // Zero counts as a gain, so 0 shows as "+0" in green, while -5 shows as "-5" because the
        // minus sign comes from the number itself.
        int coins = transaction.getCoins();
        // A gain is shown with "+" in green, a spend with "-" in red.
        holder.tvCoins.setText((coins >= 0 ? "+" : "") + coins);
        holder.tvCoins.setTextColor(Color.parseColor(coins >= 0 ? "#2E7D32" : "#C62828"));
        holder.tvDate.setText(transaction.getTransactionDate());
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Keeps the four TextViews found once per inflated row so rebinding does not search the view
     * tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTransactionType, tvDescription, tvCoins, tvDate;

        ViewHolder(View itemView) {
            super(itemView);
            tvTransactionType = itemView.findViewById(R.id.tvTransactionType);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvCoins = itemView.findViewById(R.id.tvCoins);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }
}
