/*
 * Plain holder for one reviewed question: its number and text, the points it is worth and those
 * awarded, whether the answer was right, the chosen and correct option ids, and its list of
 * options. Fields are set through setters, and none is computed from another.
 */
package digital.cgpa.appcgpa;

import java.util.List;

/**
 * One question of a reviewed attempt, as QuizReviewActivity parses it and QuestionReviewAdapter
 * shows it. An option id of -1 means none.
 */
public class ReviewQuestion {
    private int questionId;
    private int questionNumber;
    private String questionText;
    private int points;
    /**
     * Held as a float, unlike the whole-number points, so a share of a question's points can be
     * stored.
     */
    private float pointsAwarded;
    private boolean correct;
    private int selectedOptionId;
    private int correctOptionId;
    private List<ReviewOption> options;

    public void setQuestionId(int questionId) { this.questionId = questionId; }
    public int getQuestionNumber() { return questionNumber; }
    public void setQuestionNumber(int questionNumber) { this.questionNumber = questionNumber; }
    public String getQuestionText() { return questionText; }
    public void setQuestionText(String questionText) { this.questionText = questionText; }
    public int getPoints() { return points; }
    public void setPoints(int points) { this.points = points; }
    public float getPointsAwarded() { return pointsAwarded; }
    public void setPointsAwarded(float pointsAwarded) { this.pointsAwarded = pointsAwarded; }
    public boolean isCorrect() { return correct; }
    public void setCorrect(boolean correct) { this.correct = correct; }
    public int getSelectedOptionId() { return selectedOptionId; }
    public void setSelectedOptionId(int selectedOptionId) { this.selectedOptionId = selectedOptionId; }
    public int getCorrectOptionId() { return correctOptionId; }
    public void setCorrectOptionId(int correctOptionId) { this.correctOptionId = correctOptionId; }
    /**
     * Returns the very list that was set, not a copy, so changes made through it show in this
     * question.
     */
    public List<ReviewOption> getOptions() { return options; }
    public void setOptions(List<ReviewOption> options) { this.options = options; }
}
