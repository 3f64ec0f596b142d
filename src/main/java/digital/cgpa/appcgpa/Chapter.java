/*
 * Holds one chapter's id, name, term and completion state as plain fields. Ids and terms are
 * strings, and nothing here checks that a completion date is present when the chapter is marked
 * complete.
 */
package digital.cgpa.appcgpa;

/**
 * One chapter of a subject, as ChapterActivity parses it and ChapterAdapter shows it.
 */
public class Chapter {
    private String chapterId;
    private String chapterName;
    private String chapterTerm;
    private boolean completionStatus;
    /**
     * A raw string; it is not parsed or formatted here.
     */
    private String completionDate;

    public String getChapterId() { return chapterId; }
    public void setChapterId(String chapterId) { this.chapterId = chapterId; }
    public String getChapterName() { return chapterName; }
    public void setChapterName(String chapterName) { this.chapterName = chapterName; }
    public String getChapterTerm() { return chapterTerm; }
    public void setChapterTerm(String chapterTerm) { this.chapterTerm = chapterTerm; }
    public boolean isCompletionStatus() { return completionStatus; }
    public void setCompletionStatus(boolean completionStatus) { this.completionStatus = completionStatus; }
    public String getCompletionDate() { return completionDate; }
    public void setCompletionDate(String completionDate) { this.completionDate = completionDate; }
}
