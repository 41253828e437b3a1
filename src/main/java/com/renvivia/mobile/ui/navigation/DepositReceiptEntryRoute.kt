package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.DepositReceiptEntryScreen

/** Build full screen deposit receipt entry. */
internal class DepositReceiptEntryRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {

    /**
     * Back pops only this entry. A picked vehicle pushes its receipt on top of it, so leaving the receipt
     * returns to this entry screen rather than past it.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DepositReceiptEntryScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
            onOpenVehicle = { vehicleId ->
                navController.navigate(
                    "vehicle/$vehicleId/deposit-receipt",
                )
            },
        )
    }
}
