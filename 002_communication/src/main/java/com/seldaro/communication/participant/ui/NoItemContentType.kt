package com.seldaro.communication.participant.ui

/**
 * Returns null for every item, whatever the item is.
 */
object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
