/*
 * Identity mapping: decode returns the same reference it is given, including null.
 */
package com.ixlevia.avatars.crypto;

/**
 * No decoder ships: the text is handed back as given.
 */
public class TextCodec {

    public static String decode(String text) {
        return text;
    }
}
