/*
 * Stand-in for the DigitalPersona U.are.U SDK (com.digitalpersona.uareu), which is not served on Maven Central:
 * the SDK's error, carrying its numeric code.
 */
package com.digitalpersona.uareu;

public class UareUException extends Exception {

    private final int code;

    public UareUException(int code) {
        super("U.are.U error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
