/*
 * Connects the deposit-receipt destination to DepositReceiptScreen: it takes the vehicle id from
 * the back-stack entry and pops back when the screen closes.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.DepositReceiptScreen

/**
 * The route holds only the repository and the controller; it keeps no state of its own.
 */
internal class DepositReceiptRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing vehicleId argument falls back to 0 instead of failing; closing the screen pops
        // this entry.
        val vehicleId = entry.arguments?.getInt("vehicleId") ?: 0
                    DepositReceiptScreen(repository, vehicleId) { navController.popBackStack() }
    }
}
