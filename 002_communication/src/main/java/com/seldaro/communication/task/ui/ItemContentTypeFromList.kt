package com.seldaro.communication.task.ui

/** Maps a lazy-list index to the content type of the item at that position. */
class ItemContentTypeFromList(
    private val block: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Block receives the element at index, never the index itself.
     */
    override fun invoke(index: Int): Any? = block(items[index])
}
