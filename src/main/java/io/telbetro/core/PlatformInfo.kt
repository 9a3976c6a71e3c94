/*
 * Builds a JSON object naming the platform and flavor, shifts its text by 5 with StringCipher, and
 * returns it for authorize's z field.
 */
package io.telbetro.core

import org.json.JSONObject

object PlatformInfo {
    private fun getPlatformName() =
        "Android"

    private fun getFlavorName() =
        "Native"

    fun getEncodedInfo() = JSONObject().apply {
        put("p", getPlatformName())
        put("f", getFlavorName())
    }.toString().let {
        StringCipher.encode(it, 5)
    }
}
