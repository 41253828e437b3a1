/*
 * Shows the full vehicle list from the shared repository. Tapping a vehicle pushes "vehicle/{id}",
 * such as "vehicle/3", and leaves the list below it on the back stack, so Back from the detail
 * screen returns there.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.VehiclesScreen

internal class VehiclesRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        VehiclesScreen(
            repository = repository,
            onVehicleClick = { vehicleId -> navController.navigate("vehicle/$vehicleId") },
        )
    }
}
