package com.seldaro.communication.task.ui

/** Maps a lazy-list index to the key of the item at that position. */
class ItemKeyFromList(
    private val block: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = block(items[index])
}
