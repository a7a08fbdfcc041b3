/*
 * Small wrappers over File and Drawable for the picture cache: they create a directory, test for a
 * file, decode a drawable from a path, and delete a file. The results of mkdirs and delete are not
 * returned, so callers learn of a failure only through later checks such as fileExists.
 */
package com.solnerel.kaoshi.teacher;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * 题目图片缓存文件的读写。
 */
public class ImageFileHelper {
    public static void ensureDirectory(String path) {
        new File(path).mkdirs();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /** 读入图片；文件损坏时返回 null。 */
    public static Drawable loadDrawable(String path) {
        return Drawable.createFromPath(path);
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
