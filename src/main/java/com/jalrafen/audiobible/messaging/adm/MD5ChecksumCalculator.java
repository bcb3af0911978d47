/*
 * Computes ADM's message checksum and supplies the byte-order comparator that this class and
 * ADMHelper both use to sort keys before hashing. calculateChecksum sorts, joins and hashes the
 * pairs, and the comparator fixes the order.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.util.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import unnamed.PlayerEvent;

public class MD5ChecksumCalculator {
    /**
     * The checksum ADM sends as "adm_message_md5": the pairs sorted by unsigned UTF-8 bytes, joined
     * as key:value with commas, MD5 hashed and Base64 encoded. Null when UTF-8 or MD5 is missing.
     */
    public final String calculateChecksum(Map<String, String> data) {
        TreeMap<String, String> tm = new TreeMap<String, String>(new UTF8CodeUnitStringComparator());
        tm.putAll(data);
        StringBuilder hashBuff = new StringBuilder();
        int count = 1;
        for (Map.Entry<String, String> entry : tm.entrySet()) {
            hashBuff.append(String.format("%s:%s", entry.getKey(), entry.getValue()));
            if (count++ < tm.size()) {
                hashBuff.append(",");
            }
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(hashBuff.toString().getBytes("UTF-8"));
            return new String(Base64.encode(md5.digest(), Base64.DEFAULT));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            PlayerEvent.reportError("MD5 checksum not available!", e);
            return null;
        }
    }

    /**
     * Orders strings by their UTF-8 bytes read as unsigned values. So "é" (bytes 195, 169) sorts
     * after "z" (122), whereas a signed comparison would see -61 and put it first. Arguments are
     * cast to String, so other types throw ClassCastException.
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
                    // Masking with 255 drops Java's byte sign, so bytes above 127 compare as 128
                    // to 255.
                    value = firstBytes[i] & 255;
                    int otherValue = secondBytes[i] & 255;
                    if (value != otherValue) {
                        return value - otherValue;
                    }
                }

                // on a common prefix the shorter string sorts first
                i = firstBytes.length;
                value = secondBytes.length;
                // For example, "a" against "ab" finds no difference in the loop and returns 1 - 2
                // = -1.
                return i - value;
            } catch (UnsupportedEncodingException e) {
                PlayerEvent.reportError("UTF-8 not supported!", e);
                // A 0 result makes a TreeMap treat the two keys as one.
                return 0;
            }
        }
    }
}
