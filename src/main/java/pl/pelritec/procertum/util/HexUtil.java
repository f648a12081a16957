package pl.pelritec.procertum.util;

import java.math.BigInteger;

public class HexUtil {

    /**
     * Szesnastkowa reprezentacja liczby, male litery, bez wiodacych zer.
     */
    public static String biToHex(BigInteger bi) {
        return bi.toString(16);
    }

}
