/*
 * Checks that TelbeTro.init refuses an empty host or appkey by throwing GException, with a message
 * that names the missing value.
 */
package io.telbetro

import io.telbetro.exception.GException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelbeTroInitTest {
    @Test
    fun emptyHostOrAppkeyIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        // No stub server rule is used, because init throws before anything connects.
        assertEquals("host is required", assertThrows(GException::class.java) { TelbeTro.init("", "demo-appkey", context) }.message)
        assertEquals("appkey is required", assertThrows(GException::class.java) { TelbeTro.init("localhost", "", context) }.message)
    }
}
