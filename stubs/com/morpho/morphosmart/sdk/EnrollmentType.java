/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: acquisitions per enrolment.
 */
package com.morpho.morphosmart.sdk;

public enum EnrollmentType {
    ONE_ACQUISITIONS
}
