/*
 * Function object ignoring its argument and always returning null.
 */
package com.example.ui.screens

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
