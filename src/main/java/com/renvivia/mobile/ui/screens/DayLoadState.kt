/*
 * Names two states for a day's load: with gaps or full.
 */
package com.renvivia.mobile.ui.screens

internal enum class DayLoadState {
    WithGaps,
    Full
}
