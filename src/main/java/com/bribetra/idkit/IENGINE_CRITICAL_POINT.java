/*
 * JNA lays these fields out in native memory in the order getFieldOrder returns, so that list must
 * match the native declaration.
 */
package com.bribetra.idkit;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Native core/delta record exchanged with the idkit library.
 */
public class IENGINE_CRITICAL_POINT extends Structure {
    public byte angle;
    public short x;
    public short y;
    public byte type;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("angle", "x", "y", "type");
    }
}
