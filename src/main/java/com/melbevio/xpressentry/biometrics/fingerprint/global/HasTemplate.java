package com.melbevio.xpressentry.biometrics.fingerprint.global;

/**
 * Gives template bytes; the implementations shown return a fresh clone on each call.
 */
public interface HasTemplate {
   byte[] cloneTemplate();
}
