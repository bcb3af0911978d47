package com.jalrafen.audiobible.messaging.adm;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;

import unnamed.PlayerEvent;

public class MD5ChecksumCalculator {
    /**
     * Orders strings by unsigned UTF-8 bytes rather than UTF-16 units, as String.compareTo does.
     * The two differ when supplementary characters are compared with characters from U+E000 to
     * U+FFFF.
     */
    public static class UTF8CodeUnitStringComparator implements Comparator, Serializable {
        @Override
        public final int compare(Object first, Object second) {
            String firstString = (String)first;
            String secondString = (String)second;

            byte[] firstBytes;
            byte[] secondBytes;
            try {
                firstBytes = firstString.getBytes("UTF-8");
                secondBytes = secondString.getBytes("UTF-8");
                int minLength = Math.min(firstBytes.length, secondBytes.length);

                int i;
                int value;
                // compare as unsigned UTF-8 code units
                for(i = 0; i < minLength; ++i) {
                    // Masking with 255 makes bytes of 0x80 and above sort after ASCII instead of
                    // comparing as negative.
                    value = firstBytes[i] & 255;
                    int otherValue = secondBytes[i] & 255;
                    if (value != otherValue) {
                        return value - otherValue;
                    }
                }

                // on a common prefix the shorter string sorts first
                i = firstBytes.length;
                value = secondBytes.length;
                return i - value;
            } catch (UnsupportedEncodingException e) {
                PlayerEvent.reportError("UTF-8 not supported!", e);
                return 0;
            }
        }
    }
}
