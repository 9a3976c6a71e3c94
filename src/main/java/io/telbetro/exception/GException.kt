/*
 * An unchecked error, thrown by init for an empty host or appkey.
 */
package io.telbetro.exception

class GException(message: String) : RuntimeException(message)
