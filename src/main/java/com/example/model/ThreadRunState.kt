/*
 * Run states for one chunk; ThreadChunkStatus defaults to RUNNING.
 */
package com.example.model

enum class ThreadRunState {
    IDLE,
    RUNNING,
    RETRYING,
    PAUSED,
    COMPLETED_VALID
}
