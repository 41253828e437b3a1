/*
 * Binds the vehicle route to VehicleScreen: it reads the vehicle id from the back stack entry,
 * lets only the Admin role create tasks, and maps the screen's callbacks to back, task and
 * deposit-receipt navigation on the held controller.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.VehicleScreen

class VehicleDestination(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
    private val currentRole: MutableState<UserRole?>
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Null arguments and a missing "vehicleId" key both fall back to 0, which VehicleScreen
        // receives as vehicleId.
        val vehicleId = entry.arguments?.getInt("vehicleId") ?: 0
        // Reading the MutableState during composition makes this recompose when the role changes,
        // and a null role counts as not admin.
        val isAdmin = currentRole.value == UserRole.Admin
        // The deposit-receipt route uses the id the screen passes back, not the vehicleId read
        // above.
        VehicleScreen(
            repository = repository,
            vehicleId = vehicleId,
            canCreateTask = isAdmin,
            onBack = { navController.popBackStack() },
            onOpenTask = { tid -> navController.navigate("task/$tid") },
            onDepositReceipt = { id -> navController.navigate("vehicle/$id/deposit-receipt") }
        )
    }
}
