/*
 * JNA maps fields in getFieldOrder order. The Java bytes are signed, so angle or quality values
 * above 127 read as negative here.
 */
package com.bribetra.idkit;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Native minutia record exchanged with the idkit library.
 */
public class IENGINE_MINUTIAE extends Structure {
    public short x;
    public short y;
    public byte angle;
    public byte quality;
    public byte type;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("x", "y", "angle", "quality", "type");
    }
}
