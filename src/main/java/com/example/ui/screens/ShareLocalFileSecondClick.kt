package com.example.ui.screens

import com.example.model.LocalFileItem

class ShareLocalFileSecondClick(
    private val onShareFileItem: (String, String, Long) -> Unit,
    private val item: LocalFileItem
) : Function0<Unit> {
    override fun invoke() {
        // Same call as ShareLocalFileFirstClick: name, path, size, in that order.
        onShareFileItem(item.name, item.absolutePath, item.sizeBytes)
    }
}
