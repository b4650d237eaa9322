package com.symedex.app.data.remote

/**
 * A request the rewards server refused: [message] is the server's error text, [code] its error
 * code when the body carried one.
 */
class ApiRefusedException(message: String, val code: String?) : Exception(message)
