package com.example.model

/**
 * accessSource falls back to "File API" when a caller leaves it out.
 */
data class LocalFileItem(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val isDirectory: Boolean,
    val lastModified: Long,
    val category: String,
    val accessSource: String = "File API"
)
