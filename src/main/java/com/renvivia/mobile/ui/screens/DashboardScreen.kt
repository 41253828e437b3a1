/*
 * Builds the workshop dashboard from a navigation card and a pending-work summary. DashboardScreen
 * loads today's tasks and the tasks of the seven previous days from the repository inside a
 * LaunchedEffect. It stores the results in remembered state, which DashboardWorkSummary reads to
 * show an overdue banner and per-status counts for today. The navigation callbacks pass unchanged
 * to the actions card and to the summary's button. StatusCounter and dashboardColor style each
 * status counter, and DashboardTile is a clickable tile for use elsewhere in the module.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.TaskStatus
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.model.WorkshopTask
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.label
import com.renvivia.mobile.ui.theme.workshopAccent
import com.renvivia.mobile.ui.theme.workshopMuted
import com.renvivia.mobile.ui.theme.workshopPrimary
import com.renvivia.mobile.ui.theme.workshopSuccess
import com.renvivia.mobile.ui.theme.workshopWarning
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds the loaded task lists and error text as its own state, so callers provide only the
 * repository, the role, the user name and the navigation callbacks.
 */
@Composable
fun DashboardScreen(
    repository: WorkshopRepository,
    role: UserRole?,
    userName: String?,
    onTasks: () -> Unit,
    onClients: () -> Unit,
    onVehicles: () -> Unit,
    onWorkers: () -> Unit,
    onAdmin: () -> Unit,
) {
    // The date is captured once and stays fixed while the screen stays in composition, so the date
    // used to load tasks and the effect key do not change while the screen is shown.
    val today = remember { LocalDate.now() }
    // Both lists start empty, so the summary shows "OK" and zero counts until the first load
    // succeeds.
    var todayTasks by remember { mutableStateOf<List<WorkshopTask>>(emptyList()) }
    var overdueTasks by remember { mutableStateOf<List<WorkshopTask>>(emptyList()) }
    var dashboardError by remember { mutableStateOf<String?>(null) }

    // Keyed on role and today, so a role change cancels the running load and starts a new one. The
    // error is cleared at the start of each load, but the lists keep their previous values until a
    // load succeeds.
    LaunchedEffect(role, today) {
        dashboardError = null
        // runCatching wraps all eight dayTasks calls, so one exception abandons the whole load.
        // Neither list is then updated, which means today's list and the overdue list always come
        // from the same load.
        runCatching {
            val loadedTodayTasks = repository.dayTasks(today.toString())
            // Overdue candidates come from the previous seven days.
            val recentLoadedTasks = (1..7).flatMap { offset ->
                repository.dayTasks(today.minusDays(offset.toLong()).toString())
            }
            // The overdue list keeps only the tasks for which isOpenOverdue returns true for their
            // date and status against today. Tasks scheduled more than seven days back are never
            // fetched, so they never count as overdue here.
            loadedTodayTasks to recentLoadedTasks.filter { task ->
                isOpenOverdue(task.scheduled_date, task.status, today)
            }
        }.onSuccess { (todayLoadedTasks, overdueLoadedTasks) ->
            todayTasks = todayLoadedTasks
            overdueTasks = overdueLoadedTasks
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable // a newer load replaced this one
            // An exception without a message falls back to the fixed Spanish text. Whatever lists
            // the last successful load left stay on screen under the error.
            dashboardError = throwable.message ?: "No se pudieron cargar las tareas."
        }
    }

    WorkshopScreen("Diario del taller", "Operacion diaria, tareas y calendario") {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                DashboardPrimaryActionsCard(
                    userName = userName,
                    role = role,
                    onTasks = onTasks,
                    onClients = onClients,
                    onVehicles = onVehicles,
                    onAdmin = onAdmin,
                    onWorkers = onWorkers,
                )
            }
            item {
                DashboardWorkSummary(
                    todayTasks = todayTasks,
                    overdueTasks = overdueTasks,
                    dashboardError = dashboardError,
                    onTasks = onTasks,
                )
            }
        }
    }
}

