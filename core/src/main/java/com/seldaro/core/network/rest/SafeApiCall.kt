package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.CancellationException
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

/** Largest response body the client reads. */
const val MAX_RESPONSE_BYTES = 4L * 1024 * 1024

/** Reads the body once, up to [MAX_RESPONSE_BYTES]; a larger body or a broken read is a failure. */
suspend fun readCappedResponseBody(response: HttpResponse, tag: String, method: String): Result<String> =
    try {
        val bytes = response.bodyAsChannel().readRemaining(MAX_RESPONSE_BYTES + 1).readByteArray()
        if (bytes.size > MAX_RESPONSE_BYTES) {
            SeldaroLogger.w(tag, "$method: response body over $MAX_RESPONSE_BYTES bytes")
            Result.failure(ApiError.Server("response_too_large", "Response body too large", response.status.value))
        } else {
            Result.success(bytes.decodeToString())
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(ApiError.Network("network_error", e.message ?: "Could not read the response", e))
    }

/** Maps a non-2xx answer to an error, using the server's `{status, message, code}` envelope when there is one. */
fun apiErrorForErrorBody(httpCode: Int, body: String): ApiError {
    val envelope = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    fun field(name: String) = runCatching { envelope?.get(name)?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }
    return ApiError.Server(
        code = field("code") ?: field("status") ?: "http_$httpCode",
        message = field("message") ?: body.take(200).ifBlank { "HTTP $httpCode" },
        status = httpCode,
    )
}

fun apiErrorForResponseException(e: ResponseException, tag: String, method: String): ApiError {
    SeldaroLogger.w(tag, "$method: HTTP ${e.response.status.value}")
    return ApiError.Server("http_${e.response.status.value}", e.message ?: "HTTP ${e.response.status.value}", e.response.status.value)
}

/**
 * Runs [block] and decodes a 2xx body as [T]. A non-2xx answer, a blank body, an undecodable body, a timeout and
 * a broken connection each come back as the matching [ApiError]; cancellation propagates.
 */
suspend inline fun <reified T> safeApiCall(
    tag: String,
    method: String,
    decoder: Json,
    crossinline block: suspend () -> HttpResponse,
): Result<T> = try {
    val response = block()
    val code = response.status.value
    val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
    when {
        !response.status.isSuccess() -> Result.failure(apiErrorForErrorBody(code, body))
        body.isBlank() -> Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
        else -> try {
            Result.success(decoder.decodeFromString(serializer<T>(), body))
        } catch (e: Exception) {
            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
        }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: ResponseException) {
    Result.failure(apiErrorForResponseException(e, tag, method))
} catch (e: HttpRequestTimeoutException) {
    Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
} catch (e: Exception) {
    SeldaroLogger.e(tag, "$method failed", e)
    Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
}
