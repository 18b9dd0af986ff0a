/*
 * Template formats a fingerprint can be extracted to and matched in.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

public enum Algorithm {
   ANSI_INCITS_378,
   ISO_19794_2,
   ICS,
   NORLEZO, 
   PK_LITE;
   
}
