/*
 * Groups the container, border and content colors used together to draw one day cell.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.ui.graphics.Color

internal data class DayCellColors(
    val container: Color,
    val border: Color,
    val content: Color
)
