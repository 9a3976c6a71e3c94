/*
 * Shifts each character in the printable ASCII range 32 to 126 by a fixed amount. PlatformInfo
 * calls encode with shift 5.
 */
package io.telbetro.core

// Rotates printable ASCII characters (32..126) by the given shift; other characters pass through unchanged.
object StringCipher {
    fun encode(string: String, shift: Int): String {
        val encoded = StringBuilder()
        for (element in string) {
            var asciiValue = element.code
            if (asciiValue in 32..126) {
                // For example, 'A' (65) plus 5 gives 70, which is 'F'.
                asciiValue += shift
                if (asciiValue > 126) {
                    // Values past 126 wrap to the low end: '}' (125) plus 5 gives 130, which
                    // becomes 32 + 4 = 36, '$'.
                    asciiValue = 32 + (asciiValue - 126)
                }
            }
            encoded.append(asciiValue.toChar())
        }
        return encoded.toString()
    }

    fun decode(string: String, shift: Int): String {
        val decoded = StringBuilder()
        for (element in string) {
            var asciiValue = element.code
            if (asciiValue in 32..126) {
                asciiValue -= shift
                // Values below 32 are raised by 94: '!' (33) minus 5 gives 28, which becomes 122,
                // 'z'.
                if (asciiValue < 32) {
                    asciiValue += 126 - 32
                }
            }
            decoded.append(asciiValue.toChar())
        }
        return decoded.toString()
    }
}
