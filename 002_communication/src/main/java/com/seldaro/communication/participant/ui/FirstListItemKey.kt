package com.seldaro.communication.participant.ui

class FirstListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * Index must lie within items; the key function must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
