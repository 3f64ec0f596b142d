/*
 * Plain mutable holder for one notification, filled through setters and read back through getters,
 * with no checks and no defaults beyond Java's own zero, null and false.
 */
package digital.cgpa.appcgpa;

/**
 * One notification as NotificationsActivity parses it and NotificationAdapter shows it.
 */
public class NotificationItem {
    private int notificationId;
    /**
     * The sender id is kept as text, unlike the numeric notification id.
     */
    private String senderId;
    private String senderUsername;
    private String heading;
    private String message;
    /**
     * The date is stored as the text given; nothing here parses or validates it.
     */
    private String notificationDate;
    /**
     * This stays false until setRead(true) is called.
     */
    private boolean read;

    public int getNotificationId() { return notificationId; }
    public void setNotificationId(int notificationId) { this.notificationId = notificationId; }
    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public String getSenderUsername() { return senderUsername; }
    public void setSenderUsername(String senderUsername) { this.senderUsername = senderUsername; }
    public String getHeading() { return heading; }
    public void setHeading(String heading) { this.heading = heading; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getNotificationDate() { return notificationDate; }
    public void setNotificationDate(String notificationDate) { this.notificationDate = notificationDate; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
}
