/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: which callbacks a command sends: status messages (type 1) and live images (type 2).
 */
package com.morpho.morphosmart.sdk;

public enum CallbackMask {
    MORPHO_CALLBACK_COMMAND_CMD(0x1), MORPHO_CALLBACK_IMAGE_CMD(0x2);

    private final int value;

    CallbackMask(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
