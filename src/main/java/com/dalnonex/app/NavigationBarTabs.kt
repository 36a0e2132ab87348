package com.dalnonex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * selectedTab holds an index into tabs; clicking a tab writes its index there, and a value outside
 * 0 until tabs.size leaves no tab selected.
 */
@Composable
internal fun RowScope.NavigationBarTabs(tabs: List<String>, selectedTab: MutableIntState, icons: List<ImageVector>) {
    tabs.forEachIndexed { i, label ->
        val selected = selectedTab.intValue == i
        // Click handler is cached per tab index.
        val onClick = remember(i) { { selectedTab.intValue = i } }
        NavigationBarItem(selected, onClick = onClick, icon = TabIconContent(icons, i, label), label = TabLabelContent(label), colors = NavigationBarItemDefaults.colors(selectedIconColor = Color.Companion.White, selectedTextColor = Color.Companion.White, indicatorColor = Primary, unselectedIconColor = Color(4290364367L), unselectedTextColor = Color(4290364367L)))
    }
}
