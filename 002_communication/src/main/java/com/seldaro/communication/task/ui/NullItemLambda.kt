package com.seldaro.communication.task.ui

/** Default content type for lazy-list items: always null. */
object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
