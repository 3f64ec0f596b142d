/*
 * Holds one announcement's fields as plain values and formats its start date for display.
 * getFormattedDate reads only the leading date part of startDate and falls back to the raw text
 * whenever that part cannot be read.
 */
package digital.cgpa.appcgpa;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One announcement. It is Serializable so the list can hand it to AnnouncementActivity whole.
 */
public class Announcement implements Serializable {
    private int id;
    private String heading;
    private String message;
    private String link;
    private String iconImage;
    private String startDate;
    private String endDate;
    private int priority;
    private boolean active;
    private List<String> points;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getHeading() { return heading; }
    public void setHeading(String heading) { this.heading = heading; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getIconImage() { return iconImage; }
    public void setIconImage(String iconImage) { this.iconImage = iconImage; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public void setPriority(int priority) { this.priority = priority; }
    public void setActive(boolean active) { this.active = active; }
    public List<String> getPoints() { return points; }
    public void setPoints(List<String> points) { this.points = points; }

    /** The start date as "MMM dd, yyyy", from its first ten characters; other text as it is. */
    public String getFormattedDate() {
        // Null, and any string shorter than ten characters, comes back unchanged, so the substring
        // below never runs past the end.
        if (startDate == null || startDate.length() < 10) return startDate;
        try {
            // The input is read in Locale.US so digits and separators parse the same on every
            // device, while the output month name follows the device locale; the first ten
            // characters in yyyy-MM-dd form become an abbreviated month, a two-digit day and the
            // year.
            return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(startDate.substring(0, 10)));
        } catch (ParseException e) {
            // A string of ten or more characters that does not start with a yyyy-MM-dd date is
            // returned exactly as stored.
            return startDate;
        }
    }
}
