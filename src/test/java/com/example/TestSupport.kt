/*
 * Helpers shared by the Compose tests: a JUnit rule that resets static singletons before each
 * test, and extensions on the compose test rule for waiting, reaching the activity's view model
 * and scrolling. FreshDatabaseRule has to run outside the activity rule, so its reset comes before
 * the activity starts.
 */
package com.example

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.example.data.AllShareDatabase
import com.example.viewmodel.AllShareViewModel
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Outer rule: each test's view model gets that test's Application (lifecycle caches the first one
 * in a static factory, which outlives a test in Robolectric's shared sandbox), and the database
 * opens afresh in that Application's own files dir.
 */
class FreshDatabaseRule : TestWatcher() {
    override fun starting(description: Description) {
        // Nulling the factory's static _instance makes the next request build a new factory around
        // the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        forgetDatabaseInstance()
    }
}

/** Closes the app's database singleton, so the next getInstance opens the file anew. */
fun forgetDatabaseInstance() {
    val field = AllShareDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AllShareDatabase?)?.close()
    field.set(null, null)
}

/** Waits for work on the view model's background dispatchers to show [text] on screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    // Polls for up to ten seconds, after which waitUntil fails the test.
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * The same ten-second limit, for any condition.
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000, condition)

/** The activity's own view model, the one its screens are bound to. */
val AndroidComposeTestRule<*, MainActivity>.viewModel: AllShareViewModel
    get() = ViewModelProvider(activity)[AllShareViewModel::class.java]

/** Waits for the start-up on the IO dispatcher to have started the server. */
fun AndroidComposeTestRule<*, MainActivity>.awaitStartUp() = waitFor { viewModel.uiState.value.isServerRunning }

/** Scrolls the tab's list until a node matching [matcher] is composed. */
fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher) {
    // onNode needs exactly one scrollable node on screen. With none or several, it fails before
    // scrolling.
    onNode(hasScrollAction()).performScrollToNode(matcher)
}
