package com.jalrafen.googlebilling.util;

/**
 * Base64 encoder for binary data, using the RFC 2045 alphabet. Line wrapping
 * is set to a column width of Integer.MAX_VALUE, so output is effectively
 * never wrapped.
 */
public class Base64
{
    public static final byte[] ALPHABET =   // Same altphabet as used in RFC 2045.
        {
            65,  66,  67,  68,  69,  70,  71,  72,   73,  74,  75,  76,  77,  78,  79,  80,
            81,  82,  83,  84,  85,  86,  87,  88,   89,  90,  97,  98,  99, 100, 101, 102,
            103, 104, 105, 106, 107, 108, 109, 110,  111, 112, 113, 114, 115, 116, 117, 118,
            119, 120, 121, 122,  48,  49,  50,  51,   52,  53,  54,  55,  56,  57,  43,  47
        };

    /**
     * Encodes a byte array to Base64 with a column width of Integer.MAX_VALUE.
     *
     * @param data the byte array to encode
     */
    public static String encode(byte[] data)
    {
        int len;                       // Length of input byte array.
        int totalSize;                 // Total size including line wraps.
        byte[] encoded;                // Array for Base64 encoded output.

        len = data.length;
        // Four output characters for every started group of three input bytes. For example, 5
        // bytes give (5+2)/3*4 = 8.
        totalSize = (len + 2) / 3 * 4;  // Output size, not including line wraps.

        // Calculate line wrapping.
        totalSize += totalSize / Integer.MAX_VALUE;

        encoded = new byte[totalSize];

        // The loop stops while fewer than three bytes remain. With 5 bytes, END is 3: bytes 0-2
        // are encoded in the loop and 2 remain.
        int END = len - 2;   // Do not access indexes > END during this pass.

        int currentLineLength = 0;
        int pos = 0;
        int i;

        for (i = 0; i < END; i += 3)
        {
            // Shifting left by 24 and then unsigned right drops the sign extension of negative
            // bytes. It also places each byte in bits 23-16, 15-8 and 7-0.
            int threeByte = (data[i] << 24 >>> 8) | (data[i + 1] << 24 >>> 16) | (data[i + 2] << 24 >>> 24);
            encoded[pos++] = ALPHABET[(threeByte >>> 18)];
            encoded[pos++] = ALPHABET[(threeByte >>> 12) & 0x3f];
            encoded[pos++] = ALPHABET[(threeByte >>> 6) & 0x3f];
            encoded[pos++] = ALPHABET[(threeByte & 0x3f)];

            currentLineLength += 4;
            if (currentLineLength == Integer.MAX_VALUE)
            {
                encoded[pos++] = '\n';
                currentLineLength = 0;
            }
        }

        // Two remaining bytes give three characters and one '='. One remaining byte gives two
        // characters and "==".
        if (i < len) // Remaining 1 or 2 bytes, with padding.
        {
            int remainder = len - i;
            int threeBytes =
                ((remainder > 0) ? (data[i] << 24 >>> 8) : 0) |
                ((remainder > 1) ? (data[i + 1] << 24 >>> 16) : 0) |
                ((remainder > 2) ? (data[i + 2] << 24 >>> 24) : 0);

            switch (remainder) {
            case 3:
                encoded[pos++] = ALPHABET[(threeBytes >>> 18)];
                encoded[pos++] = ALPHABET[(threeBytes >>> 12) & 0x3f];
                encoded[pos++] = ALPHABET[(threeBytes >>> 6) & 0x3f];
                encoded[pos++] = ALPHABET[(threeBytes & 0x3f)];
                break;
            case 2:
                encoded[pos++] = ALPHABET[(threeBytes >>> 18)];
                encoded[pos++] = ALPHABET[(threeBytes >>> 12) & 0x3f];
                encoded[pos++] = ALPHABET[(threeBytes >>> 6) & 0x3f];
                encoded[pos++] = (byte)'=';
                break;
            case 1:
                encoded[pos++] = ALPHABET[(threeBytes >>> 18)];
                encoded[pos++] = ALPHABET[(threeBytes >>> 12) & 0x3f];
                encoded[pos++] = (byte)'=';
                encoded[pos++] = (byte)'=';
                break;
            }

            currentLineLength += 4;
            if (currentLineLength == Integer.MAX_VALUE)
            {
                encoded[pos++] = '\n';
            }
        }

        return new String(encoded, 0, totalSize);
    }
}
