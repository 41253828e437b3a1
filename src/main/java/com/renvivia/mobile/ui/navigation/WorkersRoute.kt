/*
 * Wraps the workers list as a navigation destination, giving it the repository and a back
 * callback.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.WorkersScreen

/** Build a full screen workers list. */
internal class WorkersRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops this entry, so when the dashboard or workshop settings pushed "workers",
        // leaving returns to that screen.
        WorkersScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
        )
    }
}
