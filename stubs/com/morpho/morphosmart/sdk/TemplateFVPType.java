/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: finger-vein template formats.
 */
package com.morpho.morphosmart.sdk;

public enum TemplateFVPType {
    MORPHO_NO_PK_FVP
}
