/*
 * Builds the app's navigation graph on the given controller. Every route class gets the repository
 * and the controller, and some also get the shared user state, role state or coroutine scope. Each
 * destination builds its route object and calls it with the NavBackStackEntry, from which the
 * route reads its arguments. The admin creation route takes three optional string query arguments.
 * The NavHost is padded by the insets passed in from the outer scaffold.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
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
    // The padding from the outer scaffold keeps the screens clear of its bars.
    NavHost(navController, startDestination, Modifier.padding(padding)) {
        // The route object is rebuilt each time this destination recomposes. The user and role
        // live in the MutableStates passed in, not in the route.
        composable("login") { LoginRoute(repository, navController, currentUser, currentRole)(this, it) }
        // {code} has no declared type, so it arrives as a string. This route gets the role but not
        // the user.
        composable("tv-authorize/{code}") { with(TvAuthorizeRoute(repository, navController, currentRole)) { content(it) } }
        composable("dashboard") { DashboardRoute(repository, navController, currentRole, currentUser)(this, it) }
        // The routes of the other screens follow, one composable(...) each.
        composable("vehicle/{vehicleId}/deposit-receipt", listOf(navArgument("vehicleId") { type = NavType.IntType })) { DepositReceiptRoute(repository, navController)(this, it) }
        composable("deposit-receipts") { DepositReceiptEntryRoute(repository, navController)(this, it) }
        composable("clients") { with(ClientsRoute(repository, navController)) { invoke(it) } }
        composable("create/client") { with(ClientCreateRoute(repository, navController)) { invoke(it) } }
        composable("client/{clientId}/vehicles", listOf(navArgument("clientId") { type = NavType.IntType })) {
            with(ClientVehiclesRoute(repository, navController, currentRole)) { invoke(it) }
        }
        composable("vehicles") { with(VehiclesRoute(repository, navController)) { invoke(it) } }
        composable("vehicle/{vehicleId}", listOf(navArgument("vehicleId") { type = NavType.IntType })) {
            with(VehicleDestination(repository, navController, currentRole)) { invoke(it) }
        }
        composable("create/vehicle") { with(VehicleCreateRoute(repository, navController)) { invoke(it) } }
        // Among the routes declared here, the task list is the only one given the coroutine scope.
        // It also gets both the role and the user.
        composable("tasks") { with(TaskListRoute(repository, navController, scope, currentRole, currentUser)) { content(it) } }
        composable("task/{taskId}", listOf(navArgument("taskId") { type = NavType.IntType })) {
            with(TaskDetailDestination(repository, navController, currentRole)) { invoke(it) }
        }
        composable("calendar") { with(MonthCalendarRoute(repository, navController, currentRole)) { content(it) } }
        composable("admin") { AdminCalendarRoute(repository, navController)(this, it) }
        // Each query argument is nullable with a null default. So "admin/create" alone is valid
        // and leaves all three null, while "admin/create?date=2024-05-01&start=09:00&end=10:00"
        // fills them.
        composable(
            "admin/create?date={date}&start={start}&end={end}",
            listOf("date", "start", "end").map { navArgument(it) { type = NavType.StringType; nullable = true; defaultValue = null } },
        ) { with(AdminCreateRoute(repository, navController)) { content(it) } }
        composable("task-templates") { TaskTemplatesRoute(repository, navController)(this, it) }
        composable("settings") { WorkshopSettingsRoute(repository, navController)(this, it) }
        composable("workers") { WorkersRoute(repository, navController)(this, it) }
    }
}
