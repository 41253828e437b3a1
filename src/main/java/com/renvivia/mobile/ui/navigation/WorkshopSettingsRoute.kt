/*
 * Wraps the workshop settings screen as a navigation destination, giving it the repository and a
 * link to the workers list.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.WorkshopSettingsScreen

/** Build full screen workshop settings. */
internal class WorkshopSettingsRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Opening workers pushes "workers" above this entry, so popping the workers list lands
        // back on settings.
        WorkshopSettingsScreen(
            repository = repository,
            onWorkers = { navController.navigate("workers") },
        )
    }
}
