/*
 * A suspending function object that closes the held drawer when invoked, so it must be called from
 * a coroutine.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawer(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
