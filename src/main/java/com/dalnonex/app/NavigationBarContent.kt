/*
 * Wraps the tab items in a NavigationBar with the Panel container color. The labels, icons and
 * selected index go on to NavigationBarTabs unchanged.
 */
package com.dalnonex.app

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.dalnonex.app.domain.ParkingSession

@Composable
internal fun NavigationBarContent(activeSession: MutableState<ParkingSession?>, tabs: List<String>, selectedTab: MutableIntState, icons: List<ImageVector>) {
    // The tab bar is only shown while no parking session is running.
    if (activeSession.value == null) {
        // Reading activeSession.value in composition makes the bar appear or disappear when the
        // session state changes.
        NavigationBar(containerColor = Panel) {
            NavigationBarTabs(tabs, selectedTab, icons)
        }
    }
}
