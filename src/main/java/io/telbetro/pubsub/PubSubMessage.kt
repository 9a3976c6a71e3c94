/*
 * One message handed to a subscriber: its channel, its text and a time.
 */
package io.telbetro.pubsub

data class PubSubMessage(val channel: String, val content: String, val time: Long)
