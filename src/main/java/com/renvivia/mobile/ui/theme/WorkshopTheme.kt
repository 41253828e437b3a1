/*
 * Defines a fixed light palette, maps it onto Material 3 color roles and near-uniform 8 dp corner
 * shapes, and wraps content in a MaterialTheme so descendants read these values through
 * MaterialTheme.colorScheme and MaterialTheme.shapes.
 */
package com.renvivia.mobile.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * These colors are public, so screens can use them directly; WorkshopWarning is given no role in
 * the scheme below.
 */
val WorkshopBackground = Color(0xFFF5F8FF)
val WorkshopInk = Color(0xFF122033)
val WorkshopMuted = Color(0xFF667085)
val WorkshopPrimary = Color(0xFF3F6DF6)
val WorkshopAccent = Color(0xFFFFB020)
val WorkshopSuccess = Color(0xFF18A999)
val WorkshopWarning = Color(0xFFF79009)
val WorkshopDanger = Color(0xFFFF5C5C)
val WorkshopCard = Color(0xFFFFFFFF)
val WorkshopPanel = Color(0xFFEAF0FF)
val WorkshopBorder = Color(0xFFD9E2F2)

/**
 * lightColorScheme fills every role not named here with Material 3 baseline light defaults, so
 * roles such as errorContainer keep stock colors.
 */
private val WorkshopColorScheme = lightColorScheme(
    primary = WorkshopPrimary,
    onPrimary = Color.White,
    primaryContainer = WorkshopPanel,
    onPrimaryContainer = WorkshopPrimary,
    secondary = WorkshopSuccess,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDDF8F3),
    onSecondaryContainer = Color(0xFF08776A),
    tertiary = WorkshopAccent,
    onTertiary = WorkshopInk,
    background = WorkshopBackground,
    onBackground = WorkshopInk,
    surface = WorkshopCard,
    onSurface = WorkshopInk,
    surfaceVariant = WorkshopPanel,
    onSurfaceVariant = WorkshopMuted,
    outline = WorkshopBorder,
    error = WorkshopDanger,
)

/**
 * Only extraSmall differs at 6 dp; small through extraLarge all share 8 dp.
 */
private val WorkshopShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(8.dp),
)

@Composable
fun WorkshopTheme(content: @Composable () -> Unit) {
    // Typography() with no arguments keeps the default Material 3 type scale.
    MaterialTheme(
        colorScheme = WorkshopColorScheme,
        shapes = WorkshopShapes,
        typography = Typography(),
        content = content,
    )
}
