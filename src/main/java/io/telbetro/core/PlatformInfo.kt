package io.telbetro.core

import io.telbetro.org.json.JSONObject

object PlatformInfo {
    private fun getPlatformName() =
        "Android"

    private fun getFlavorName() =
        "Native"

    /**
     * The JSON text is rotated by StringCipher with shift 5, and authorize sends the result as
     * "z".
     */
    fun getEncodedInfo() = JSONObject().apply {
        d("p", getPlatformName())
        d("f", getFlavorName())
    }.toString().let {
        StringCipher.encode(it, 5)
    }
}
