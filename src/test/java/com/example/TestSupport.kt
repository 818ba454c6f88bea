package com.example

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.data.AllShareDatabase
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Outer rule: each test opens the database afresh in its own files dir, instead of reusing the
 * instance a previous test left in the shared sandbox.
 */
class FreshDatabaseRule : TestWatcher() {
    override fun starting(description: Description) {
        val field = AllShareDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AllShareDatabase?)?.close()
        field.set(null, null)
    }
}

/** Waits for work on the view model's background dispatchers to show [text] on screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000, condition)
