/*
 * Shows each reward as a row where the user picks a quantity and redeems it, with the spending
 * limit coming from one shared point balance held by the adapter. Each holder keeps the reward it
 * last bound and its own quantity, which bind resets to 1. The minus and plus buttons change that
 * quantity and then refresh the total, the redeem button and the quantity buttons together.
 * Changing the balance through updateAvailablePoints rebinds every visible row, so each row's
 * quantity returns to 1. A redeem tap passes the reward and the chosen quantity to the listener.
 */
package digital.cgpa.appcgpa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.RewardViewHolder> {

    public interface OnRedeemClickListener {
        /**
         * Called only after the row has rechecked that the balance covers price times quantity.
         */
        void onRedeemClick(RedeemRewardActivity.Reward reward, int quantity);
    }

    private List<RedeemRewardActivity.Reward> rewards;
    private OnRedeemClickListener onRedeemClickListener;
    /**
     * Starts at 0, so no paid reward can be redeemed or increased until updateAvailablePoints is
     * called.
     */
    private int availablePoints = 0;

    public RewardsAdapter(List<RedeemRewardActivity.Reward> rewards, OnRedeemClickListener listener) {
        this.rewards = rewards;
        this.onRedeemClickListener = listener;
    }

    /**
     * The full rebind re-runs bind on each visible row, which resets every chosen quantity to 1.
     */
    public void updateAvailablePoints(int points) {
        this.availablePoints = points;
        notifyDataSetChanged();
    }

    @Override
    public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reward, parent, false);
        return new RewardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RewardViewHolder holder, int position) {
        RedeemRewardActivity.Reward reward = rewards.get(position);
        holder.bind(reward);
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    class RewardViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivRewardImage;
        private TextView tvRewardName;
        private TextView tvRewardPrice;
        private TextView tvQuantity;
        private TextView tvTotalPoints;
        private ImageView btnDecreaseQuantity;
        private ImageView btnIncreaseQuantity;
        private Button btnRedeem;


        private RedeemRewardActivity.Reward currentReward;
        /**
         * Belongs to the recycled row view, not to the reward, which is why bind must reset it.
         */
        private int currentQuantity = 1;

        public RewardViewHolder(View itemView) {
            super(itemView);

            ivRewardImage = itemView.findViewById(R.id.iv_reward_image);
            tvRewardName = itemView.findViewById(R.id.tv_reward_name);
            tvRewardPrice = itemView.findViewById(R.id.tv_reward_price);
            tvQuantity = itemView.findViewById(R.id.tv_quantity);
            tvTotalPoints = itemView.findViewById(R.id.tv_total_points);
            btnDecreaseQuantity = itemView.findViewById(R.id.btn_decrease_quantity);
            btnIncreaseQuantity = itemView.findViewById(R.id.btn_increase_quantity);
            btnRedeem = itemView.findViewById(R.id.btn_redeem);


            // The listeners are attached once per holder and read currentReward and
            // currentQuantity at click time, so they always act on the most recent bind.
            setupClickListeners();
        }

        private void setupClickListeners() {
            btnDecreaseQuantity.setOnClickListener(v -> {
                if (currentQuantity > 1) {
                    currentQuantity--;
                    updateQuantityDisplay();
                    addClickAnimation(v);
                }
            });

            btnIncreaseQuantity.setOnClickListener(v -> {
                // The same rule as the button's enabled state in updateQuantityButtons()
                if (canIncreaseQuantity()) {
                    currentQuantity++;
                    updateQuantityDisplay();
                    addClickAnimation(v);
                }
            });

            // Redeem button listener
            btnRedeem.setOnClickListener(v -> {
                // Rechecks affordability at tap time instead of relying only on the button's
                // enabled state.
                if (onRedeemClickListener != null && isRedeemable()) {
                    addClickAnimation(v);
                    onRedeemClickListener.onRedeemClick(currentReward, currentQuantity);
                }
            });
        }

        public void bind(RedeemRewardActivity.Reward reward) {
            currentReward = reward;
            currentQuantity = 1; // Reset quantity when binding new reward

            // Load image with Glide
            Glide.with(itemView.getContext())
                    .load(reward.getImageUrl())
                    .apply(new RequestOptions()
                            .transform(new RoundedCorners(24))
                            .placeholder(R.drawable.ic_rewards)
                            .error(R.drawable.ic_rewards))
                    .into(ivRewardImage);

            tvRewardName.setText(reward.getName());
            tvRewardPrice.setText(String.valueOf(reward.getPrice()));
            updateQuantityDisplay();
            updateRedeemButton();
        }

        private void updateQuantityDisplay() {
            tvQuantity.setText(String.valueOf(currentQuantity));
            // For example, price 50 and quantity 3 show 150.
            int totalPoints = currentReward.getPrice() * currentQuantity;
            tvTotalPoints.setText(String.valueOf(totalPoints));
            // Each quantity change re-evaluates both buttons, because the total and the limits
            // depend on the new quantity.
            updateRedeemButton();
            updateQuantityButtons(); // Update button states
        }

        private void updateRedeemButton() {
            boolean canRedeem = isRedeemable();
            btnRedeem.setEnabled(canRedeem);

            if (canRedeem) {
                btnRedeem.setAlpha(1.0f);
                btnRedeem.setBackgroundResource(R.drawable.redeem_button_bg);
                btnRedeem.setText("Redeem Now");
            } else {
                btnRedeem.setAlpha(0.6f);
                btnRedeem.setBackgroundResource(R.drawable.redeem_button_disabled_bg);
                // This text also appears for a reward with price 0, since isRedeemable rejects a
                // zero total.
                btnRedeem.setText("Not Enough Coins");
            }
        }

        private void updateQuantityButtons() {
            // Disable decrease button if at minimum (quantity = 1)
            btnDecreaseQuantity.setEnabled(currentQuantity > 1);
            btnDecreaseQuantity.setAlpha(currentQuantity > 1 ? 1.0f : 0.4f);

            boolean canIncrease = canIncreaseQuantity();
            btnIncreaseQuantity.setEnabled(canIncrease);
            btnIncreaseQuantity.setAlpha(canIncrease ? 1.0f : 0.4f);
        }

        /**
         * One more item is allowed unless it would exceed the available points (integer division;
         * a free reward has no affordable quantity to step to) or the maximum of 10.
         */
        private boolean canIncreaseQuantity() {
            int costPerItem = currentReward.getPrice();
            // For example, 250 points and price 100 give 2, so quantity can go from 1 to 2 and
            // then stops.
            int maxAffordableQuantity = costPerItem > 0 ? availablePoints / costPerItem : 0;
            return currentQuantity < maxAffordableQuantity && currentQuantity < 10;
        }

        private boolean isRedeemable() {
            int totalPointsNeeded = currentReward.getPrice() * currentQuantity;
            // With 250 points and price 100, quantity 2 needs 200 and passes. A zero total never
            // passes, whatever the balance.
            return availablePoints >= totalPointsNeeded && totalPointsNeeded > 0;
        }

        private void addClickAnimation(View view) {
            // The animation is loaded anew on every click and played on the tapped view.
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.button_click);
            view.startAnimation(animation);
        }
    }
}
