package com.seldaro.stub.server

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedMediaType
import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.feature.feed.network.CommentFeedPostRequest
import com.seldaro.core.feature.feed.network.CommentFeedPostResponse
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.CreateFeedPostResponse
import com.seldaro.core.feature.feed.network.LikeFeedPostRequest
import com.seldaro.core.feature.feed.network.LikeFeedPostResponse
import com.seldaro.core.feature.feed.network.RetrieveCommentsRequest
import com.seldaro.core.feature.feed.network.RetrieveCommentsResponse
import com.seldaro.core.feature.feed.network.RetrieveFeedResponse
import com.seldaro.core.feature.feed.network.UpdateFeedPostRequest
import com.seldaro.core.feature.feed.network.UpdateFeedPostResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * `/api/feed/…`: every post is visible to every user; only its owner may edit or delete it. Likes and comment ids
 * are comma-separated lists on the post; a post's uploaded media are attached to it, so `/api/media/list` finds them.
 */
fun Route.feedRoutes(state: StubState) {
    val posts = ConcurrentHashMap<String, FeedPost>()
    val comments = ConcurrentHashMap<String, FeedComment>()
    // Fixed width, so the text sorts in time order.
    val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    fun now() = stamp.format(Instant.now())
    fun csvToggle(csv: String, id: String) = csv.split(",").filter { it.isNotBlank() }.let { if (id in it) it - id else it + id }.joinToString(",")

    /** The post [id], else null after answering 404 (or 403 when [ownerOnly] and the caller doesn't own it). */
    suspend fun ApplicationCall.findPost(id: String, ownerOnly: Boolean = false): FeedPost? {
        val post = posts[id] ?: return null.also { respondEnvelope(status = HttpStatusCode.NotFound, message = "no such post") }
        if (ownerOnly && post.ownerId != callerId()) return null.also { respondEnvelope(status = HttpStatusCode.Forbidden, message = "not the owner") }
        return post
    }

    post("/api/feed/retrieve") {
        call.respond(RetrieveFeedResponse("SUCCESS", "", posts.values.sortedByDescending { it.createdAt }))
    }

    post("/api/feed/create") {
        val caller = call.callerId()
        val request = call.receive<CreateFeedPostRequest>()
        val post = state.once(caller, call.request.header("Idempotency-Key")) {
            val mediaType = FeedMediaType.entries.firstOrNull { it.value == request.mediaType } ?: FeedMediaType.TEXT
            FeedPost(
                id = UUID.randomUUID().toString(), ownerId = request.ownerId.ifBlank { caller },
                userName = request.ownerName.ifBlank { state.user(caller).name }, content = request.content,
                mediaType = mediaType, type = if (mediaType == FeedMediaType.IMAGE) "PHOTO" else mediaType.value,
                mediaItems = request.mediaItems, thumbnailUrl = request.thumbnailUrl, channel = request.channel,
                createdAt = now(), updatedAt = now(),
            ).also { post ->
                posts[post.id] = post
                post.mediaItems.map { it.url.substringAfterLast('/') }.filter { state.mediaEntities.containsKey(it) }.forEach { state.mediaEntities[it] = post.id }
            }
        }
        call.respond(CreateFeedPostResponse("SUCCESS", "", post))
    }

    post("/api/feed/update") {
        val request = call.receive<UpdateFeedPostRequest>()
        val old = call.findPost(request.postId, ownerOnly = true) ?: return@post
        val post = old.copy(
            content = request.content, type = request.type.name, mediaItems = request.mediaItems,
            thumbnailUrl = request.thumbnailUrl, updatedAt = now(),
        )
        posts[post.id] = post
        call.respond(UpdateFeedPostResponse("SUCCESS", "", post))
    }

    post("/api/feed/like") {
        val request = call.receive<LikeFeedPostRequest>()
        val liker = request.userId.ifBlank { call.callerId() }
        call.findPost(request.postId) ?: return@post
        val post = state.once(call.callerId(), call.request.header("Idempotency-Key")) {
            posts.computeIfPresent(request.postId) { _, p -> p.copy(likes = csvToggle(p.likes, liker)) }!!
        }
        call.respond(LikeFeedPostResponse("SUCCESS", "", post))
    }

    post("/api/feed/comment") {
        val caller = call.callerId()
        val request = call.receive<CommentFeedPostRequest>()
        call.findPost(request.postId) ?: return@post
        val post = state.once(caller, call.request.header("Idempotency-Key")) {
            val comment = FeedComment(
                id = UUID.randomUUID().toString(), postId = request.postId, userId = request.userId.ifBlank { caller },
                userName = request.userName.ifBlank { state.user(caller).name }, content = request.content,
                createdAt = now(), updatedAt = now(),
            )
            comments[comment.id] = comment
            posts.computeIfPresent(request.postId) { _, p -> p.copy(commentIds = (p.commentIds.split(",").filter { it.isNotBlank() } + comment.id).joinToString(",")) }!!
        }
        call.respond(CommentFeedPostResponse("SUCCESS", "", post))
    }

    post("/api/feed/comments") {
        val request = call.receive<RetrieveCommentsRequest>()
        call.findPost(request.postId) ?: return@post
        call.respond(RetrieveCommentsResponse("SUCCESS", "", comments.values.filter { it.postId == request.postId }.sortedBy { it.createdAt }))
    }

    post("/api/feed/delete") {
        val id = call.receive<JsonObject>()["id"]?.jsonPrimitive?.contentOrNull.orEmpty()
        call.findPost(id, ownerOnly = true) ?: return@post
        posts.remove(id)
        comments.values.removeIf { it.postId == id }
        call.respondEnvelope(message = "deleted")
    }
}
