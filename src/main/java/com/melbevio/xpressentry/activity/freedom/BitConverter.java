/*
 * Converts between byte arrays, integers and hex strings, with each method fixing its own byte
 * order: little-endian for toInt32, toInt16 and byteToInt, big-endian for toInt32_2, and the
 * platform's native order for the GetBytes methods. Only byteToInt uses instance state.
 */
package com.melbevio.xpressentry.activity.freedom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitConverter {
    /**
     * Reusable four-byte little-endian buffer. Every byteToInt call on one instance clears and
     * refills this same buffer.
     */
    ByteBuffer _intShifter = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * The top byte is not masked, so the result keeps its sign. For example, with len 2 and bytes
     * {0x34, 0xFF}, the result is -204. Any len other than 4 or 2 returns 0.
     */
    public static int toInt32(byte[] bytes, int offset, int len) {
        if (len == 4)
            return (bytes[offset + 3] << 24) | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 1] & 0xFF) << 8) | (bytes[offset] & 0xFF);

        if (len == 2)
            return (bytes[offset + 1] << 8) | (bytes[offset] & 0xFF);

        return 0;
    }
    /**
     * Reads from index 0 in big-endian order, choosing the width by the array's length. The
     * two-byte case masks both bytes, so it yields 0 to 65535.
     */
    public static int toInt32_2(byte[] bytes, int offset) {
        if (bytes.length == 4)
            return (bytes[0] << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] &0xFF) << 8) | (bytes[3] & 0xFF);

        if (bytes.length == 2)
            return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);

        return 0;
    }
    public static short toInt16(byte[] bytes, int offset) {
        int i = ((bytes[offset+1] &0xFF) << 8) | (bytes[offset] & 0xFF);

        return (short) i;
    }

    public static byte[] GetBytesU16(long l) {
        // Native order makes the byte layout follow the device, so the array is lowest byte first
        // on little-endian hardware.
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        buffer.putLong(l);
        return buffer.array();
    }

    public static byte[] GetBytes(int l) {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        buffer.putInt(l);
        return buffer.array();
    }

    /**
     * Each pair of hex characters becomes one byte, high nibble first, so "1A" gives 26. An odd
     * length makes charAt(i+1) throw on the last character.
     */
    public static byte[] hexStringToByteArray(String s, boolean bEndianSwap) {
        int len = s.length();
        byte[] data = new byte[len /2];
        for (int i = 0; i < len; i+=2) {
            int shift = 4;
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << shift)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    public static String byteArrayToHexString(byte[] baData, boolean bBESwap) {
        String sData = new String();
        int iLen = baData.length;
        for (int i = 0; i < iLen; i++) {
            // Writes two lowercase digits per byte, so -1 becomes "ff". An empty array gives "".
            sData +=  Integer.toHexString((baData[i] >> 4) & 0x0F);
            sData += Integer.toHexString(baData[i] & 0x0F);
        }
        return sData;
    }
    /**
     * The array needs at least four bytes. Only the first four are read, as a little-endian int.
     */
    public int byteToInt(byte[] data){
        _intShifter.clear();
        _intShifter.put(data, 0, 4);
        _intShifter.flip();
        return _intShifter.getInt();
    }

}
