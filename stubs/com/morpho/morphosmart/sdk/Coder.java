/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: template coders.
 */
package com.morpho.morphosmart.sdk;

public enum Coder {
    MORPHO_DEFAULT_CODER
}
