package com.dalnonex.app

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Light screen background. */
internal val Background = Color(0xFFF4F6F8)

/** Dark bar behind the tabs. */
internal val Panel = Color(0xFF1F2A36)

/** Accent of selected and primary controls. */
internal val Primary = Color(0xFF1565C0)

internal fun TabIconContent(icons: List<ImageVector>, i: Int, label: String): @Composable () -> Unit =
    { Icon(icons[i], contentDescription = label) }

internal fun TabLabelContent(label: String): @Composable () -> Unit = { Text(label) }
