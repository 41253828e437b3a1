/*
 * Shows the client list from the shared repository. Tapping a client pushes "client/{id}/vehicles"
 * without popping anything, so id 12 opens "client/12/vehicles" and Back returns to the list.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.ClientsScreen

internal class ClientsRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ClientsScreen(
            repository = repository,
            onClientClick = { clientId -> navController.navigate("client/$clientId/vehicles") },
        )
    }
}
