/*
 * Adds one to the shared integer state on each call, changing its value.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.MutableIntState

internal class IncrementRefreshKey(private val refreshKey: MutableIntState): () -> Unit {
    override fun invoke() {
        refreshKey.intValue = refreshKey.intValue + 1
    }
}
