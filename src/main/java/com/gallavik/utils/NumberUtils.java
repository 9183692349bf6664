/*
 * Non-negative modulo for positive mod: mod(-1, 5) is (-1 + 5) % 5 = 4.
 */
package com.gallavik.utils;

public class NumberUtils {

    public static int mod(int n, int mod) {
        return ((n % mod) + mod) % mod;
    }
}
