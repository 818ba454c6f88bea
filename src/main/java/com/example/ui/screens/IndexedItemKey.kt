package com.example.ui.screens

class IndexedItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Maps an index to the key of the item at that index. An index outside items throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
