/*
 * Round-trip tests, run under Robolectric, for the project's codecs. TextCodec text and a
 * ByteCodec byte slice are encoded, decoded and compared with the input, and their encoded form is
 * checked to hold no "$@R$", "[!]" or newline. HexCodec and Base64Util are checked against fixed
 * outputs, and TextCodec.decodeBytes is shown to read Base64Util's output.
 */
package com.evvinia.lib.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Codecs whose text is stored or sent must read back exactly what they write. */
@RunWith(RobolectricTestRunner.class)
public class CodecRoundTripTest {

    @Test
    public void receiptTextRoundTripsWithoutSeparators() {
        // The sample mixes an en dash and accented letters with "[!]" itself, so both non-ASCII
        // text and the hiding of the separator are exercised.
        String receipt = "sku.pro[!]Pro – ünïcode[!]user@x[!]GPA.1234";
        String enc = TextCodec.encode(receipt);
        assertEquals(receipt, TextCodec.decode(enc));
        assertFalse(enc.contains("$@R$") || enc.contains("[!]") || enc.contains("\n"));
    }

    @Test
    public void deviceBlocksRoundTrip() {
        byte[] data = new byte[300];
        // i * 7 cast to byte wraps every 256, so negative bytes occur too: i = 20 gives 140,
        // stored as -116.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // encode takes an offset and a length, here bytes 10 to 209, and the result is read with
        // the platform charset.
        String line = new String(ByteCodec.encode(data, 10, 200));
        assertFalse(line.contains("[!]") || line.contains("\n"));
        byte[] back = ByteCodec.decode(line);
        // The end of copyOfRange is exclusive, so 10 to 210 is the same 200 bytes.
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 10, 210), back);
    }

    @Test
    public void hexAndBase64() {
        // -1 must give "ff" rather than a sign-extended form, and 0 gives "00" with its zero kept.
        assertEquals("00ff10", new String(HexCodec.encode(new byte[]{0, -1, 16})));
        assertEquals("OTc4MDMwNjQwNjE1Nw==", Base64Util.encode("9780306406157"));
        assertEquals("9780306406157", new String(TextCodec.decodeBytes(Base64Util.encode("9780306406157")), StandardCharsets.UTF_8));
    }
}
