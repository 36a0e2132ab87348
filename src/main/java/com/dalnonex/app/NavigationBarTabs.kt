/*
 * Builds one NavigationBarItem per tab label, with white selected items on a Primary indicator and
 * grey unselected ones, all reading and writing one shared selected index.
 */
package com.dalnonex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
internal fun RowScope.NavigationBarTabs(tabs: List<String>, selectedTab: MutableIntState, icons: List<ImageVector>) {
    // Labels and icons are paired by index, so icons needs at least as many entries as tabs or
    // icons[i] throws.
    tabs.forEachIndexed { i, label ->
        val selected = selectedTab.intValue == i
        // A click stores this tab's index, and every item recomputes selected from that shared
        // state on recomposition.
        NavigationBarItem(selected, onClick = { selectedTab.intValue = i }, icon = { Icon(icons[i], contentDescription = label) }, label = { Text(label) }, colors = NavigationBarItemDefaults.colors(selectedIconColor = Color.White, selectedTextColor = Color.White, indicatorColor = Primary, unselectedIconColor = Color(0xFFB9C3CF), unselectedTextColor = Color(0xFFB9C3CF)))
    }
}
