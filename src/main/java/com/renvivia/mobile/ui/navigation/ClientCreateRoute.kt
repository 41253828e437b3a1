/*
 * Shows the client-creation screen with the shared repository and turns its back and created
 * callbacks into calls on the NavHostController.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.ClientCreateScreen

internal class ClientCreateRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ClientCreateScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
            onCreated = { clientId ->
                // Drop the create screen from the back stack once the client is saved
                navController.navigate("client/$clientId/vehicles") {
                    // This removes every entry above "create/client" and, because inclusive is
                    // true, that entry too; for example, clients → create/client becomes clients →
                    // client/7/vehicles after client 7 is saved.
                    popUpTo("create/client") { inclusive = true }
                }
            },
        )
    }
}
