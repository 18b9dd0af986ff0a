package com.norlezo.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BytesConverter {

    /**
     * The first four bytes as an int in the given byte order.
     */
    public static int bytesToInt(byte[] bytes, ByteOrder order) {
        return ByteBuffer.wrap(bytes, 0, 4).order(order).getInt();
    }
}
