/*
 * Builds the admin creation screen from the navigation entry: it reads the date, start and end
 * arguments as optional prefill values. It then hands the screen the shared repository and a back
 * action that pops the navigation stack.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.AdminCreateScreen

/** Экран создания (администратор); пустые аргументы date/start/end передаются как null. */
internal class AdminCreateRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.content(backStackEntry: NavBackStackEntry) {
        // A missing argument and a blank one are treated alike. For example, an argument of " "
        // becomes null rather than a blank initial value, and the same rule applies to start and
        // end.
        val prefillDate = backStackEntry.arguments?.getString("date").orEmpty().takeIf { it.isNotBlank() }
        val prefillStartTime = backStackEntry.arguments?.getString("start").orEmpty().takeIf { it.isNotBlank() }
        val prefillEndTime = backStackEntry.arguments?.getString("end").orEmpty().takeIf { it.isNotBlank() }
        // The lambda is remembered per navController, so recomposition keeps the same instance.
        // The trailing Unit makes it return Unit instead of the Boolean from popBackStack.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        AdminCreateScreen(
            repository = repository,
            initialDate = prefillDate,
            initialStartTime = prefillStartTime,
            initialEndTime = prefillEndTime,
            onBack = onBack,
        )
    }
}
