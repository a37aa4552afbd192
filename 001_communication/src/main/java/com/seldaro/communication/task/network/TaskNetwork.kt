/*
 * Sends task and subtask operations as JSON POST requests to REST endpoints under the "/api/task/"
 * context, and gives each request a freshly generated Idempotency-Key header. The callback methods
 * pass a decoded response, or null, to onResult; they absorb every failure except coroutine
 * cancellation, which they rethrow. The *Async variants wrap the same requests in safeApiCall and
 * return a Result instead. Every request reads the client getter, which picks clientOverride when
 * the constructor set one and seldaroClient otherwise. shared() fetches an instance from Koin's
 * root scope, so a TaskNetwork definition must be registered before it is used.
 */
package com.seldaro.communication.task.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.DeleteSubtaskRequest
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import com.seldaro.core.feature.task.network.TaskListResponse
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * HTTP/Ktor-backed implementation of [ITaskNetwork]; [clientOverride] replaces the shared client when set.
 */
class TaskNetwork : BaseNetwork, ITaskNetwork {

    /**
     * Only the HttpClient constructor sets this, and the shown code never changes it afterwards;
     * null means every request uses seldaroClient.
     */
    private var clientOverride: HttpClient? = null

    constructor()

    /**
     * Runs the no-argument constructor first and then stores the client, so every request on this
     * instance goes through it.
     */
    constructor(client: HttpClient) : this() {
        clientOverride = client
    }

    override suspend fun create(request: CreateTaskRequest, onResult: (TaskResponse?) -> Unit) {
        // The route is built outside the try, so an exception from the config lookup reaches the
        // caller and onResult is never called.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = "create")
        try {
            // The key is made once per call, so two calls to create with the same request send two
            // different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = client.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The blank-body check comes before the status check, so a non-2xx response with an
            // empty body is logged as a blank-body warning rather than an HTTP error; postForTask
            // checks in the opposite order.
            if (body.isBlank()) {
                SeldaroLogger.w("TaskNetwork", "create: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TaskNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON null body into null instead of throwing.
            // Malformed JSON throws, and the catch below turns that into onResult(null).
            val decoded: TaskResponse? = decoder.decodeFromString(TaskResponse.serializer().nullable, body)
            onResult(decoded)
        } catch (t: Throwable) {
            // Rethrowing keeps coroutine cancellation working; without this line the catch-all
            // would swallow it and call onResult(null) on a cancelled job.
            if (t is CancellationException) throw t
            SeldaroLogger.e("TaskNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create, except that it posts to the "list" path and decodes a TaskListResponse.
     */
    override suspend fun retrieve(request: RetrieveTaskRequest, onResult: (TaskListResponse?) -> Unit) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = "list")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = client.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.w("TaskNetwork", "retrieve: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TaskNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded: TaskListResponse? = decoder.decodeFromString(TaskListResponse.serializer().nullable, body)
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("TaskNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create, posting to the "update" path.
     */
    override suspend fun update(request: UpdateTaskRequest, onResult: (TaskResponse?) -> Unit) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = "update")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = client.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.w("TaskNetwork", "update: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TaskNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded: TaskResponse? = decoder.decodeFromString(TaskResponse.serializer().nullable, body)
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("TaskNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun delete(id: String, onResult: (TaskResponse?) -> Unit) {
        // The task id travels as a query parameter; the request has no body.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = "delete")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = client.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                parameter("id", id)
            }
            val body = response.bodyAsText()
            // This check still applies on 2xx, so a success status with an empty body yields null
            // rather than a default TaskResponse.
            if (body.isBlank()) {
                SeldaroLogger.w("TaskNetwork", "delete: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TaskNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A decode failure is not treated as a failed delete: HTTP 2xx already confirmed success.
            val decoded = runCatching { decoder.decodeFromString(TaskResponse.serializer(), body) }.getOrNull()
            // For example, a 200 response whose body is not a valid TaskResponse gives decoded =
            // null, so the caller receives TaskResponse() and not null. Any 2xx response with a
            // non-blank body therefore yields a non-null result.
            onResult(decoded ?: TaskResponse())
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("TaskNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun addSubtask(request: AddSubtaskRequest, onResult: (TaskResponse?) -> Unit) {
        // Each subtask method passes only a builder that sets its body. postForTask adds the
        // content type and the idempotency header before running that builder, then hands its
        // nullable result straight to onResult.
        onResult(postForTask("addSubtask", "subtask/add") { setBody(request) })
    }

    override suspend fun updateSubtask(request: UpdateSubtaskRequest, onResult: (TaskResponse?) -> Unit) {
        onResult(postForTask("updateSubtask", "subtask/update") { setBody(request) })
    }

    override suspend fun deleteSubtask(request: DeleteSubtaskRequest, onResult: (TaskResponse?) -> Unit) {
        onResult(postForTask("deleteSubtask", "subtask/delete") { setBody(request) })
    }

    /** Shared subtask post-and-decode to TaskResponse. Null on any failure. */
    private suspend fun postForTask(method: String, name: String, body: HttpRequestBuilder.() -> Unit): TaskResponse? {
        // The method name is used only in log messages; the name argument becomes the path segment
        // after "/api/task/", such as "subtask/add".
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = name)
        return try {
            val response = client.post(apiRoute) {
                contentType(ContentType.Application.Json)
                // The key is generated inside the request builder, once each time postForTask
                // runs.
                header("Idempotency-Key", IdempotencyKey.fresh())
                body()
            }
            val text = response.bodyAsText()
            // A non-2xx status wins over a blank body here. Decoding uses the non-nullable
            // serializer, so a JSON null body throws and the catch turns it into null.
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("TaskNetwork", "$method: HTTP ${response.status.value}")
                    null
                }
                text.isBlank() -> {
                    SeldaroLogger.w("TaskNetwork", "$method: blank response body")
                    null
                }
                else -> decoder.decodeFromString(TaskResponse.serializer(), text)
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("TaskNetwork", "$method failed: ${t.message}", t)
            null
        }
    }

    /**
     * The getter is read on every access, so each request resolves the client at the moment it is
     * sent.
     */
    private val client: HttpClient get() = clientOverride ?: seldaroClient

    /**
     * The key is created before safeApiCall's block, so if that block runs more than once for this
     * call, every run sends the same key.
     */
    suspend fun createAsync(request: CreateTaskRequest): Result<TaskResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("TaskNetwork", "create", decoder) {
            client.post(SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = "create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Mirrors retrieve: it posts to the "list" path, and safeApiCall decides between success and
     * failure.
     */
    suspend fun retrieveAsync(request: RetrieveTaskRequest): Result<TaskListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("TaskNetwork", "retrieve", decoder) {
            client.post(SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = "list")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Mirrors update through safeApiCall, with one key per call.
     */
    suspend fun updateAsync(request: UpdateTaskRequest): Result<TaskResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("TaskNetwork", "update", decoder) {
            client.post(SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = "update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Mirrors delete through safeApiCall. Unlike the callback delete, no default TaskResponse is
     * substituted here; the outcome is whatever safeApiCall produces.
     */
    suspend fun deleteAsync(id: String): Result<TaskResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("TaskNetwork", "delete", decoder) {
            // The task id travels as a query parameter; the request has no body.
            client.post(SeldaroConfig.shared().getRestApiEndPointFor(context = "/api/task/", path = "delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                parameter("id", id)
            }
        }
    }

    companion object {
        /**
         * Each call asks Koin's root scope for an instance, so whether callers share one object
         * depends on how the definition is registered. Koin's get fails if no TaskNetwork
         * definition exists.
         */
        fun shared(): TaskNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
