/*
 * Shows the vehicle-creation screen with the shared repository and turns its back and created
 * callbacks into calls on the NavHostController.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.VehicleCreateScreen

internal class VehicleCreateRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        VehicleCreateScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
            onCreated = { vehicleId ->
                // Drop the create screen from the back stack once the vehicle is saved
                navController.navigate("vehicle/$vehicleId") {
                    // With inclusive true, "create/vehicle" is removed along with anything above
                    // it, so after vehicle 5 is saved the stack ends in "vehicle/5" and Back goes
                    // to whatever preceded the form.
                    popUpTo("create/vehicle") { inclusive = true }
                }
            },
        )
    }
}
