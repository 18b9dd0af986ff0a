package com.melbevio.xpressentry.activity.entryexitverify;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules of the wedge text parser: AAMVA lines found by their codes, the number on the ANSI
 * header line, and text that is not a licence.
 */
public class clsSimpleDLParseTest {

    @Test
    public void aamvaLinesGiveNameNumberExpiryAndIssuer() {
        clsSimpleDLParse parser = new clsSimpleDLParse();

        String summary = parser.parse("@\n\u001e\rANSI 636014080102DL00410288ZC03290024DLDCAC\nDAQ\n"
                + "DCSDOE\nDACJANE\nDBA07152030\nDAJCA\nPACP555\nDAQD1234567\n");

        assertEquals("DOE JANE P555", summary);
        assertEquals("P555", parser.getLicenseNumber());
        assertEquals("07152030", parser.getExpirationDate());
        assertEquals("CA", parser.getIssuedBy());
    }

    @Test
    public void numberOnTheAnsiHeaderLineIsUsedWhenNoLineStartsWithIt() {
        clsSimpleDLParse parser = new clsSimpleDLParse();

        assertEquals("ROE RICHARD X9876543",
                parser.parse("@\nANSI 6360140101DL00290190DLDAQX9876543\nDCSROE\nDACRICHARD\n"));
    }

    @Test
    public void magstripeWithoutAamvaCodesIsNoLicence() {
        clsSimpleDLParse parser = new clsSimpleDLParse();

        assertEquals("", parser.parse("%CAANYTOWN^DOE$JANE^123 MAIN ST^?"));
        assertEquals("", parser.getLicenseNumber());
    }
}
