/*
 * Wraps the admin calendar screen as a navigation destination, giving it the repository and
 * turning its create callback into navigation.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.AdminCalendarScreen

/** Build full screen admin calendar. */
internal class AdminCalendarRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Creating a slot pushes the route that createTaskRoute builds from its day, start and
        // end, so back returns to the calendar.
        AdminCalendarScreen(
            repository = repository,
            onCreate = { day, startTime, endTime ->
                navController.navigate(createTaskRoute(day, startTime, endTime))
            },
        )
    }
}
