/*
 * Mutable holder for one subject's name, unique id, chapter list and expanded flag, read and
 * written only through its accessors.
 */
package digital.cgpa.appcgpa;

import java.util.List;

public class SubjectData {
    private String subjectName;
    private String subjectUniqueId;
    /**
     * Null until setChapters is called.
     */
    private List<ChapterData> chapters;
    /**
     * Starts false, the Java default for boolean.
     */
    private boolean expanded;

    // Getters and Setters
    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectUniqueId() {
        return subjectUniqueId;
    }

    public void setSubjectUniqueId(String subjectUniqueId) {
        this.subjectUniqueId = subjectUniqueId;
    }

    public List<ChapterData> getChapters() {
        return chapters;
    }

    public void setChapters(List<ChapterData> chapters) {
        this.chapters = chapters;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
