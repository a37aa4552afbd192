/*
 * Forwards post removal to a FeedRepository; both this handler and its repository are resolved
 * from Koin.
 */
package com.seldaro.communication.feed.handler

import com.seldaro.communication.feed.repository.FeedRepository
import org.koin.mp.KoinPlatform

class FeedHandler : IFeedHandler {
    val repository: FeedRepository = KoinPlatform.getKoin().get()

    companion object {
        // Looks up the FeedHandler registered in Koin rather than constructing a new one.
        fun shared(): FeedHandler {
            return KoinPlatform.getKoin().get()
        }
    }

    override fun removePost(id: String) {
        repository.removePost(id)
    }
}
