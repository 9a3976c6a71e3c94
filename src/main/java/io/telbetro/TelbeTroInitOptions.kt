/*
 * Groups a host string, an app key and an Android Context, all required at construction and
 * reassignable later.
 */
package io.telbetro

import android.content.Context

class TelbeTroInitOptions {
    var host: String
    var appkey: String
    var context: Context
    constructor(host:String,appkey:String,context:Context){
        this.host = host
        this.appkey = appkey
        this.context = context
    }
}
