/*
 * Stand-in for the DigitalPersona U.are.U SDK's Importer: reads template bytes back into an Fmd, refusing
 * bytes that are not a template of the stand-in engine in the stated format.
 */
package com.digitalpersona.uareu;

public class Importer {

    static final int URU_E_INVALID_FMD = 0x05BA0014;

    Importer() {
    }

    public Fmd ImportFmd(byte[] data, Fmd.Format from, Fmd.Format to) throws UareUException {
        if (data == null || data.length != Fmd.SIZE || data[0] != 'F' || data[1] != 'M' || data[2] != 'R'
                || data[3] != 0 || data[4] != from.ordinal()) {
            throw new UareUException(URU_E_INVALID_FMD);
        }
        byte[] converted = data.clone();
        converted[4] = (byte) to.ordinal();
        return new Fmd(converted, to);
    }
}
