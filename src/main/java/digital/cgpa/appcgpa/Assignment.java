/*
 * Holds one assignment's details as plain fields. Dates and status stay as raw strings, so any
 * formatting, sorting or status logic belongs to the code that reads them; this class performs no
 * checks.
 */
package digital.cgpa.appcgpa;

/**
 * One assignment, as AssignmentActivity parses it and AssignmentAdapter shows it. The dates are
 * kept as the server sends them.
 */
public class Assignment {
    /**
     * Numeric, while the ids of Chapter and AssignedQuiz are Strings.
     */
    private int assignmentId;
    private String title;
    private String description;
    private int points;
    private String submissionDate;
    private String assignedDate;
    private String assignedBy;
    /**
     * Free text; no set of values is enforced here.
     */
    private String status;
    /**
     * Kept separate from submissionDate; both are raw strings and nothing here compares one with
     * the other.
     */
    private String studentSubmissionDate;

    public void setAssignmentId(int assignmentId) { this.assignmentId = assignmentId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getPoints() { return points; }
    public void setPoints(int points) { this.points = points; }
    public String getSubmissionDate() { return submissionDate; }
    public void setSubmissionDate(String submissionDate) { this.submissionDate = submissionDate; }
    public String getAssignedDate() { return assignedDate; }
    public void setAssignedDate(String assignedDate) { this.assignedDate = assignedDate; }
    public String getAssignedBy() { return assignedBy; }
    public void setAssignedBy(String assignedBy) { this.assignedBy = assignedBy; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getStudentSubmissionDate() { return studentSubmissionDate; }
    public void setStudentSubmissionDate(String studentSubmissionDate) { this.studentSubmissionDate = studentSubmissionDate; }
}
