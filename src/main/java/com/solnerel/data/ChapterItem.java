/*
 * A node of an expandable tree. Each item keeps its own values plus parentId and a list of
 * children, and the expanded flag records whether its children are currently shown.
 */
package com.solnerel.data;

import java.util.List;

/**
 * 可展开列表的一项：章节（子章节在 children 中）或大纲条目。
 */
public class ChapterItem {
    private int classId;
    private String title;
    private int num;
    private int tag;
    private int parentId;
    private boolean hasChild;
    /**
     * The flag defaults to false, so a newly built item starts collapsed.
     */
    private boolean expanded;
    /**
     * The list is null until setChildren is called, so code that walks the tree must check it
     * before iterating.
     */
    private List<ChapterItem> children;

    public int getClassId() { return classId; }
    public void setClassId(int classId) { this.classId = classId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getNum() { return num; }
    public void setNum(int num) { this.num = num; }
    public int getTag() { return tag; }
    public void setTag(int tag) { this.tag = tag; }
    public int getParentId() { return parentId; }
    public void setParentId(int parentId) { this.parentId = parentId; }
    public void setHasChild(boolean hasChild) { this.hasChild = hasChild; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
    public List<ChapterItem> getChildren() { return children; }
    public void setChildren(List<ChapterItem> children) { this.children = children; }
}
