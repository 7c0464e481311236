/*
 * Launches the home activity on a fresh install and checks that it shows no silence running and
 * the app switched on.
 */
package com.selvovex.hush

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.selvovex.hush.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Starts MainActivity before each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeScreenShowsTheCurrentState() {
        compose.onNodeWithText("No active silence").assertExists()
        compose.onNodeWithText("Hush is on").assertExists()
    }
}
