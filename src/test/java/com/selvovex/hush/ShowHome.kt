package com.selvovex.hush

import android.app.Activity
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example, not part of the test run: opens the app the way the launcher does (the
 * manifest's HushApp and launcher activity) and prints the text of the home screen.
 * Run with `mvn -B test -Dtest=ShowHome`.
 */
@RunWith(RobolectricTestRunner::class)
class ShowHome {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun show() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).use {
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("---- Hush home screen ----")
            texts.forEach(::println)
            println("--------------------------")
        }
    }
}
