/*
 * Holds one question row plus the state of the current attempt. The private fields mirror table
 * columns and are reached through getters and setters. The public fields userAnswer, answered,
 * tableName, status and selected are read and written directly by the pages.
 */
package com.solnerel.data;

/**
 * 一道题：题库表 exam / zhenti / zhentimoni 的一行，加上本次做题的状态。
 */
public class Question {
    private int id;            // 行 id
    private int quesId;        // 题目编号 quesid
    private int index;         // 题号（从 1 起）
    private int mode;          // 1 单选 2 判断 3/4 多选 5 主观
    private String modeName;
    private String topQuestion; // 共用题干
    private String question;
    private int answer;        // 正确选项的数字，24 = B+D
    private int chapter;       // zhangjie
    private String explanation;
    private String optionA, optionB, optionC, optionD, optionE;
    private int myAnswer = -1; // 表中保存的答案，-1 未做
    private int fav;
    /**
     * Like the answers, linkId starts at -1, so -1 means no link has been set.
     */
    private int linkId = -1;
    /**
     * A float, so a question can carry a fractional mark.
     */
    private float score;

    /**
     * Public and also reached through getSelectedAnswer and setSelectedAnswer, so both routes
     * change the same value.
     */
    public int userAnswer = -1; // 本次的答案，-1 未做
    public boolean answered;
    public String tableName;
    public int status;
    public boolean selected;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /**
     * Several getters differ from their fields: getQuestionId reads quesId, getNumber reads index,
     * getType reads mode and getContent reads question.
     */
    public int getQuestionId() { return quesId; }
    public void setQuesId(int quesId) { this.quesId = quesId; }
    public int getNumber() { return index; }
    public void setIndex(int index) { this.index = index; }
    public int getType() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public String getTypeName() { return modeName; }
    public void setModeName(String modeName) { this.modeName = modeName; }
    public void setTopQuestion(String topQuestion) { this.topQuestion = topQuestion; }
    public String getContent() { return question; }
    public void setQuestion(String question) { this.question = question; }
    public int getAnswer() { return answer; }
    public void setAnswer(int answer) { this.answer = answer; }
    public void setChapter(int chapter) { this.chapter = chapter; }
    public String getExplanation() { return explanation; }
    public void setExplanation(String explanation) { this.explanation = explanation; }
    public String getOptionA() { return optionA; }
    public void setOptionA(String s) { optionA = s; }
    public String getOptionB() { return optionB; }
    public void setOptionB(String s) { optionB = s; }
    public String getOptionC() { return optionC; }
    public void setOptionC(String s) { optionC = s; }
    public String getOptionD() { return optionD; }
    public void setOptionD(String s) { optionD = s; }
    public String getOptionE() { return optionE; }
    public void setOptionE(String s) { optionE = s; }
    /**
     * getOldAnswer returns the answer saved in the table, while getSelectedAnswer returns the one
     * chosen in this session; both are -1 when unanswered.
     */
    public int getOldAnswer() { return myAnswer; }
    public void setMyAnswer(int myAnswer) { this.myAnswer = myAnswer; }
    public int getSelectedAnswer() { return userAnswer; }
    public void setSelectedAnswer(int userAnswer) { this.userAnswer = userAnswer; }
    public int getFav() { return fav; }
    public void setFav(int fav) { this.fav = fav; }
    public int getLinkId() { return linkId; }
    public void setLinkId(int linkId) { this.linkId = linkId; }
    public float getScore() { return score; }
    public void setScore(float score) { this.score = score; }
}
