/*
 * Binds redeem-request items to rows that show an id, name, quantity, points, date, status pill,
 * timeline, image and cancel button, plus a details section that expands when the row is tapped.
 * Whether a row is expanded is stored on the item through setExpanded, so a recycled row is
 * rebound to the right state. setupStatus turns the tracking status string into the step, terminal
 * state, label and colour used by both the pill and the timeline. Cancelling is offered only for
 * pending requests and is handed to the listener registered with setOnCancelClickListener.
 */
package digital.cgpa.appcgpa;

import android.content.Context;
import android.content.res.ColorStateList;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Locale;

public class RewardHistoryAdapter extends RecyclerView.Adapter<RewardHistoryAdapter.ViewHolder> {

    /**
     * This is the caller's list itself; binding and getItemCount read it directly, so the caller
     * must send a notify call after changing it.
     */
    private final List<RewardHistoryItem> rewardHistoryList;
    private final Context context;
    /**
     * May be null or set after construction; while it is null, cancel taps do nothing.
     */
    private OnCancelClickListener cancelListener;

    public interface OnCancelClickListener {
        void onCancel(RewardHistoryItem item);
    }

    public void setOnCancelClickListener(OnCancelClickListener listener) {
        this.cancelListener = listener;
    }

    public RewardHistoryAdapter(Context context, List<RewardHistoryItem> rewardHistoryList) {
        this.context = context;
        this.rewardHistoryList = rewardHistoryList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout params, but attachment is left to RecyclerView, which
        // adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_reward_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RewardHistoryItem item = rewardHistoryList.get(position);

        // Header
        holder.tvTransactionId.setText("#" + item.getTransactionId());
        holder.tvRewardName.setText(item.getRewardName());
        holder.tvQuantity.setText("Qty: " + item.getQuantity());
        holder.tvPointsUsed.setText(item.getPointsUsed() + " Points");
        holder.tvDate.setText(item.getRequestedDate());

        // Status pill + timeline
        setupStatus(holder, item);

        // Load image
        loadRewardImage(holder.ivRewardImage, item.getImageUrl());

        // State is read from the model so it survives RecyclerView recycling.
        holder.layoutDetails.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
        holder.ivExpand.setRotation(item.isExpanded() ? 180 : 0);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind time, because rows can
            // move after binding; NO_POSITION occurs while a removal is still waiting for layout.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            RewardHistoryItem it = rewardHistoryList.get(pos);
            it.setExpanded(!it.isExpanded());
            if (holder.itemView.getParent() instanceof ViewGroup) {
                // A delayed transition on the list animates the row's height change as the details
                // show or hide.
                TransitionManager.beginDelayedTransition((ViewGroup) holder.itemView.getParent());
            }
            holder.layoutDetails.setVisibility(it.isExpanded() ? View.VISIBLE : View.GONE);
            holder.ivExpand.animate().rotation(it.isExpanded() ? 180 : 0).setDuration(200).start();
        });
    }

    /** Maps the tracking status to a pill label and color and a timeline step. */
    private void setupStatus(ViewHolder holder, RewardHistoryItem item) {
        // A null status is treated as pending. Lower-casing with Locale.ROOT keeps matching the
        // same in every device locale, so "READY_TO_COLLECT" matches the collect case.
        String s = item.getTrackingStatus() == null ? "pending" : item.getTrackingStatus().toLowerCase(Locale.ROOT);

        int step;    // 0..3 — last active step index
        int terminal;
        String label;   // label shown on the pill
        int color;

        // Any status not listed falls to the default and shows as "Requested" at step 0. Rejected
        // and cancelled stop at step 1 with a terminal marker and their own colour; all other
        // statuses use the success colour.
        switch (s) {
            case "approved":
            case "delivered":
                step = 3; terminal = RewardTimelineView.TERMINAL_NONE; label = "Delivered";
                color = ContextCompat.getColor(context, R.color.rw_success);
                break;
            case "collect":
            case "ready_to_collect":
                step = 2; terminal = RewardTimelineView.TERMINAL_NONE; label = "Collect Reward";
                color = ContextCompat.getColor(context, R.color.rw_success);
                break;
            case "accepted":
                step = 1; terminal = RewardTimelineView.TERMINAL_NONE; label = "Accepted";
                color = ContextCompat.getColor(context, R.color.rw_success);
                break;
            case "rejected":
                step = 1; terminal = RewardTimelineView.TERMINAL_REJECTED; label = "Rejected";
                color = ContextCompat.getColor(context, R.color.rw_error);
                break;
            case "cancelled":
                step = 1; terminal = RewardTimelineView.TERMINAL_CANCELLED; label = "Cancelled";
                color = ContextCompat.getColor(context, R.color.rw_cancelled);
                break;
            case "pending":
            default:
                step = 0; terminal = RewardTimelineView.TERMINAL_NONE; label = "Requested";
                color = ContextCompat.getColor(context, R.color.rw_success);
                break;
        }

        // Status pill: label + tinted fill
        holder.tvStatus.setText(label);
        holder.tvStatus.setTextColor(color);
        holder.tvStatus.setBackgroundTintList(
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, 36)));

        holder.timeline.setData(step, terminal, item.getCreatedDate(), item.getUpdatedDate());

        // Cancel button — only while still pending
        boolean cancellable = s.equals("pending");
        holder.btnCancel.setVisibility(cancellable ? View.VISIBLE : View.GONE);
        // The listener is set again on every bind, so it always refers to the item now shown in
        // this row.
        holder.btnCancel.setOnClickListener(v -> {
            if (cancelListener != null) cancelListener.onCancel(item);
        });
    }

    private void loadRewardImage(ImageView imageView, String imageUrl) {
        // A null or empty URL skips Glide and shows the default reward icon directly.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The same icon serves as both placeholder and error image; DiskCacheStrategy.ALL
            // caches both the source and the centre-cropped result.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_rewards)
                    .error(R.drawable.ic_rewards)
                    .centerCrop();

            Glide.with(context)
                    .load(imageUrl)
                    .apply(options)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_rewards);
        }
    }

    @Override
    public int getItemCount() {
        return rewardHistoryList.size();
    }

    /**
     * Looks up each child view once when the row is created, so binding doesn't search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivRewardImage;
        TextView tvTransactionId;
        TextView tvRewardName;
        TextView tvQuantity;
        TextView tvPointsUsed;
        TextView tvDate;
        TextView tvStatus;
        RewardTimelineView timeline;
        ImageView ivExpand;
        LinearLayout layoutDetails;
        Button btnCancel;

        public ViewHolder(View itemView) {
            super(itemView);
            ivRewardImage = itemView.findViewById(R.id.iv_reward_image);
            tvTransactionId = itemView.findViewById(R.id.tv_transaction_id);
            tvRewardName = itemView.findViewById(R.id.tv_reward_name);
            tvQuantity = itemView.findViewById(R.id.tv_quantity);
            tvPointsUsed = itemView.findViewById(R.id.tv_points_used);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvStatus = itemView.findViewById(R.id.tv_status);
            timeline = itemView.findViewById(R.id.reward_timeline);
            ivExpand = itemView.findViewById(R.id.iv_expand);
            layoutDetails = itemView.findViewById(R.id.layout_details);
            btnCancel = itemView.findViewById(R.id.btn_cancel_request);
        }
    }
}
