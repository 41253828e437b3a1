/*
 * Shows the month calendar and turns its callbacks into navigation: creating an appointment goes
 * through createTaskRoute, and the others open a client's vehicles, a vehicle, a task, or the
 * admin route for planning a day. Admin status is read from the shared currentRole state during
 * composition, so changing that state recomposes the screen with the new flag.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.MonthCalendarScreen

/** Месячный календарь. */
internal class MonthCalendarRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
    private val currentRole: MutableState<UserRole?>,
) {
    @Composable
    fun AnimatedContentScope.content(backStackEntry: NavBackStackEntry) {
        // A null role counts as not admin.
        val isAdmin = currentRole.value == UserRole.Admin
        // Start and end times may be null, and createTaskRoute builds the destination string from
        // the date and these optional times.
        val openCreateTask = remember(navController) {
            { date: String, starts: String?, ends: String? ->
                navController.navigate(createTaskRoute(date, starts, ends))
            }
        }
        val openClient = remember(navController) {
            { id: Int -> navController.navigate("client/$id/vehicles") }
        }
        val openVehicle = remember(navController) {
            { id: Int -> navController.navigate("vehicle/$id") }
        }
        // Ids go straight into the path, so task 42 navigates to "task/42".
        val openTask = remember(navController) {
            { id: Int -> navController.navigate("task/$id") }
        }
        // Unlike the other callbacks, onPlanDay is not wrapped in remember, so a new lambda is
        // created on every composition.
        MonthCalendarScreen(
            repository = repository,
            isAdmin = isAdmin,
            onCreateAppointment = openCreateTask,
            onOpenClient = openClient,
            onOpenVehicle = openVehicle,
            onOpenTask = openTask,
            onPlanDay = { navController.navigate("admin") },
        )
    }
}
