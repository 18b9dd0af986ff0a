/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: finger detection modes (bit values).
 */
package com.morpho.morphosmart.sdk;

public enum DetectionMode {
    MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE(0x10);

    private final int value;

    DetectionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
