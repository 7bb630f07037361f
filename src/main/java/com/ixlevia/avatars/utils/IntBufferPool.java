/*
 * Hands out one static array and replaces it with a larger one when a caller needs more room.
 */
package com.ixlevia.avatars.utils;

/**
 * One int buffer shared by its users, grown when a larger one is asked for.
 */
public class IntBufferPool {

    private static int[] shared = new int[0];

    public static synchronized int[] getSharedArray(int minLength) {
        if (shared.length < minLength) {
            shared = new int[minLength];
        }
        // The returned array may be longer than minLength and still holds earlier callers' values;
        // after it grows, earlier callers keep the old array.
        return shared;
    }
}
