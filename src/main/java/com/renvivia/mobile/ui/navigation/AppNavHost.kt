package com.renvivia.mobile.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import kotlinx.coroutines.CoroutineScope

/** Every route of the app, each rendered by its route class; Int arguments are declared NavType.IntType. */
@Composable
fun AppNavHost(
    navController: NavHostController,
    startDestination: String,
    repository: WorkshopRepository,
    scope: CoroutineScope,
    currentUser: MutableState<User?>,
    currentRole: MutableState<UserRole?>,
    padding: PaddingValues,
) {
    NavHost(navController, startDestination, Modifier.padding(padding)) {
        composable("login") { AppNavGraphLogin(repository, navController, currentUser, currentRole)(this, it) }
        composable("tv-authorize/{code}") { with(TvAuthorizeRoute(repository, navController, currentRole)) { content(it) } }
        composable("dashboard") { DashboardRoute(repository, navController, currentRole, currentUser)(this, it) }
        // The routes of the other screens follow, one composable(...) each.
        composable("task-templates") { TaskTemplatesRoute(repository, navController)(this, it) }
        composable("settings") { WorkshopSettingsRoute(repository, navController)(this, it) }
        composable("workers") { WorkersRoute(repository, navController)(this, it) }
    }
}
