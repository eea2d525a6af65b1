/*
 * Writes each byte as two hex digits into a char array twice the input length, so an empty array
 * gives an empty string.
 */
package com.cylenex.util;

/**
 * Lower-case hexadecimal text of a byte array, two digits a byte.
 */
public class HexEncoder {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that shifting a negative byte copies in.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
