/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: an int in/out parameter.
 */
package com.morpho.morphosmart.sdk;

public class CustomInteger {

    private int value;

    public int getValueOf() {
        return value;
    }

    public void setValueOf(int value) {
        this.value = value;
    }
}
