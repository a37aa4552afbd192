package com.seldaro.core.error

/** Failures of a REST call, carried in `Result.failure`. */
sealed class ApiError(override val message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server answered, but not with a usable success. */
    class Server(val code: String, message: String, val status: Int) : ApiError(message)

    /** The request did not reach the server or the connection broke. */
    class Network(val code: String, message: String, cause: Throwable? = null) : ApiError(message, cause)

    class Timeout(message: String, cause: Throwable? = null) : ApiError(message, cause)
}
