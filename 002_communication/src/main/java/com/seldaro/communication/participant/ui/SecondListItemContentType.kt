package com.seldaro.communication.participant.ui

class SecondListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Looks up items at the index, so an index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
