/*
 * Holds one note as parsed by ReplyFetchWithImeiTask, which fills every field from the JSON key of
 * the same name, with userid going to userId. It has no logic of its own.
 */
package com.solnerel.data;

/**
 * 一条题目笔记（服务器 api/GetReplyDataNew 返回的一项）。
 */
public class ReplyItem {
    private int id;
    private int userId;
    private String uname;
    private String content;
    private String time;
    private int level;
    /**
     * sex and type are kept as the raw integers from the server; this class gives them no meaning.
     */
    private int sex;
    private int type;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getUname() { return uname; }
    public void setUname(String uname) { this.uname = uname; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
