/*
 * Wraps the dashboard as a navigation destination, feeding it the current role and user held in
 * mutable state and mapping each shortcut callback to a push of a fixed route name.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.DashboardScreen

/** Build full screen dashboard. */
internal class DashboardRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
    private val currentRole: MutableState<UserRole?>,
    private val currentUser: MutableState<User?>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading both states inside the composable subscribes it, so a change of role or user
        // recomposes the dashboard.
        val role = currentRole.value
        // With no user, the screen gets a null name rather than failing.
        val user = currentUser.value
        // The admin shortcut opens the calendar route.
        DashboardScreen(
            repository = repository,
            role = role,
            userName = user?.name,
            onTasks = { navController.navigate("tasks") },
            onClients = { navController.navigate("clients") },
            onVehicles = { navController.navigate("vehicles") },
            onWorkers = { navController.navigate("workers") },
            onAdmin = { navController.navigate("calendar") },
        )
    }
}
