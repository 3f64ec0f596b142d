/*
 * Binds recent reward redemptions into cards. Text fields come straight from each RecentReward,
 * and the date is reformatted for display. Glide loads the image from a fixed base URL plus the
 * reward's image name and crops it to a circle. A row slides in the first time its position is
 * passed while scrolling forward, tracked by lastAnimatedPosition. resetAnimations sets that
 * tracker back, so rows animate again on their next bind.
 */
package digital.cgpa.appcgpa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecentRewardsAdapter extends RecyclerView.Adapter<RecentRewardsAdapter.RewardViewHolder> {

    /**
     * Held by reference; the owner's list is read directly for counts and binds.
     */
    private List<RewardActivity.RecentReward> rewardsList;
    /**
     * The highest position animated so far; -1 means none yet.
     */
    private int lastAnimatedPosition = -1;
    /**
     * The reward's image name is appended to this prefix to form the load URL.
     */
    private static final String IMAGE_BASE_URL = "https://quizapp.example/images/rewards/";

    public RecentRewardsAdapter(List<RewardActivity.RecentReward> rewardsList) {
        this.rewardsList = rewardsList;
    }

    @NonNull
    @Override
    public RewardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_reward, parent, false);
        return new RewardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RewardViewHolder holder, int position) {
        RewardActivity.RecentReward reward = rewardsList.get(position);

        holder.tvRewardName.setText(reward.getRewardName());
        holder.tvStudentName.setText(reward.getStudentName());
        holder.tvQuantity.setText("Qty: " + reward.getQuantity());
        holder.tvPoints.setText(reward.getPoints() + " coins");

        // Format date
        String formattedDate = formatDate(reward.getDate());
        holder.tvDate.setText(formattedDate);

        // Load reward image from URL
        String imageUrl = IMAGE_BASE_URL + reward.getImageName();
        // Shows the gift placeholder while loading and again if the load fails.
        Glide.with(holder.itemView.getContext())
                .load(imageUrl)
                .placeholder(R.drawable.ic_gift_placeholder)
                .error(R.drawable.ic_gift_placeholder)
                .transform(new CircleCrop())
                .into(holder.ivRewardImage);

        // Animation
        setAnimation(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return rewardsList.size();
    }

    public void resetAnimations() {
        lastAnimatedPosition = -1;
    }

    private void setAnimation(View viewToAnimate, int position) {
        // Only positions beyond the furthest one animated get the slide. Rows revisited while
        // scrolling back have any leftover animation cleared instead.
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(),
                    android.R.anim.slide_in_left);
            // Staggers rows in groups of five; for example, position 7 gives 7 % 5 = 2, so 160 ms.
            // The delay never exceeds 320 ms.
            animation.setStartOffset(position % 5 * 80L);
            viewToAnimate.startAnimation(animation);
            lastAnimatedPosition = position;
        } else {
            viewToAnimate.clearAnimation();
        }
    }

    private String formatDate(String dateString) {
        try {
            // Turns a "yyyy-MM-dd HH:mm:ss" timestamp into an abbreviated month, a two-digit day
            // and a four-digit year, using the default locale's month names.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            Date date = inputFormat.parse(dateString);
            return outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // A string that doesn't match the input pattern is shown unchanged.
            return dateString;
        }
    }

    static class RewardViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView ivRewardImage;
        TextView tvRewardName, tvStudentName, tvQuantity, tvPoints, tvDate;

        RewardViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_recent_reward);
            ivRewardImage = itemView.findViewById(R.id.iv_reward_image);
            tvRewardName = itemView.findViewById(R.id.tv_reward_name);
            tvStudentName = itemView.findViewById(R.id.tv_student_name);
            tvQuantity = itemView.findViewById(R.id.tv_quantity);
            tvPoints = itemView.findViewById(R.id.tv_points);
            tvDate = itemView.findViewById(R.id.tv_date);
        }
    }
}
