/*
 * Checks the Conversion and HexBinaryConverter helpers as they convert between hex, binary,
 * decimal and bytes, keeping leading zeros and upper-case hex, and checks FascnParser's split of a
 * packed FASC-N into its fields.
 */
package com.melbevio.xpressentry.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConversionTest {

    @Test
    public void hexAndBytes_keepLeadingZerosAndUpperCase() {
        // Each hex digit becomes four bits, so 0A gives eight bits with its leading zeros kept.
        assertEquals("00001010", Conversion.hexToBin("0A"));
        assertEquals("0AFF", Conversion.byteArrayToHexString(new byte[]{0x0A, (byte) 0xFF}));
        // Lower-case input parses, and the output comes back in upper case.
        assertEquals("0AFF", HexBinaryConverter.bytesToHex(Conversion.hexStringToByteArray("0aff")));
        assertEquals("05", Conversion.dec2hex(5));
        assertEquals("C8", Conversion.dec2hex(200));
        // 5 is padded on the left to the width of 8.
        assertEquals("00000101", Conversion.d2b(5, 8));
        // 0x1FFFF has 17 set bits, and at width 16 the result is sixteen ones.
        assertEquals("1111111111111111", Conversion.d2b(0x1FFFF, 16));
    }

    @Test
    public void hexStringToByteArray_oddLengthAndNonHexDoNotThrow() {
        // With an odd length the first digit forms a byte of its own: A, then BC.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, Conversion.hexStringToByteArray("ABC"));
        // A placeholder key (25 characters, not hex) as StartupActivity hands it to AES256
        assertEquals(13, Conversion.hexStringToByteArray("YOUR_SETUP_ENCRYPTION_KEY").length);
        assertFalse(Conversion.IsValidHex("12G4"));
        assertFalse(Conversion.IsValidBinary(""));
        assertTrue(Conversion.IsValidBinary("0110"));
    }

    @Test
    public void bin2hex_padsToWholeBytesAndRoundTrips() {
        String bits = "10000000100110000001110011"; // 26-bit H10301, facility 1, card 12345
        String hex = Conversion.bin2hex(bits);
        // The 26 bits are padded with six leading zeros to 32, giving 00000010 00000010 01100000
        // 01110011, which is 02026073.
        assertEquals("02026073", hex);
        // dec2hex(26) is 1A; after prefixing it and converting back, the last 26 bits are the
        // original ones.
        String all = Conversion.hexToBin(Conversion.dec2hex(bits.length()) + hex);
        assertEquals(bits, all.substring(all.length() - bits.length()));
        assertEquals("", Conversion.bin2hex(""));
        // The whole bytes are reversed, not single digits.
        assertEquals("3D2C1B0A", Conversion.ReverseBytes("0A1B2C3D"));
    }

    @Test
    public void bin2dec_beyond63Bits() {
        // A 1 followed by 64 zeros is 2^64, which is beyond the range of a long.
        String bits = "1" + new String(new char[64]).replace('\0', '0');
        assertEquals("18446744073709551616", Conversion.bin2dec(bits));
        assertEquals("18446744073709551616", HexBinaryConverter.bin2dec(bits));
        assertEquals("26", HexBinaryConverter.hex2dec("1A"));
    }

    @Test
    public void fascnParser_decodesPackedFascn() {
        // The fields come back as digit strings, and the organization category also comes back by
        // name.
        FascnParser fascn = new FascnParser("D0439458210C2C19A0846D83685A1082108CE73984108CA3FC");
        assertEquals("0032", fascn.AgencyCode);
        assertEquals("0001", fascn.SystemCode);
        assertEquals("092446", fascn.CredentialNumber);
        assertEquals("0", fascn.CredentialSeries);
        assertEquals("1", fascn.IndividualCredentialIssue);
        assertEquals("1112223333", fascn.PersonIdentifier);
        assertEquals("1", fascn.OrganizationCategory);
        assertEquals("1223", fascn.OrganizationIdentifier);
        assertEquals("2", fascn.PersonOrganizationAssociation);
        assertEquals("Federal Government Agency", fascn.OrganizationCategoryNamed);
    }
}
