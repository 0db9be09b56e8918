/*
 * Parses text to int; bad input gives 0, oversized numbers keep their low 32 bits.
 */
package com.talvovo.devotion.util;

import java.math.BigInteger;

public final class NumberParser {
    public static int parseInt(String val) {
        try {
            return new BigInteger(val).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
