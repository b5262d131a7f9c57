/*
 * Encrypts and decrypts strings through SM4_Context and carries the ciphertext as Base64 text.
 */
package com.dorritor.infrastructure.utils.cryptor;

import java.util.Base64;

public class SM4Utils {
    public static String EncryptStr(final String str, final String password) {
        // The text and key bytes use the platform default charset, so both ends must share it for
        // the text to come back unchanged.
        byte[] encrypted = new SM4_Context().EncryptByte(str.getBytes(), password.getBytes());
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * A decryption failure, like malformed Base64, throws IllegalArgumentException.
     */
    public static String DecryptStr(String cipherStrings, String keyStr) {
        String result = "";
        SM4_Context sm4 = new SM4_Context();
        byte[] plainBytes = "00".getBytes();
        byte[] cipherText = Base64.getDecoder().decode(cipherStrings);
        byte[] keybytes = keyStr.getBytes();
        try {
            plainBytes = sm4.DecryptStrByte(cipherText, keybytes);
            result = new String(plainBytes);
        } catch (Exception e) {
            // Any failure from the decrypt call is rethrown as IllegalArgumentException, keeping
            // its message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return result;
    }
}
