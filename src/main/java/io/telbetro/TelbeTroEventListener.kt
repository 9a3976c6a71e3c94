/*
 * Base callbacks for connect and subscribe listeners: onSuccess or onFailed, each with a GResult.
 */
package io.telbetro

interface TelbeTroEventListener {
    fun onSuccess(result: GResult<*>)

    fun onFailed(result: GResult<*>)
}
