/*
 * Encrypts a string with DES in CBC mode with PKCS5 padding, using a fixed key and IV, and returns
 * the ciphertext as hex through Page_Fav3.toHex.
 */
package com.solnerel.bbs;

import com.solnerel.kaoshi.teacher.Page_Fav3;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上传答题记录时 "message" 请求头的编码：DES/CBC/PKCS5Padding，IV 为 1..8，密文转十六进制
 * （与 Page_Fav3.decryptDes / toHex 相同的算法，服务器用同一密钥解密）。
 */
public class MessageEncryptor {

    /** 与服务器约定的 8 字节 DES 密钥 */
    public static final String KEY = "solnerel";

    private static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 8};

    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // Both the key and the text are converted to bytes as UTF-8, so non-ASCII text is
        // encrypted in its multi-byte UTF-8 form; because the IV is fixed, equal inputs give equal
        // hex output.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "DES"), new IvParameterSpec(IV));
        return Page_Fav3.toHex(cipher.doFinal(text.getBytes("UTF-8")));
    }
}
