/*
 * Declares the post-removal contract that FeedHandler fulfils by delegating to its repository.
 */
package com.seldaro.communication.feed.handler

interface IFeedHandler {
    fun removePost(id: String)
}
