/*
 * Binds each StudentScore of a list owned by its caller to a row showing rank, an initials avatar,
 * name, points and coins. The row whose uid equals the signed-in user's is highlighted. Two flags
 * set through setMode change the display: the AI board hides points and relabels coins, and the
 * coin metric swaps which number is emphasized. The list is read directly, so the owner changes it
 * and then calls a notify method.
 */
package digital.cgpa.appcgpa;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ScoreboardAdapter extends RecyclerView.Adapter<ScoreboardAdapter.ScoreViewHolder> {

    /**
     * Avatar palette. The name's hash picks an entry, so a given name always gets the same color.
     */
    private static final String[] AVATAR_COLORS = {
            "#26A69A", "#5C6BC0", "#EF5350", "#AB47BC",
            "#42A5F5", "#FFA726", "#66BB6A", "#EC407A"
    };

    private final List<ScoreboardActivity.StudentScore> students;
    private final String currentUserUid;
    private boolean aiBoard = false;
    private boolean sortByCoins = false;

    /**
     * Keeps the caller's list reference, not a copy.
     */
    public ScoreboardAdapter(List<ScoreboardActivity.StudentScore> students, String currentUserUid) {
        this.students = students;
        this.currentUserUid = currentUserUid;
    }

    /**
     * Only stores the flags. Visible rows change only after the caller notifies the adapter.
     */
    public void setMode(boolean aiBoard, boolean sortByCoins) {
        this.aiBoard = aiBoard;
        this.sortByCoins = sortByCoins;
    }

    @NonNull
    @Override
    public ScoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_scoreboard_student, parent, false);
        return new ScoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScoreViewHolder h, int position) {
        ScoreboardActivity.StudentScore s = students.get(position);
        // equals is called on the row's uid, so each row's uid must be non-null.
        boolean isYou = s.getUid().equals(currentUserUid);

        // Each property is set for both cases because rows are recycled. Leaving one unset would
        // carry the previous row's look over.
        h.itemView.setBackgroundResource(isYou
                ? R.drawable.sb_card_you_bg : R.drawable.sb_card_bg);

        h.rankText.setText(s.getRank() > 0 ? String.valueOf(s.getRank()) : "–");
        h.rankText.setTextColor(Color.parseColor(isYou ? "#FFFFFF" : "#00695C"));
        h.rankText.setBackground(circle(isYou ? "#00796B" : "#E0F2F1"));

        h.initialText.setText(ScoreboardActivity.initials(s.getName()));
        // The name's hash, reduced modulo the palette size, picks the avatar color.
        h.initialText.setBackground(circle(
                AVATAR_COLORS[Math.abs(s.getName().hashCode()) % AVATAR_COLORS.length]));

        h.nameText.setText(s.getName());
        h.youTag.setVisibility(isYou ? View.VISIBLE : View.GONE);
        // The pill is built only for the user's row. Other rows hide the tag, so a leftover
        // background there is never visible.
        if (isYou) {
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(Color.parseColor("#00796B"));
            pill.setCornerRadius(40f);
            h.youTag.setBackground(pill);
        }

        // Regular board shows points (emphasized unless sorting by coins); AI board never does
        h.pointsBlock.setVisibility(aiBoard ? View.GONE : View.VISIBLE);
        h.pointsText.setText(String.valueOf(s.getTotalPoints()));
        h.pointsText.setTextColor(Color.parseColor(sortByCoins ? "#78909C" : "#00695C"));

        // Coins block is emphasized when coins are the active metric
        boolean coinsMetric = aiBoard || sortByCoins;
        h.coinsText.setText(String.valueOf(s.getRemainingCoins()));
        h.coinsText.setTextColor(Color.parseColor(coinsMetric ? "#00695C" : "#78909C"));
        h.coinsLabel.setText(aiBoard ? "Quiz coins" : "Coins");
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    /**
     * An oval with no fixed size fills the bounds of the view it backs, so it is a circle when
     * that view is square.
     */
    private GradientDrawable circle(String color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(Color.parseColor(color));
        return g;
    }

    public static class ScoreViewHolder extends RecyclerView.ViewHolder {
        TextView rankText, initialText, nameText, youTag;
        TextView pointsText, coinsText, coinsLabel;
        View pointsBlock;

        /**
         * Looks up the row's views once per holder so binding doesn't repeat findViewById.
         */
        public ScoreViewHolder(@NonNull View itemView) {
            super(itemView);
            rankText = itemView.findViewById(R.id.rank_text);
            initialText = itemView.findViewById(R.id.initial_text);
            nameText = itemView.findViewById(R.id.name_text);
            youTag = itemView.findViewById(R.id.you_tag);
            pointsText = itemView.findViewById(R.id.points_text);
            coinsText = itemView.findViewById(R.id.coins_text);
            coinsLabel = itemView.findViewById(R.id.coins_label);
            pointsBlock = itemView.findViewById(R.id.points_block);
        }
    }
}
