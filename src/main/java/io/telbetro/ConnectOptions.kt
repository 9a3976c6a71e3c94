package io.telbetro

/**
 * All optional. A null or empty id connects anonymously; data is the JSON text of the user data.
 */
class ConnectOptions(
    var id: String? = null,
    var data: String? = null,
    var otp: String? = null,
)
