/*
 * Fixed-width two's complement integer held in 64 ints, with words[0] the most significant word
 * and its top bit the sign. All methods change the value in place: filling it (zero, one, random
 * or copied words), negation and absolute value, and a one-bit left shift that carries a bit in
 * and out.
 */
package com.obterel.javaclient;

import java.security.SecureRandom;

public class WideInt {

    private static final SecureRandom RANDOM = new SecureRandom();

    int[] words;

    public WideInt() {
        words = new int[64];
    }

    int toBit(boolean input) {
        if (input) {
            return 1;
        }
        return 0;
    }

    boolean isNegative() {
        return words[0] < 0;
    }

    /**
     * True only for a value above zero; a negative value returns false.
     */
    boolean isNonZero() {
        if (words[0] < 0) {
            return false;
        }
        for (int i = 0; i < 64; ++i) {
            if (words[i] != 0) {
                return true;
            }
        }
        return false;
    }

    void randomize() {
        // The top 33 words stay zero and the low 31 get random bits, so the result is never
        // negative and fits in 992 bits.
        for (int i = 0; i < 33; ++i) {
            words[i] = 0;
        }
        for (int i = 33; i < 64; ++i) {
            words[i] = RANDOM.nextInt();
        }
    }

    /**
     * Right-aligns the first length words of source at the low end and zeroes the rest; length
     * must be between 0 and 64, and source must hold at least that many words.
     */
    void assignWords(int[] source, int length) {
        int index = 0;
        for (int i = 0; i < 64 - length; ++i) {
            words[i] = 0;
        }
        for (int i = 64 - length; i < 64; ++i) {
            words[i] = source[index++];
        }
    }

    void clear() {
        for (int i = 0; i < 64; ++i) {
            words[i] = 0;
        }
    }

    void setOne() {
        int i;
        for (i = 0; i < 63; ++i) {
            words[i] = 0;
        }
        words[i] = 1;
    }

    void negate() {
        int i;
        for (i = 0; i < 64; ++i) {
            words[i] = ~words[i];
        }
        // Adds one after inverting; the carry moves toward words[0] for as long as a word wraps to
        // zero. Example: 1 inverts so only its lowest bit is clear, and adding one gives all bits
        // set, which is -1.
        int cy = 1;
        while (cy == 1 && i > 0) {
            words[--i] += cy;
            cy = toBit(words[i] == 0);
        }
    }

    void abs() {
        if (isNegative()) {
            negate();
        }
    }

    /**
     * Shifts the whole value left by one: bit (0 or 1) enters the lowest bit of words[63], each
     * word's top bit moves into the next higher word, and the bit leaving words[0] is returned.
     */
    int shiftLeft(int bit) {
        int newBit = bit;
        int i = 64;
        while (--i >= 0) {
            int oldBit = toBit(words[i] < 0);
            words[i] = (words[i] << 1) | newBit;
            newBit = oldBit;
        }
        return newBit;
    }
}
