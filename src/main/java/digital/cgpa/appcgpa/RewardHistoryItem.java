/*
 * Holds one redeemed-reward record as read from the history response, together with the on-screen
 * expanded flag. Fields are filled either by the twelve-argument constructor or one at a time
 * through setters. The tracking fields and expanded can only be set through setters. The helper
 * methods derive status checks and display strings from the stored fields without changing them.
 */
package digital.cgpa.appcgpa;

public class RewardHistoryItem {
    private int transactionId;
    private String studentUid;
    private int rewardUid;
    private String rewardName;
    private double rewardPrice;
    private String imageUrl;
    private String imageName;
    private int quantity;
    /**
     * isCompleted and isRequested compare case-insensitively, so any other value, or null, makes
     * both return false.
     */
    private String status; // "requested" or "completed"
    private int pointsUsed;
    private String requestedDate;
    private String rawDate;

    // Delivery tracking fields
    private String trackingStatus = "pending";
    /**
     * This is a view flag that is not read from the response, so a card starts collapsed until
     * something sets it.
     */
    private boolean expanded = false;
    private String createdDate;
    private String updatedDate;

    /**
     * Leaves every field at its Java default (null or 0), except trackingStatus, which is
     * "pending", and expanded, which is false, so callers must fill it with setters.
     */
    public RewardHistoryItem() {}

    /**
     * Sets only the twelve record fields; createdDate and updatedDate stay null and trackingStatus
     * stays "pending".
     */
    public RewardHistoryItem(int transactionId, String studentUid, int rewardUid,
                             String rewardName, double rewardPrice, String imageUrl,
                             String imageName, int quantity, String status,
                             int pointsUsed, String requestedDate, String rawDate) {
        this.transactionId = transactionId;
        this.studentUid = studentUid;
        this.rewardUid = rewardUid;
        this.rewardName = rewardName;
        this.rewardPrice = rewardPrice;
        this.imageUrl = imageUrl;
        this.imageName = imageName;
        this.quantity = quantity;
        this.status = status;
        this.pointsUsed = pointsUsed;
        this.requestedDate = requestedDate;
        this.rawDate = rawDate;
    }

    // Getters
    public int getTransactionId() { return transactionId; }
    public String getStudentUid() { return studentUid; }
    public int getRewardUid() { return rewardUid; }
    public String getRewardName() { return rewardName; }
    public double getRewardPrice() { return rewardPrice; }
    public String getImageUrl() { return imageUrl; }
    public String getImageName() { return imageName; }
    public int getQuantity() { return quantity; }
    public String getStatus() { return status; }
    public int getPointsUsed() { return pointsUsed; }
    public String getRequestedDate() { return requestedDate; }
    public String getRawDate() { return rawDate; }

    // Setters
    public void setTransactionId(int transactionId) { this.transactionId = transactionId; }
    public void setStudentUid(String studentUid) { this.studentUid = studentUid; }
    public void setRewardUid(int rewardUid) { this.rewardUid = rewardUid; }
    public void setRewardName(String rewardName) { this.rewardName = rewardName; }
    public void setRewardPrice(double rewardPrice) { this.rewardPrice = rewardPrice; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setImageName(String imageName) { this.imageName = imageName; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setStatus(String status) { this.status = status; }
    public void setPointsUsed(int pointsUsed) { this.pointsUsed = pointsUsed; }
    public void setRequestedDate(String requestedDate) { this.requestedDate = requestedDate; }
    public void setRawDate(String rawDate) { this.rawDate = rawDate; }

    // Delivery tracking getters/setters
    public String getTrackingStatus() { return trackingStatus; }
    public void setTrackingStatus(String trackingStatus) { this.trackingStatus = trackingStatus; }
    public String getCreatedDate() { return createdDate; }
    public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }
    public String getUpdatedDate() { return updatedDate; }
    public void setUpdatedDate(String updatedDate) { this.updatedDate = updatedDate; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    // Helper methods
    public boolean isCompleted() {
        // Calling equalsIgnoreCase on the literal means a null status returns false instead of
        // throwing.
        return "completed".equalsIgnoreCase(status);
    }

    public boolean isRequested() {
        return "requested".equalsIgnoreCase(status);
    }

    public String getFormattedPoints() {
        // For example, pointsUsed 250 gives "250 Points"; there is no singular form, so 1 gives "1
        // Points".
        return pointsUsed + " Points";
    }

    public String getFormattedQuantity() {
        // For example, quantity 3 gives "Qty: 3".
        return "Qty: " + quantity;
    }

    @Override
    public String toString() {
        // The tracking fields and the expanded flag are not included in this text.
        return "RewardHistoryItem{" +
                "transactionId=" + transactionId +
                ", studentUid='" + studentUid + '\'' +
                ", rewardUid=" + rewardUid +
                ", rewardName='" + rewardName + '\'' +
                ", rewardPrice=" + rewardPrice +
                ", imageUrl='" + imageUrl + '\'' +
                ", imageName='" + imageName + '\'' +
                ", quantity=" + quantity +
                ", status='" + status + '\'' +
                ", pointsUsed=" + pointsUsed +
                ", requestedDate='" + requestedDate + '\'' +
                ", rawDate='" + rawDate + '\'' +
                '}';
    }
}
