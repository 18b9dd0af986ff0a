package com.melbevio.xpressentry.activity.freedom;

import static org.junit.Assert.assertEquals;

import com.melbevio.xpressentry.decode.Conversion;

import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The auth= payload FreedomActivity posts: XTEA as a board reads it, checked against Bouncy Castle's XTEA. */
public class XTeaCryptoTest {

    /** Bouncy Castle reads words big-endian; the board reads them little-endian: turn every word round. */
    static byte[] swapWords(byte[] b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = b[i - i % 4 + 3 - i % 4];
        }
        return out;
    }

    static String reference(String data, String key) {
        XTEAEngine xtea = new XTEAEngine();
        xtea.init(true, new KeyParameter(swapWords(Arrays.copyOf(key.getBytes(StandardCharsets.US_ASCII), 16))));
        byte[] block = swapWords(Arrays.copyOf(data.getBytes(StandardCharsets.US_ASCII), data.length() + 8 - data.length() % 8));
        for (int i = 0; i < block.length; i += 8) {
            xtea.processBlock(block, i, block, i);
        }
        return Hex.toHexString(swapWords(block)).toUpperCase();
    }

    @Test
    public void payloadIsXteaOfTheZeroPaddedTextUnderTheAsciiKey() {
        String key = "k3y-0f-the-d00r!";
        // 51 characters get 5 zero bytes; 48 (a whole number of blocks) get a whole zero block
        for (String data : new String[]{"r=12&random=34&direction=entry&wiegand=0x1A020209A4",
                "r=1&random=2&direction=exit&wiegand=0x1A020209A4"}) {
            String sent = new XTeaCrypto().encrypt(data, Conversion.stringToHex(key), data.length() + (8 - (data.length() % 8)), true).toUpperCase();
            assertEquals(reference(data, key), sent);
            assertEquals(2 * (data.length() / 8 + 1) * 8, sent.length());
        }
    }
}
