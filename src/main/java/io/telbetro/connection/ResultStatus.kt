/*
 * Result codes with their texts; RequestSender fails a timed-out request with TIME_OUT's code and
 * content.
 */
package io.telbetro.connection

enum class ResultStatus(private val code: Int, private val content: String) {
    OK(200, "success"),
    TIME_OUT(408, "request timed out");

    fun code() = code

    fun content() = content
}
