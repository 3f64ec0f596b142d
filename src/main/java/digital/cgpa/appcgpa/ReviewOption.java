/*
 * Plain holder for one answer option of a reviewed question: its id, its text and whether it is
 * the correct one, filled through setters.
 */
package digital.cgpa.appcgpa;

/**
 * One option of a reviewed question.
 */
public class ReviewOption {
    private int optionId;
    private String optionText;
    private boolean correct;

    public int getOptionId() { return optionId; }
    public void setOptionId(int optionId) { this.optionId = optionId; }
    public String getOptionText() { return optionText; }
    public void setOptionText(String optionText) { this.optionText = optionText; }
    public void setCorrect(boolean correct) { this.correct = correct; }
}
