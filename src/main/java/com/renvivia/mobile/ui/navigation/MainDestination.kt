/*
 * Pairs a navigation route string with the label and icon shown for it.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MainDestination(
    val route: String,
    val label: String,
    val icon: ImageVector
)
