/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: template formats.
 */
package com.morpho.morphosmart.sdk;

public enum TemplateType {
    MORPHO_PK_ANSI_378, MORPHO_PK_ISO_FMR, MORPHO_PK_PKLITE
}
