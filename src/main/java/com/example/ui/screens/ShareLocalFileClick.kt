/*
 * Turns a share callback and one LocalFileItem into a no-argument click handler that shares that
 * item when invoked.
 */
package com.example.ui.screens

import com.example.model.LocalFileItem

class ShareLocalFileClick(
    private val onShareFileItem: (String, String, Long) -> Unit,
    private val item: LocalFileItem
) : Function0<Unit> {
    override fun invoke() {
        // Forwards the item's name, path and size unchanged, in that order.
        onShareFileItem(item.name, item.absolutePath, item.sizeBytes)
    }
}
