/*
 * Builds coroutine exception handlers that log each uncaught failure as an error under a tag.
 */
package com.seldaro.core.handler

import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineExceptionHandler

object SeldaroScope {
    fun loggingExceptionHandler(tag: String): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, t -> SeldaroLogger.e(tag, "Uncaught failure in $tag", t) }
}
