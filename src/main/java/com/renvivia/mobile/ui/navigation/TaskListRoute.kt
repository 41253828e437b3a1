/*
 * Shows the task list for the current role and wires its actions. Creating a task opens
 * admin/create, and picking a task opens task/{id}. When the screen reports an expired session,
 * closeSessionAndOpenLogin is called with the coroutine scope, repository, navController and the
 * shared user and role states.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.TaskListScreen
import kotlinx.coroutines.CoroutineScope

/** Список задач. */
internal class TaskListRoute(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val currentRole: MutableState<UserRole?>,
    private val currentUser: MutableState<User?>,
) {
    @Composable
    fun AnimatedContentScope.content(backStackEntry: NavBackStackEntry) {
        // The role is read during composition, so a change to currentRole recomposes the list with
        // the new role. A null role is passed through unchanged.
        val role = currentRole.value
        val openAdminCreate = remember(navController) { { navController.navigate("admin/create") } }
        val openTaskDetail = remember(navController) {
            { taskId: Int -> navController.navigate("task/$taskId") }
        }
        // Only scope, repository and navController are remember keys. currentUser and currentRole
        // are reached through this class's fields.
        val onLogout = remember(scope, repository, navController) {
            { closeSessionAndOpenLogin(scope, repository, navController, currentUser, currentRole) }
        }
        TaskListScreen(
            repository = repository,
            role = role,
            onCreateTask = openAdminCreate,
            onOpenTask = openTaskDetail,
            onSessionExpired = onLogout,
        )
    }
}
