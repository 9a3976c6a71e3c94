/*
 * Supplies the two version strings that authorize sends: a compiled constant as artifactVersion,
 * and as v a value read once from the sdk.properties classpath resource when the object first
 * loads.
 */
package io.telbetro.core

import java.util.Properties
import java.util.logging.Level

object SdkInfo {
    private val LOGGER = java.util.logging.Logger.getLogger(
        SdkInfo::class.java.name
    )
    private const val SDK_VERSION = "2.6.5"
    private var version = "0.0.0"

    init {
        val properties = Properties()
        // Any exception while opening or reading the resource is caught and logged, which leaves
        // version at its 0.0.0 default.
        try {
            SdkInfo::class.java.getResourceAsStream("/sdk.properties").use { inputStream ->
                properties.load(inputStream)
                version = properties.getProperty("version")
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINEST, "load sdk.properties error", e)
        }
    }

    fun getVersion() = version

    fun getBuildVersion() = SDK_VERSION
}
