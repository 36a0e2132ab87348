// Starts the app as its host would: Robolectric launches MainActivity against the backend stand-in
// and the Play services stand-in, with the device at the Marktplatz, and prints what each tab shows.
// Run: bash build/android.sh prepare && mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.dalnonex.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun screen(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun start() {
        val context = app()
        grant(context, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        moveDevice(context, 52.5201, 13.4051)
        ActivityScenario.launch(MainActivity::class.java)
        for (tab in listOf("Start", "Karte", "Melden", "Profil")) {
            compose.onNodeWithText(tab).performClick()
            // The map lists the zones once the backend has answered.
            compose.waitUntil(5_000) { idle(); tab != "Karte" || "Marktplatz" in screen() }
            println("== $tab ==\n" + screen().joinToString("\n"))
        }
    }
}
