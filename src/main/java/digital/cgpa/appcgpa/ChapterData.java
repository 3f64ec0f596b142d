/*
 * Plain holder for a chapter's id and name plus five quiz counters, each with a getter and a
 * setter. No method checks or relates the values: the counters start at 0, the strings at null,
 * and every setter stores exactly what it is given.
 */
package digital.cgpa.appcgpa;

public class ChapterData {
    /**
     * chapterId and chapterName stay null until set, so callers comparing them must handle null.
     */
    private String chapterId;
    private String chapterName;
    /**
     * No setter checks these counters against each other or against zero, so a negative count or a
     * passed count above the limits is stored unchanged.
     */
    private int quizzesGenerated;
    private int quizzesGeneratedTotal;
    private int passedCount;
    private int allowedQuizPerChapter;
    private int quizLimit;

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getQuizzesGenerated() {
        return quizzesGenerated;
    }

    public void setQuizzesGenerated(int quizzesGenerated) {
        this.quizzesGenerated = quizzesGenerated;
    }

    public int getQuizzesGeneratedTotal() {
        return quizzesGeneratedTotal;
    }

    public void setQuizzesGeneratedTotal(int quizzesGeneratedTotal) {
        this.quizzesGeneratedTotal = quizzesGeneratedTotal;
    }

    public int getPassedCount() {
        return passedCount;
    }

    public void setPassedCount(int passedCount) {
        this.passedCount = passedCount;
    }

    public int getAllowedQuizPerChapter() {
        return allowedQuizPerChapter;
    }

    public void setAllowedQuizPerChapter(int allowedQuizPerChapter) {
        this.allowedQuizPerChapter = allowedQuizPerChapter;
    }

    public int getQuizLimit() {
        return quizLimit;
    }

    public void setQuizLimit(int quizLimit) {
        this.quizLimit = quizLimit;
    }
}
