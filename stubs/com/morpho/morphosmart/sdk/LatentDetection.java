/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: latent-print detection switch.
 */
package com.morpho.morphosmart.sdk;

public enum LatentDetection {
    LATENT_DETECT_ENABLE
}
