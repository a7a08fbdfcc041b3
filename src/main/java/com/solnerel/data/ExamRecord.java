/*
 * Holds one saved exam read from examresult3: the subject class id, the score and date as text,
 * and all the answers packed into one string.
 */
package com.solnerel.data;

/**
 * 一次考试记录（examresult3 的一行）。
 */
public class ExamRecord {
    private int subjectId;
    private String score;
    private String date;
    /**
     * Pairs are separated by | and each id is separated from its answer by a comma;
     * Page_ExamRecord3 passes this string unchanged to Page_Exam3.
     */
    private String data; // "id,答案|id,答案|..."

    public int getSubjectId() { return subjectId; }
    public void setSubjectId(int subjectId) { this.subjectId = subjectId; }
    public String getScore() { return score; }
    public void setScore(String score) { this.score = score; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
