package com.example.ui.screens

class IndexedContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Maps an index to the content type of the item at that index. An index outside items throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
