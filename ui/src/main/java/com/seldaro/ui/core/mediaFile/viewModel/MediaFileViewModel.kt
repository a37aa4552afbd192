package com.seldaro.ui.core.mediaFile.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.Serializable
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Loads the media files attached to an entity, such as a feed post. */
class MediaFileViewModel : AppViewModel() {
    /** Returns the files attached to the entity with the given id, as the media endpoint lists them. */
    var loader: suspend (String) -> List<MediaFile> = { entityId ->
        safeApiCall<MediaListResponse>(TAG, "list", AppJson.json) {
            seldaroClient.get(SeldaroConfig.shared().getRestApiEndPointFor("/api/media/", "list")) { parameter("entityId", entityId) }
        }.getOrThrow().payload
    }

    @Serializable
    private class MediaListResponse(val payload: List<MediaFile> = emptyList())

    /** Loads the files of [postId] and hands them to [onLoaded]; a failed load is logged and not delivered. */
    fun loadFor(postId: String, onLoaded: (List<MediaFile>) -> Unit) {
        scope.launch {
            val files = try {
                loader(postId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "Loading media of $postId failed", e)
                return@launch
            }
            onLoaded(files)
        }
    }

    private companion object {
        const val TAG = "MediaFileViewModel"
    }
}
