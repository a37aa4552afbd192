/*
 * Sends each feed operation as a JSON POST to its own endpoint and hands the decoded reply to a
 * callback instead of returning it. Each public method is a one-line delegate to the private post
 * helper, differing only in the op name and the response serializer. The helper resolves the
 * endpoint, attaches a new idempotency key, checks status and body, then decodes into a nullable
 * type. Cancellation is rethrown; other request failures are logged and become null.
 */
package com.seldaro.communication.feed.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.feed.network.CommentFeedPostRequest
import com.seldaro.core.feature.feed.network.CommentFeedPostResponse
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.CreateFeedPostResponse
import com.seldaro.core.feature.feed.network.LikeFeedPostRequest
import com.seldaro.core.feature.feed.network.LikeFeedPostResponse
import com.seldaro.core.feature.feed.network.RetrieveCommentsRequest
import com.seldaro.core.feature.feed.network.RetrieveCommentsResponse
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedResponse
import com.seldaro.core.feature.feed.network.UpdateFeedPostRequest
import com.seldaro.core.feature.feed.network.UpdateFeedPostResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

/**
 * Calls the feed endpoints `/api/feed/<op>`. Like the other callback networks, every failure (blank body, HTTP
 * error, undecodable body, broken connection) reaches onResult as null.
 */
class CommunicationFeedNetwork : BaseNetwork(), ICommunicationFeedNetwork {

    companion object {
        /**
         * Looked up through SeldaroKoin on every call rather than cached here.
         */
        fun shared(): CommunicationFeedNetwork = SeldaroKoin.get()
    }

    override suspend fun createPost(request: CreateFeedPostRequest, onResult: (CreateFeedPostResponse?) -> Unit) =
        post("create", request, CreateFeedPostResponse.serializer(), onResult)

    override suspend fun update(request: UpdateFeedPostRequest, onResult: (UpdateFeedPostResponse?) -> Unit) =
        post("update", request, UpdateFeedPostResponse.serializer(), onResult)

    override suspend fun retrieveComments(request: RetrieveCommentsRequest, onResult: (RetrieveCommentsResponse?) -> Unit) =
        post("comments", request, RetrieveCommentsResponse.serializer(), onResult)

    override suspend fun retrieve(request: RetrieveFeedRequest, onResult: (RetrieveFeedResponse?) -> Unit) =
        post("retrieve", request, RetrieveFeedResponse.serializer(), onResult)

    override suspend fun likePost(request: LikeFeedPostRequest, onResult: (LikeFeedPostResponse?) -> Unit) =
        post("like", request, LikeFeedPostResponse.serializer(), onResult)

    override suspend fun commentOnPost(request: CommentFeedPostRequest, onResult: (CommentFeedPostResponse?) -> Unit) =
        post("comment", request, CommentFeedPostResponse.serializer(), onResult)

    override suspend fun delete(request: DeleteFeedPostRequest, onResult: (DeleteFeedPostResponse?) -> Unit) =
        post("delete", request, DeleteFeedPostResponse.serializer(), onResult)

    /**
     * Inline and reified so setBody can serialize Req with its real type; the response side uses
     * the serializer argument instead.
     */
    private suspend inline fun <reified Req, Res : Any> post(op: String, request: Req, serializer: KSerializer<Res>, onResult: (Res?) -> Unit) {
        // Resolved outside the try, so a failing lookup reaches the caller instead of onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", op)
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                // A new key is generated per call, so repeating the same request through this
                // method sends a different key each time.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // The body is read before the status check so the log line can say whether it was
            // blank.
            val raw = response.bodyAsText()
            // A blank body with a success status and any non-2xx status are treated alike: logged
            // with the status code, then onResult(null).
            if (raw.isBlank() || !response.status.isSuccess()) {
                SeldaroLogger.e("CommunicationFeedNetwork", "$op: HTTP ${response.status.value}, blank=${raw.isBlank()}")
                onResult(null)
                return
            }
            // Decoding through serializer.nullable lets a literal null body reach onResult as null
            // instead of throwing; a malformed body throws and lands in the Throwable branch.
            onResult(decoder.decodeFromString(serializer.nullable, raw))
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("CommunicationFeedNetwork", "$op failed: ${t.message}", t)
            onResult(null)
        }
    }
}
