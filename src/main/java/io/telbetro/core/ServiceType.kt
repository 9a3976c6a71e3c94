/*
 * Module names. authorize requests only PUBSUB, sent by its enum name.
 */
package io.telbetro.core

enum class ServiceType {
    IM, PUBSUB
}