@Composable
private fun DashboardWorkSummary(
    todayTasks: List<WorkshopTask>,
    overdueTasks: List<WorkshopTask>,
    dashboardError: String?,
    onTasks: () -> Unit,
) {
    WorkshopCard {
        SectionLabel("Trabajo pendiente")
        // The error line only adds to the card. The banner and counters below it still render from
        // the current lists.
        if (dashboardError != null) {
            Text(dashboardError, color = MaterialTheme.colorScheme.error)
        }
        // The banner tint depends only on whether the overdue list is empty: the success colour at
        // 0.12 alpha when empty, otherwise the warning colour at 0.16 alpha.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = if (overdueTasks.isEmpty()) workshopSuccess.copy(alpha = 0.12f) else workshopWarning.copy(alpha = 0.16f)
        ) {
            Row(
                Modifier.padding(12.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = if (overdueTasks.isEmpty()) workshopSuccess else workshopWarning
                ) {
                    // With three overdue tasks, the badge reads "3" on the warning colour. With
                    // none, it reads "OK" on the success colour.
                    Text(
                        if (overdueTasks.isEmpty()) "OK" else overdueTasks.size.toString(),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center
                    )
                }
                // Weight 1f lets the text column take the width that the badge and the button
                // leave free.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        text = if (overdueTasks.isEmpty()) {
                            "Nada atrasado"
                        } else {
                            "${overdueTasks.size} actividades atrasadas"
                        },
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        text = if (overdueTasks.isEmpty()) {
                            "No hay trabajo abierto fuera de fecha."
                        } else {
                            "Tareas pendientes o en proceso con fecha anterior a hoy."
                        },
                        color = workshopMuted
                    )
                }
                // Uses the same onTasks callback as the actions card, so both open the same
                // destination.
                Button(onClick = onTasks) { Text("Ver") }
            }
        }

        SectionLabel("Resumen de hoy")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Adds one counter per TaskStatus entry, in declaration order, and the equal weights
            // split the row evenly. Counts use today's tasks only. For example, today's tasks
            // Pending, Pending and Completed give Pending 2, Completed 1 and zero for the other
            // statuses.
            TaskStatus.entries.forEach { status ->
                StatusCounter(
                    label = status.label(),
                    count = todayTasks.count { task -> task.status == status },
                    color = status.dashboardColor(),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Shows the count in the full colour above a muted label, on a background of the same colour at
 * 0.16 alpha.
 */
@Composable
private fun StatusCounter(label: String, count: Int, color: Color, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = color.copy(alpha = 0.16f)
    ) {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = count.toString(),
                color = color,
                fontWeight = FontWeight.ExtraBold
            )
            Text(label, style = MaterialTheme.typography.labelSmall, color = workshopMuted)
        }
    }
}

/**
 * With no else branch, this when must cover every TaskStatus value, so adding a status means
 * adding a colour here.
 */
private fun TaskStatus.dashboardColor(): Color = when (this) {
    TaskStatus.Pending -> workshopWarning
    TaskStatus.InProgress -> workshopSuccess
    TaskStatus.Paused -> workshopAccent
    TaskStatus.Completed -> workshopPrimary
}

/**
 * Internal, so other screens in the module can use it. The whole tile is clickable and has a fixed
 * height of 112 dp.
 */
@Composable
internal fun DashboardTile(
    label: String,
    caption: String,
    icon: ImageVector,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onTint: Color = Color.White,
) {
    // onTint is set as contentColor, so the Icon and both Texts take it unless they set their own
    // colour.
    Surface(
        modifier = modifier
            .height(112.dp)
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        color = tint,
        contentColor = onTint,
    ) {
        // SpaceBetween pushes the icon to the top and the label and caption to the bottom of the
        // fixed-height tile.
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // The label doubles as the icon's content description for accessibility services.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(28.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(label, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                Text(caption, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun DashboardPrimaryActionsCard(
    userName: String?,
    role: UserRole?,
    onTasks: () -> Unit,
    onClients: () -> Unit,
    onVehicles: () -> Unit,
    onAdmin: () -> Unit,
    onWorkers: () -> Unit,
) {
    // Arguments go positionally in the order userName, role, onTasks, onClients, onVehicles,
    // onAdmin, onWorkers. DashboardContent's parameters must keep that order, or two callbacks of
    // the same type could swap without a compile error.
    WorkshopCard { DashboardContent(userName, role, onTasks, onClients, onVehicles, onAdmin, onWorkers) }
}
