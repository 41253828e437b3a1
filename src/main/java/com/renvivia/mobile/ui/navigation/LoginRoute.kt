/*
 * Shows the login screen as a navigation destination; when that screen reports a user, it stores
 * the user and role in shared state and moves to the home route for that role.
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
import com.renvivia.mobile.ui.screens.LoginScreen

internal class LoginRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
    private val currentUser: MutableState<User?>,
    private val currentRole: MutableState<UserRole?>,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The shared state is written before navigating, so it already holds the new values when
        // the home route composes; inclusive also pops the login entry itself, so Back from home
        // does not return to login.
        LoginScreen(repository, onLogin = { user ->
                    currentUser.value = user
                    currentRole.value = user.role
                    // Remove the login screen from the back stack
                    navController.navigate(homeRouteFor(user.role)){ popUpTo("login") { inclusive = true } }
                })
    }
}
