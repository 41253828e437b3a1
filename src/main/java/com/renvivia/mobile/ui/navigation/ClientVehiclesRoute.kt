/*
 * Shows one client's vehicles, taking the client id from the back-stack entry's arguments and the
 * admin flag from the shared role state. Back pops the stack, and choosing a vehicle pushes its
 * "vehicle/{id}" route.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.ClientVehiclesScreen

internal class ClientVehiclesRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
    private val currentRole: MutableState<UserRole?>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A null arguments bundle falls back to 0, and Bundle.getInt also returns 0 for an absent
        // key, so the screen then gets client id 0.
        val clientId = entry.arguments?.getInt("clientId") ?: 0
        // Reading currentRole.value here makes a role change recompose this route, and a null role
        // counts as not admin.
        val isAdmin = currentRole.value == UserRole.Admin
        ClientVehiclesScreen(
            repository = repository,
            clientId = clientId,
            isAdmin = isAdmin,
            onBack = { navController.popBackStack() },
            onVehicleClick = { vehicleId -> navController.navigate("vehicle/$vehicleId") },
        )
    }
}
