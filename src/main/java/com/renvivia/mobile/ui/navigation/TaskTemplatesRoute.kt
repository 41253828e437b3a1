/*
 * Wraps the task templates screen as a navigation destination that gets the repository and one
 * exit callback, which pops it off the back stack.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.TaskTemplatesScreen

/** Build full screen task templates. */
internal class TaskTemplatesRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops just this entry, returning to whichever screen pushed the templates.
        TaskTemplatesScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
        )
    }
}
