/*
 * Posts raw file bytes to the media upload endpoint on a background scope, with the owning scope,
 * entity, category and optional ids as query parameters. safeApiCall decodes the answer. A
 * response carrying a file becomes Success and anything else becomes an Error, and either is
 * passed once to the callback on an IO thread.
 */
package com.seldaro.media

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.AppJson
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** Uploads files to the media endpoint of the backend (`/api/media/upload`), which serves them back by URL. */
class MediaHandler private constructor() {

    companion object {
        private const val TAG = "MediaHandler"
        private val instance = MediaHandler()

        fun shared(): MediaHandler = instance
    }

    @Serializable
    private class UploadResponse(val status: String = "", val message: String = "", val payload: MediaFile? = null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Uploads [bytes] in the background and reports exactly once through [onResult]. */
    fun upload(
        bytes: ByteArray,
        mimeType: String,
        scope: MediaScope,
        entityId: String,
        category: MediaCategory,
        conversationId: String = "",
        userId: String = "",
        businessId: String = "",
        onResult: (UploadResult) -> Unit,
    ) {
        /**
         * this.scope, because the MediaScope parameter named scope shadows the coroutine scope.
         */
        this.scope.launch {
            val result = safeApiCall<UploadResponse>(TAG, "upload", AppJson.json) {
                seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/media/", "upload")) {
                    parameter("scope", scope.name)
                    parameter("entityId", entityId)
                    parameter("category", category.name)
                    // Empty ids are still sent, as empty parameters.
                    parameter("conversationId", conversationId)
                    parameter("userId", userId)
                    parameter("businessId", businessId)
                    // A blank type falls back to octet-stream; a malformed one throws inside the
                    // call and comes back as a network error.
                    contentType(ContentType.parse(mimeType.ifBlank { "application/octet-stream" }))
                    setBody(bytes)
                }
            }
            // Success needs a payload. A decoded body such as {"status":"FAILED","message":"too
            // big"} without one gives Error("too big"), because the exception message comes first,
            // then the server message, then the fixed text.
            val file = result.getOrNull()?.payload
            onResult(
                if (file != null) UploadResult.Success(file)
                else UploadResult.Error(result.exceptionOrNull()?.message ?: result.getOrNull()?.message ?: "Upload failed")
                    .also { SeldaroLogger.w(TAG, "upload failed: ${it.message}") }
            )
        }
    }
}
