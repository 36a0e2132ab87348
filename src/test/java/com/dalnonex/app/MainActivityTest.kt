/*
 * Launches MainActivity under Robolectric and checks that the first screen shows the four tab
 * labels and the button that starts parking, each as a node with exactly that text.
 */
package com.dalnonex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTabsAndDurationChoice() {
        listOf("Start", "Karte", "Melden", "Profil", "Parken starten").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }
}
