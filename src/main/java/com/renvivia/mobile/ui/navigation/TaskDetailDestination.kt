/*
 * Binds the task detail route to TaskDetailScreen: it reads the task id from the back stack entry,
 * derives admin status from the shared role state, and turns the screen's callbacks into
 * navigation on the held controller.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.screens.TaskDetailScreen

class TaskDetailDestination(
    private val repository: WorkshopRepository,
    private val navController: NavHostController,
    private val currentRole: MutableState<UserRole?>
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Null arguments or a missing "taskId" key fall back to 0.
        val taskId = entry.arguments?.getInt("taskId") ?: 0
        val isAdmin = currentRole.value == UserRole.Admin
        TaskDetailScreen(
            repository = repository,
            taskId = taskId,
            isAdmin = isAdmin,
            onBack = { navController.popBackStack() },
            onVehicleClick = { vid -> navController.navigate("vehicle/$vid") },
            onTasksClick = {
                navController.navigate("tasks") {
                    // Removes the existing "tasks" entry and everything above it before pushing a
                    // new one, so the stack keeps a single tasks entry.
                    popUpTo("tasks") { inclusive = true }
                }
            }
        )
    }
}
