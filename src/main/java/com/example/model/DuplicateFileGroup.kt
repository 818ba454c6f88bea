/*
 * Groups local files under one hash preview and byte size.
 */
package com.example.model

data class DuplicateFileGroup(
    val hashPreview: String,
    val sizeBytes: Long,
    val files: List<LocalFileItem>
)
