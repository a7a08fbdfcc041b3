/*
 * A plain holder for one list row: an id, a display title, a count, and the name of the table the
 * row came from. It has only getters and setters.
 */
package com.solnerel.data;

/**
 * 列表的一行：章节、科目、地区或收藏的题目（title 为题目内容，table 为所在表）。
 */
public class Chapter {
    private int id;
    private String title;
    private int count;
    private String table;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public String getTable() { return table; }
    public void setTable(String table) { this.table = table; }
}
