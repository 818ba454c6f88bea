package com.example.model

/**
 * sourceModeUsed falls back to "File API" when a caller leaves it out.
 */
data class LocalFileItem(
    val name: String,
    val absolutePath: String,
    val sizeBytes: Long,
    val isDirectory: Boolean,
    val lastModified: Long,
    val category: String,
    val sourceModeUsed: String = "File API"
)
