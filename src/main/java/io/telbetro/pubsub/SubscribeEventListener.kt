/*
 * Subscribe results come through onSuccess or onFailed, and each delivered message through
 * onMessage.
 */
package io.telbetro.pubsub

import io.telbetro.TelbeTroEventListener

interface SubscribeEventListener : TelbeTroEventListener {
    fun onMessage(message: PubSubMessage)
}
