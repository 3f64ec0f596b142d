/*
 * Binds a list of Announcement objects to item_announcement rows in a RecyclerView. Each row shows
 * the heading, message and formatted date, plus a "New" badge for start dates within three days,
 * accent styling keyed by id and an icon loaded with Glide. Tapping a card hands the bound
 * Announcement to the listener. The list is held by reference: updateList swaps it for another
 * with a full refresh, while addAnnouncement and removeAnnouncement change the caller's list in
 * place and notify only the affected position.
 */
package digital.cgpa.appcgpa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.AnnouncementViewHolder> {

    // Base URL for icon images
    private static final String ICON_BASE_URL =
            "https://announcements.example/images/announcements/";

    // An announcement published within the last 3 days shows a "New" badge.
    private static final long NEW_WINDOW_MS = 3L * 24L * 60L * 60L * 1000L;

    private final Context context;
    /**
     * May be null; getItemCount then reports 0, and the add and remove methods do nothing.
     */
    private List<Announcement> announcementList;
    private final OnAnnouncementClickListener clickListener;

    // Interface for click handling
    public interface OnAnnouncementClickListener {
        void onAnnouncementClick(Announcement announcement);
    }

    public AnnouncementAdapter(Context context, List<Announcement> announcementList,
                               OnAnnouncementClickListener clickListener) {
        this.context = context;
        this.announcementList = announcementList;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public AnnouncementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_announcement, parent, false);
        return new AnnouncementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnnouncementViewHolder holder, int position) {
        Announcement announcement = announcementList.get(position);

        // Set heading
        holder.headingText.setText(announcement.getHeading());

        // Set message
        holder.messageText.setText(announcement.getMessage());

        // Set date
        String startDate = announcement.getStartDate();
        if (startDate != null && !startDate.isEmpty()) {
            holder.dateText.setText(announcement.getFormattedDate());
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        // Recently published announcements carry a "New" badge.
        holder.newBadge.setVisibility(isRecent(startDate) ? View.VISIBLE : View.GONE);

        // Theme the card to the announcement's own accent color.
        float density = context.getResources().getDisplayMetrics().density;
        int accent = AnnouncementTheme.accentFor(announcement.getId());
        // Backgrounds and colors are set on every bind because a recycled row still carries the
        // previous item's accent.
        holder.itemView.setBackground(AnnouncementTheme.cardBackground(accent, density));
        holder.iconTile.setBackground(AnnouncementTheme.tileBackground(accent, density));
        holder.readMore.setTextColor(accent);
        AnnouncementTheme.applyIcon(holder.iconImage, accent);

        // Load icon image or use default
        String iconUrl = buildIconUrl(announcement.getIconImage());
        if (iconUrl != null) {
            Glide.with(context)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_announcement)
                    .error(R.drawable.ic_announcement)
                    .fitCenter()
                    .into(holder.iconImage);
        } else {
            // Clearing cancels any load still pending from this holder's previous item, so that
            // load cannot replace the default icon afterwards.
            Glide.with(context).clear(holder.iconImage);
            holder.iconImage.setImageResource(R.drawable.ic_announcement);
        }

        // Click listener for the entire card
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onAnnouncementClick(announcement);
            }
        });
    }

    @Override
    public int getItemCount() {
        return announcementList != null ? announcementList.size() : 0;
    }

    /**
     * Builds the full icon URL from the stored icon value.
     * A bare file name or relative path is resolved against the icon base URL.
     */
    private String buildIconUrl(String iconPath) {
        // Null or blank input returns null, which makes onBindViewHolder show the default icon.
        if (iconPath == null || iconPath.trim().isEmpty()) {
            return null;
        }

        iconPath = iconPath.trim();

        // If already a full URL, return as is
        if (iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
            return iconPath;
        }

        // Remove leading slash if present
        if (iconPath.startsWith("/")) {
            iconPath = iconPath.substring(1);
        }

        // Prepend base URL
        return ICON_BASE_URL + iconPath;
    }

    /**
     * Whether the announcement was published within the last three days.
     */
    private boolean isRecent(String startDate) {
        // Uses the same three-day rule as the detail screen, counted from the local midnight of
        // the first 10 characters.
        if (startDate == null || startDate.length() < 10) return false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = format.parse(startDate.substring(0, 10));
            if (date == null) return false;
            long age = System.currentTimeMillis() - date.getTime();
            return age >= 0 && age <= NEW_WINDOW_MS;
        } catch (ParseException e) {
            return false;
        }
    }

    // Update adapter data
    public void updateList(List<Announcement> newList) {
        this.announcementList = newList;
        // Rebinds every visible row, since nothing is known about which items changed.
        notifyDataSetChanged();
    }

    // Add a single announcement
    public void addAnnouncement(Announcement announcement) {
        if (announcementList != null) {
            // Inserting at index 0 puts the new item at the top of the list.
            announcementList.add(0, announcement);
            notifyItemInserted(0);
        }
    }

    // Remove an announcement
    public void removeAnnouncement(int position) {
        // Out-of-range positions are ignored rather than throwing.
        if (announcementList != null && position >= 0 && position < announcementList.size()) {
            announcementList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Caches the row's view lookups once per inflated layout so binds skip findViewById.
     */
    public static class AnnouncementViewHolder extends RecyclerView.ViewHolder {
        final View iconTile;
        final ImageView iconImage;
        final TextView headingText;
        final TextView messageText;
        final TextView dateText;
        final TextView newBadge;
        final TextView readMore;

        public AnnouncementViewHolder(@NonNull View itemView) {
            super(itemView);
            iconTile = itemView.findViewById(R.id.announcement_icon_tile);
            iconImage = itemView.findViewById(R.id.announcement_icon);
            headingText = itemView.findViewById(R.id.announcement_heading);
            messageText = itemView.findViewById(R.id.announcement_message);
            dateText = itemView.findViewById(R.id.announcement_date);
            newBadge = itemView.findViewById(R.id.announcement_new_badge);
            readMore = itemView.findViewById(R.id.announcement_read_more);
        }
    }
}
