package digital.cgpa.appcgpa;

import java.util.List;

/**
 * One term of the practice list, holding its subjects; expanded is the accordion's state.
 */
public class TermData {
    private String termName;
    private List<SubjectData> subjects;
    private boolean expanded;

    public String getTermName() { return termName; }
    public void setTermName(String termName) { this.termName = termName; }
    public List<SubjectData> getSubjects() { return subjects; }
    public void setSubjects(List<SubjectData> subjects) { this.subjects = subjects; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
