/*
 * Checks that the encoded platform info decodes with shift 5 to JSON naming the platform and
 * flavor. It also checks that StringCipher wraps at both ends of its range.
 */
package io.telbetro.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PlatformInfoTest {
    @Test
    fun encodedInfoDecodesToThePlatformAndFlavor() {
        val info = JSONObject(StringCipher.decode(PlatformInfo.getEncodedInfo(), 5))
        assertEquals("Android", info.getString("p"))
        assertEquals("Native", info.getString("f"))
    }

    @Test
    fun cipherWrapsAtBothEndsOfPrintableAscii() {
        // '|' and 'z' pass the top and wrap to '#' and '!'; characters outside 32..126 stay.
        assertEquals("F#!\n", StringCipher.encode("A|z\n", 5))
        // Decoding with the same shift gives the original text back.
        assertEquals("A|z\n", StringCipher.decode("F#!\n", 5))
    }
}
