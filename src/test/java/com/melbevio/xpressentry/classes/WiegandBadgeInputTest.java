package com.melbevio.xpressentry.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.decode.Conversion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Badge decoding as validation asks for it: XPressEntry.CreateWBI with the bundled WF.INI. */
@RunWith(RobolectricTestRunner.class)
public class WiegandBadgeInputTest {
    private SharedPreferences prefs;

    @Before
    public void loadBundledFormats() {
        assertTrue(new WiegandFormat().ReadWiegandFormats(
                Conversion.readRawTextFile(RuntimeEnvironment.getApplication(), R.raw.wf_ini)));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private WiegandBadgeInput decode(String raw) {
        return XPressEntry.CreateWBI(WiegandBadgeInput.DATA_SOURCE.ICLASS_READER, raw, prefs);
    }

    @Test
    public void wiegand26_typedHexAndBinaryGiveTheSameCard() {
        // Typed card number + default facility 1: both parity bits must hold (even over the first
        // 13 bits, odd over the last 13).
        WiegandBadgeInput typed = decode("12345");
        assertEquals("0x1A02026073", typed.getHexString());
        assertEquals("12345", typed.getBadgeNo());

        WiegandBadgeInput hex = decode("0x1A02026073");
        assertEquals("12345", hex.getBadgeNo());
        assertEquals("1", hex.getFacilityCode());
        assertEquals(26, hex.getWiegandLength());

        WiegandBadgeInput bin = decode("10000000100110000001110011");
        assertEquals("12345", bin.getBadgeNo());
        assertEquals("0x1A02026073", bin.getHexString());

        // Omnikey-style reader output: technology prefix, pad-bit count, data (4 bits per hex digit)
        assertEquals("12345", decode("ICLASS0680981CC0").getBadgeNo());
        assertEquals(32, decode("ID1A2B3C4D").getWiegandLength());

        // No enabled format of this length: the raw text is the badge number
        assertEquals("0x1B02026073", decode("0x1B02026073").getBadgeNo());
    }

    @Test
    public void typedNumber_formatWithTheCardNumberInNumberedParts() {
        // The Wiegand26 layout with its card number split into "Employee No (1)" and "(2)"
        assertTrue(new WiegandFormat().ReadWiegandFormats("[Split26]\nEnabled = True\nReverse_Byte_Order = True\n"
                + "Number_Bits = 26\nField_0 = Parity Odd, 0, 1, LEFT_TO_RIGHT\n"
                + "Field_1 = Employee No (2), 1, 8, LEFT_TO_RIGHT\nField_2 = Employee No (1), 9, 8, LEFT_TO_RIGHT\n"
                + "Field_3 = Facility Code, 17, 8, LEFT_TO_RIGHT\nField_4 = Parity Even, 25, 1, LEFT_TO_RIGHT\n"
                + "Parity_Even_Start = 13\nParity_Even_End = 25\nParity_Odd_Start = 1\nParity_Odd_End = 13\n"));
        prefs.edit().putString("default_wiegand_format", "Split26").apply();
        WiegandBadgeInput typed = decode("12345");
        assertEquals("0x1A02026073", typed.getHexString());
        assertEquals("12345", typed.getBadgeNo());
    }

    @Test
    public void longerFormats_37BitAndFascnOutputFormat() {
        WiegandBadgeInput w37 = decode("0x250A5A5A5A5A");
        assertEquals("339245", w37.getBadgeNo());
        assertEquals("42405", w37.getFacilityCode());

        // 45-bit iCLASS read with the 37-bit header: the header goes, the 37-bit format decodes
        WiegandBadgeInput w45 = decode("0x2D000A5A5A5A5A");
        assertEquals(37, w45.getWiegandLength());
        assertEquals("339245", w45.getBadgeNo());

        // 200 bits: FASC-N fields through the format's Output_Format
        WiegandBadgeInput fascn = decode("0xC8D0439458210C2C19A0846D83685A1082108CE73984108CA3FC");
        assertEquals("12230001092446", fascn.getBadgeNo());
    }
}
