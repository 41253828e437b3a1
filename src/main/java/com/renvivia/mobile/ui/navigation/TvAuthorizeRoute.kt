/*
 * Takes the code from the tv-authorize/{code} route and passes it to the TV authorization screen.
 * When the screen reports success, the shared role becomes Admin and navigation moves to
 * dashboard.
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
import com.renvivia.mobile.ui.screens.TvAuthorizeScreen

/** Авторизация ТВ по коду: после подтверждения роль становится Admin и открывается dashboard. */
internal class TvAuthorizeRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
    private val currentRole: MutableState<UserRole?>,
) {
    @Composable
    fun AnimatedContentScope.content(backStackEntry: NavBackStackEntry) {
        // A missing code becomes an empty string, not null.
        val code = backStackEntry.arguments?.getString("code").orEmpty()
        val onAuthorized = remember(navController) {
            {
                // The role is set before navigating, so dashboard composes with Admin already in
                // place.
                currentRole.value = UserRole.Admin
                // Popping up to the route pattern with inclusive = true also removes the authorize
                // entry. Pressing back on dashboard therefore does not return to the code screen.
                navController.navigate("dashboard") { popUpTo("tv-authorize/{code}") { inclusive = true } }
                Unit
            }
        }
        TvAuthorizeScreen(repository, code, onAuthorized)
    }
}
