package io.telbetro

/**
 * What a listener is handed: a result code (200 for success) and the data that came with it.
 */
data class GResult<T>(val code: Int, val data: T)
