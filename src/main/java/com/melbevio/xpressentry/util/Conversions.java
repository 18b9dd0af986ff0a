package com.melbevio.xpressentry.util;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.function.IntFunction;

/**
 * A utility class that contains a method that converts bytes to hex, etc.
 */
public interface Conversions {
    char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a byte array to an upper-case hexadecimal String, two digits per byte.
     */
    static String toHex(byte[] in) {
        // Two characters per byte, so empty input gives "".
        char[] out = new char[in.length * 2];

        for (int by = -1, ch = -1; ++by < in.length; ) {
            final byte b = in[by];
            // Masking with 0xFF before the shift stops negative bytes from sign-extending. For
            // example, (byte)0xA7 gives 'A' then '7'.
            out[++ch] = HEX_ARRAY[(b & 0xFF) >>> (1 << 2)];
            out[++ch] = HEX_ARRAY[b & 0x0F];
        } // for (int by = -1, ch = -1; ++by < in.length; )

        return new String(out);
    }

    /**
     * Converts a given String to a byte array, which is returned. It assumes that one byte gets represented by two
     * hexadecimal digits. A leading "0x" is accepted, and an odd number of digits is padded with a leading "0".
     * If the given String is empty, this method returns an empty byte array.
     * Throws: NumberFormatException - If the given String is no hexadecimal number.
     */
    static byte[] toBytes(String hex) throws NumberFormatException {
        // Only a lowercase "0x" prefix is removed.
        if (hex.startsWith("0x")) {
            hex = hex.substring(2);
        }
        // For example, "abc" becomes "0abc", which gives bytes 0x0A and 0xBC.
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        final int byteCount = hex.length() / 2;
        byte[] bytes = new byte[byteCount];
        for (int bPos = 0, i = 0; bPos < byteCount; bPos++, i += 2) {
            // The cast wraps values above 127, so "FF" becomes -1.
            bytes[bPos] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    /**
     * A utility method that cuts up the input array into an array of arrays, each containing maxBufferSize elements,
     * and the last buffer containing the remainder elements, if any.
     */
    @SafeVarargs
    static <T> T[][] buffer(int maxBufferSize, Class<T> componentType, Class<T[]> arrayType, T... input) {
        if (maxBufferSize < 1)
            throw new IllegalArgumentException("`maxBufferSize` must be positive");

        final IntFunction<T[]> componentArrayFactory = size -> (T[]) Array.newInstance(componentType, size);
        final IntFunction<T[][]> nestedArrayFactory = size -> (T[][]) Array.newInstance(arrayType, size);

        // Input that fits is returned as the only chunk without being copied. Empty input yields
        // one empty chunk.
        if (input.length <= maxBufferSize) {
            final T[][] nestedArray = nestedArrayFactory.apply(1);
            nestedArray[0] = input;
            return nestedArray;
        } else {
            // For example, 10 elements with size 4 give two full chunks plus a last chunk of 2, 3
            // in total.
            final int lastSize = input.length % maxBufferSize;
            final int normalSize = input.length / maxBufferSize;
            final boolean hasLast = lastSize != 0;

            int curPos = 0;

            final int total = normalSize + (hasLast ? 1 : 0);

            final T[][] output = nestedArrayFactory.apply(total);
            int i = -1;

            while (++i < normalSize) {
                final T[] current = componentArrayFactory.apply(maxBufferSize);

                System.arraycopy(input, curPos, current, 0, maxBufferSize);
                output[i] = current;
                curPos += maxBufferSize;
            } // while (++i < normalSize)

            // After the loop, i equals normalSize, which is the last chunk's slot.
            if (hasLast) {
                final T[] last = componentArrayFactory.apply(lastSize);
                System.arraycopy(input, curPos, last, 0, lastSize);
                output[i] = last;
            } // if (hasLast)
            return output;
        } // else
    }

    /**
     * A utility method that copies the input elements into a single array, and returns it.
     */
    @SafeVarargs
    static <T> T[] unbuffer(Class<T> componentType, T[]... input) throws IllegalArgumentException {
        int      finalSize = 0;
        // Null inner arrays are rejected before anything is allocated. No arrays at all gives an
        // empty result.
        for (T[] list : input) {
            if (list == null)
                throw new IllegalArgumentException("`tArrays` contains a null T[] array");
            finalSize += list.length;
        }

        final T[] finalArray = (T[]) Array.newInstance(componentType, finalSize);
        int curSize = 0;
        for (T[] list : input) {
            System.arraycopy(list, 0, finalArray, curSize, list.length);
            curSize += list.length;
        }
        return finalArray;
    }
    
    /**
     * A utility method that repairs ISO templates with non-compliant headers, as produced by Biostar devices,
     * by zero-padding the data up to the length declared in the header.
     */
    static byte[] fixBiostarIso(byte[] source) throws IllegalArgumentException {
        final ByteBuffer      fullInput = ByteBuffer.wrap(source);
        // The header fields read below need at least 28 bytes.
        if (source.length < 28) throw new IllegalArgumentException("Invalid length: " + source.length);
        if (fullInput.getInt() != 0x464D5200) throw new IllegalArgumentException("Invalid 4-byte magic");
        fullInput.getInt();
        // ByteBuffer reads big-endian, and a negative value means the top bit was set.
        final int totalBytes = fullInput.getInt();
        if (totalBytes < 0)
            throw new IllegalArgumentException("TOTAL_BYTES > Integer.MAX_VALUE");
    
        IllegalArgumentException unfamiliarProblem =
                new IllegalArgumentException("Unfamiliar problem -- consult a more thorough parser!");
        final int DIFFERENCE = totalBytes - source.length;
        // Only data exactly 3 bytes shorter than its declared length is repaired.
        if (DIFFERENCE != 3)
            throw unfamiliarProblem;
    
        final int tocVerUnsigned      = source[22] & 0xFF;
        final int tocRsvUnshifted = (source[25] & 0xF0) >> 4;
    
        if (tocVerUnsigned != 1 || tocRsvUnshifted != 0) throw unfamiliarProblem;
    
        final int tocRetUnsigned     = source[27] & 0xFF;
        // For example, a count of 5 gives 30 + 30 = 60, which must equal the declared total.
        final int newTotalBytes      = 30 + 6 * tocRetUnsigned;
    
        if (newTotalBytes != totalBytes) throw unfamiliarProblem;
    
        final byte[] result = new byte[newTotalBytes];
    
        System.arraycopy(source, 0, result, 0, source.length);
        // The trailing bytes past the source are zero.
        for (int i = source.length; i < newTotalBytes; ++i) {
            result[i] = 0;
        }
        return result;
    }
}
