/*
 * Wraps DesCipher with a key made from the current user id plus the salt, so a value decrypts only
 * under the same user and salt.
 */
package com.ixlevia.avatars.crypto;

import android.content.Context;

import com.ixlevia.avatars.utils.UserIdProvider;

/**
 * ContextCipher - class providing DES encripting / decription
 * using key based on current userId
 */
public class ContextCipher {

    public static String encrypt(Context ctx, String sourceStr, String salt) {
        try {
            return DesCipher.encrypt(UserIdProvider.getUserId(ctx) + salt, sourceStr);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(Context ctx, String sourceStr, String salt) {
        try {
            return DesCipher.decrypt(UserIdProvider.getUserId(ctx) + salt, sourceStr);
        } catch (Exception e) {
            // Every failure, such as a wrong key or bad hex, becomes an empty string.
            return "";
        }
    }

}
