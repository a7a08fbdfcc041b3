package com.solnerel.data;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 题库中选项 B（qb）以 UTF-8 文本的 Base64 形式保存，这里还原成原文。
 */
public class DataHelper {
    public String decodeText(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
