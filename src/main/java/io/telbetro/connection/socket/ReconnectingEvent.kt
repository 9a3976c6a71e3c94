/*
 * Empty event that SocketClient posts to the default EventBus when the socket starts reconnecting.
 */
package io.telbetro.connection.socket

class ReconnectingEvent
