/*
 * Builds random strings of the length fixed at construction, drawing each character uniformly from
 * 62 letters and digits with SecureRandom.
 */
package com.dalmetra.StudyChineseVocabulary;

import java.security.SecureRandom;

/**
 * Random strings of letters and digits, such as billing payloads.
 */
class RandomString {
    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    /**
     * Reused on every call; new String copies it, so strings already returned do not change.
     */
    private final char[] buf;

    RandomString(int length) {
        buf = new char[length];
    }

    String nextString() {
        for (int i = 0; i < buf.length; i++)
            buf[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
        return new String(buf);
    }
}
