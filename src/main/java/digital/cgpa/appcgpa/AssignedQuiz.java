/*
 * Holds one assigned quiz's settings and, for an attempted quiz, the outcome of that attempt, as
 * plain fields with getters and setters. Nothing here computes anything: passed is stored as set
 * and is never derived from score and passingScore, so whatever fills this object decides both.
 */
package digital.cgpa.appcgpa;

/**
 * One assigned quiz, as TakeQuizActivity parses it. The attempt fields are set only for quizzes
 * the student has attempted.
 */
public class AssignedQuiz {
    private String quizId;
    private String title;
    private String description;
    private int timeLimit;
    private int totalScore;
    private int passingScore;
    /**
     * Times stay as strings in whatever form they were set; this class never parses or compares
     * them.
     */
    private String startTime;
    private String quizEndTime;
    private String createdAt;
    private boolean active;
    /**
     * Marks whether the attempt fields below carry data; on an unattempted quiz they keep Java
     * defaults of 0, 0.0, false and null.
     */
    private boolean attempted;
    /**
     * A double while passingScore and totalPoints are ints, so a fractional score is kept as
     * given.
     */
    private double score;
    private int questionCount;
    private int totalPoints;
    private boolean passed;
    /**
     * Free text; no set of allowed values is checked here.
     */
    private String attemptStatus;
    private int attemptDurationSeconds;
    /**
     * An int, unlike quizId, which is a String.
     */
    private int attemptId;

    public String getQuizId() { return quizId; }
    public void setQuizId(String quizId) { this.quizId = quizId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public void setTimeLimit(int timeLimit) { this.timeLimit = timeLimit; }
    public void setTotalScore(int totalScore) { this.totalScore = totalScore; }
    public int getPassingScore() { return passingScore; }
    public void setPassingScore(int passingScore) { this.passingScore = passingScore; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getQuizEndTime() { return quizEndTime; }
    public void setQuizEndTime(String quizEndTime) { this.quizEndTime = quizEndTime; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isAttempted() { return attempted; }
    public void setAttempted(boolean attempted) { this.attempted = attempted; }
    public double getScore() { return score; }
    public void setScore(double score) { this.score = score; }
    public int getQuestionCount() { return questionCount; }
    public void setQuestionCount(int questionCount) { this.questionCount = questionCount; }
    public int getTotalPoints() { return totalPoints; }
    public void setTotalPoints(int totalPoints) { this.totalPoints = totalPoints; }
    public boolean isPassed() { return passed; }
    public void setPassed(boolean passed) { this.passed = passed; }
    public String getAttemptStatus() { return attemptStatus; }
    public void setAttemptStatus(String attemptStatus) { this.attemptStatus = attemptStatus; }
    public int getAttemptDurationSeconds() { return attemptDurationSeconds; }
    public void setAttemptDurationSeconds(int attemptDurationSeconds) { this.attemptDurationSeconds = attemptDurationSeconds; }
    public int getAttemptId() { return attemptId; }
    public void setAttemptId(int attemptId) { this.attemptId = attemptId; }
}
