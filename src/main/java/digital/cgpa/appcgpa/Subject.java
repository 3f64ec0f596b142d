/*
 * Holds one subject's two id strings, name, chapter counts, a status string and a completion
 * percentage as plain mutable fields. It computes nothing, so nothing keeps the chapter counts and
 * the percentage consistent; a caller that changes one must update the others.
 */
package digital.cgpa.appcgpa;

public class Subject {
    private String subjectUniqueId;
    private String subjectName;
    private String subjectId;
    private int totalChapters;
    private int completedChapters;
    private String chapterStatus;
    private double completionPercentage;

    /**
     * Arguments are stored by position, with the two id strings on either side of the name. Since
     * all three are Strings, swapping them still compiles.
     */
    public Subject(String subjectUniqueId, String subjectName, String subjectId, int totalChapters, int completedChapters, String chapterStatus, double completionPercentage) {
        this.subjectUniqueId = subjectUniqueId;
        this.subjectName = subjectName;
        this.subjectId = subjectId;
        this.totalChapters = totalChapters;
        this.completedChapters = completedChapters;
        this.chapterStatus = chapterStatus;
        this.completionPercentage = completionPercentage;
    }

    // Getters
    public String getSubjectUniqueId() { return subjectUniqueId; }
    public String getSubjectName() { return subjectName; }
    public String getSubjectId() { return subjectId; }
    public int getTotalChapters() { return totalChapters; }
    public int getCompletedChapters() { return completedChapters; }
    public String getChapterStatus() { return chapterStatus; }
    public double getCompletionPercentage() { return completionPercentage; }

    // Setters
    public void setSubjectUniqueId(String subjectUniqueId) { this.subjectUniqueId = subjectUniqueId; }
    /**
     * Setters do no checking and accept any value, including null or negative numbers.
     */
    public void setSubjectName(String subjectName) { this.subjectName = subjectName; }
    public void setSubjectId(String subjectId) { this.subjectId = subjectId; }
    public void setTotalChapters(int totalChapters) { this.totalChapters = totalChapters; }
    public void setCompletedChapters(int completedChapters) { this.completedChapters = completedChapters; }
    public void setChapterStatus(String chapterStatus) { this.chapterStatus = chapterStatus; }
    public void setCompletionPercentage(double completionPercentage) { this.completionPercentage = completionPercentage; }
}
