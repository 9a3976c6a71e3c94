package io.telbetro.connection

/**
 * READ is granted by enableSubscribe and WRITE by enablePublish in the authorize answer.
 */
enum class Permission {
    READ, WRITE
}
