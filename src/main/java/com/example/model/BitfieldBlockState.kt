/*
 * Four states a block can take; the enum has no behaviour.
 */
package com.example.model

enum class BitfieldBlockState { PENDING, DOWNLOADING, COMPLETED, FAILED_RETRY }
