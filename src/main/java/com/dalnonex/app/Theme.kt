package com.dalnonex.app

import androidx.compose.ui.graphics.Color

/** Light screen background. */
internal val Background = Color(0xFFF4F6F8)

/** Dark bar behind the tabs. */
internal val Panel = Color(0xFF1F2A36)

/** Accent of selected and primary controls. */
internal val Primary = Color(0xFF1565C0)
