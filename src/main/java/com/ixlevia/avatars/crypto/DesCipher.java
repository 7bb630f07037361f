/*
 * Encrypts strings with DES and writes the ciphertext as uppercase hex, and reverses that for
 * decryption. Both directions build the key the same way through makeKeySeed, encode text as
 * UTF-8, and use the provider's default DES transformation, so a value decrypts only with the same
 * key string on a provider with the same defaults.
 */
package com.ixlevia.avatars.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {

    /**
     * Appends the fixed digits, the first char of base, the first digit and '!' to base; for
     * example base "ab" gives "ab9987641a9!". An empty base throws
     * StringIndexOutOfBoundsException.
     */
    static String makeKeySeed(String base) {
        String salt = "9987641";
        return base + salt + base.charAt(0) + salt.charAt(0) + '!';
    }

    public static String encrypt(String key, String message) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String s = makeKeySeed(key);
        // DES key material must be at least 8 bytes long
        if (s.length() < 8) {
            int l = 8 - s.length();
            for (int i = 0; i < l; i++) {
                s += "0";
            }
        }
        // DESKeySpec uses only the first 8 bytes, so for a seed like "ab9987641a9!" the key comes
        // from "ab998764" and later characters never affect it.
        DESKeySpec keySpec = new DESKeySpec(s.getBytes("UTF8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key1 = keyFactory.generateSecret(keySpec);
        byte[] cleartext = message.getBytes("UTF8");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key1);
        return toHex(cipher.doFinal(cleartext));
    }

    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer s, byte b) {
        String hex = "0123456789ABCDEF";
        // Masking after the shift strips sign extension, so byte -1 (0xFF) gives "FF" instead of a
        // negative index.
        s.append(hex.charAt((b >> 4) & 0x0f)).append(hex.charAt(b & 0x0f));
    }

    public static String decrypt(String key, String txt) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String s = makeKeySeed(key);
        // DES key material must be at least 8 bytes long
        if (s.length() < 8) {
            int l = 8 - s.length();
            for (int i = 0; i < l; i++) {
                s += "0";
            }
        }
        DESKeySpec keySpec = new DESKeySpec(s.getBytes("UTF8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key1 = keyFactory.generateSecret(keySpec);
        byte[] enc_bytes = fromHex(txt);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key1);
        byte[] cleartext = cipher.doFinal(enc_bytes);
        return new String(cleartext, "UTF8");
    }

    /**
     * Reads pairs of hex digits in either case; "FF" parses to 255 and byteValue wraps it to -1. A
     * trailing odd digit is ignored and non-hex input throws NumberFormatException.
     */
    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }
}
