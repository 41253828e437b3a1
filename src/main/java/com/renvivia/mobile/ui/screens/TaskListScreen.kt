/*
 * Shows one day's workshop tasks from the repository and lets the user change the day, filter by
 * status and narrow by search tags. The visible tasks are grouped by vehicle, and each task offers
 * start, pause and complete actions. TaskListScreen holds all the state. A LaunchedEffect keyed on
 * refreshKey, role and selectedDate does the loading, and resuming the screen or finishing a task
 * action bumps refreshKey to reload. Filtered lists, counts and groups are recomputed from that
 * state on every recomposition. A 401 from either a load or an action is passed to
 * onSessionExpired instead of being shown as an error.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvivia.mobile.data.model.TaskStatus
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.model.WorkshopTask
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.PriorityChip
import com.renvivia.mobile.ui.components.StatusChip
import com.renvivia.mobile.ui.components.TaskWorkControls
import com.renvivia.mobile.ui.theme.WorkshopDanger
import com.renvivia.mobile.ui.theme.WorkshopWarning
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException

/**
 * Used only for the subtitle; the text field parses with LocalDate.parse's ISO form, so the same
 * day shows as 2026-06-08 in the field and 08/06/2026 in the title.
 */
private val TaskListDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

@Composable
fun TaskListScreen(
    repository: WorkshopRepository,
    role: UserRole?,
    onCreateTask: () -> Unit,
    onOpenTask: (Int) -> Unit,
    onSessionExpired: () -> Unit,
) {
    var tasks by remember { mutableStateOf<List<WorkshopTask>>(emptyList()) }
    var filter by remember { mutableStateOf<TaskStatus?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counter used only as an effect key; incrementing it reloads the same date without changing
    // any other input.
    var refreshKey by remember { mutableIntStateOf(0) }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    // Raw field text kept apart from selectedDate, so a partly typed value like "2026-06-" stays
    // in the field while the list keeps the last valid day.
    var dateInput by remember { mutableStateOf(selectedDate.toString()) }
    var searchInput by remember { mutableStateOf("") }
    var searchTags by remember { mutableStateOf<List<String>>(emptyList()) }
    // Blank or unparseable text only marks the field as an error; selectedDate keeps its previous
    // value.
    val hasDateInputError = dateInput.isBlank() || runCatching { LocalDate.parse(dateInput) }.isFailure
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered once for the screen's lifetime, so if it stays open past midnight, "Hoy" and the
    // overdue checks still use the earlier day.
    val today = remember { LocalDate.now() }

    // Updates both values together; the new selectedDate changes the effect key and starts a load.
    fun selectDate(day: LocalDate) {
        selectedDate = day
        dateInput = day.toString()
    }

    fun addSearchTag() {
        val tag = searchInput.trim()
        // Duplicates are checked ignoring case, so "ford" is rejected when "Ford" is already a
        // tag.
        if (tag.isNotBlank() && searchTags.none { it.equals(tag, ignoreCase = true) }) {
            searchTags = searchTags + tag
        }
        // Cleared even when the tag was rejected as blank or duplicate.
        searchInput = ""
    }

    // Runs a task action and reloads the list when it succeeds.
    fun runTaskAction(action: suspend () -> Unit) {
        scope.launch {
            error = null
            runCatching { action() }
                .onSuccess { refreshKey += 1 }
                .onFailure {
                    // On any other failure the message is shown and refreshKey is not bumped, so
                    // the list keeps its previous data.
                    if (it.isUnauthorized()) {
                        onSessionExpired()
                    } else {
                        error = it.message
                    }
                }
        }
    }

    // A change to any key cancels the running load and starts a new one for the current values.
    LaunchedEffect(refreshKey, role, selectedDate) {
        isLoading = true
        error = null
        runCatching {
            // The date goes to the repository in ISO form, e.g. "2026-06-08".
            repository.dayTasks(selectedDate.toString())
        }.onSuccess {
            tasks = it
        }.onFailure {
            if (it is CancellationException) throw it // a newer load replaced this one
            if (it.isUnauthorized()) {
                onSessionExpired()
            } else {
                error = it.message
            }
        }
        // Reached after success or a non-cancellation failure; a cancelled load rethrows first,
        // leaving the replacing load to clear the flag.
        isLoading = false
    }

    // Reload the list whenever the screen is resumed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Adding the observer to a lifecycle that is already resumed delivers ON_RESUME at
                // once, so the first composition also bumps the key.
                refreshKey += 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Runs when the screen leaves or lifecycleOwner changes, so an old observer no longer
        // bumps refreshKey.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Status filter first (null keeps all), then every search tag must match; e.g. filter Paused
    // with tag "ford" keeps only paused tasks mentioning ford.
    val visibleTasks = (filter?.let { status -> tasks.filter { it.status == status } } ?: tasks)
        .filter { it.matchesSearchTags(searchTags) }
    // Counted over all loaded tasks, not visibleTasks, so the subtitle ignores filter and search.
    val activeCount = tasks.count {
        it.status == TaskStatus.InProgress || it.status == TaskStatus.Paused
    }
    val dateTitle = selectedDate.format(TaskListDateFormatter)
    // Also taken from all loaded tasks, so the overdue card ignores the search tags.
    val overdueTasks = tasks.filter { isOpenOverdue(it.scheduled_date, it.status, today) }
    val groupedTasks = visibleTasks
        .groupBy { it.vehicle_id }
        .values
        .map { vehicleTasks ->
            VehicleTaskGroup(
                vehicle = vehicleTasks.first(),
                tasks = vehicleTasks.sortedWith(
                    compareBy<WorkshopTask> { it.scheduled_date }
                        .thenBy { it.planned_start_time ?: "99:99:99" }
                        .thenBy { it.id },
                ),
            )
        }

    WorkshopScreen(
        title = "Mis tareas",
        subtitle = "$dateTitle - ${tasks.size} tareas - $activeCount activas",
    ) {
        // A null role, like any role other than Admin, shows no create button.
        if (role == UserRole.Admin) {
            Button(
                onClick = onCreateTask,
                modifier = Modifier.fillMaxWidth(),
            ) { CreateTaskLabel() }
        }
        WorkshopCard {
            Text("Filtro de fecha", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                WorkshopTextField(
                    value = dateInput,
                    onValueChange = { value ->
                        dateInput = value
                        runCatching { selectedDate = LocalDate.parse(value) }
                    },
                    label = "Dia",
                    placeholder = "AAAA-MM-DD",
                    isError = hasDateInputError,
                    supportingText = "Formato AAAA-MM-DD: 2026-06-08",
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { selectDate(today) }) { Text("Hoy") }
            }
        }
        WorkshopCard {
            SearchFilterCardContent(
                filter = filter,
                onFilterChange = { filter = it },
                searchInput = searchInput,
                onSearchInputChange = { searchInput = it },
                searchTags = searchTags,
                onAddSearchTag = { addSearchTag() },
                onRemoveSearchTag = { tag -> searchTags = searchTags - tag },
            )
        }
        // Hidden when the status filter is Completed.
        if (overdueTasks.isNotEmpty() && filter != TaskStatus.Completed) {
            WorkshopCard {
                OverdueCardContent(overdueTasks)
            }
        }

        when {
            // Loading is checked before error, and both hide the previous list while they last.
            isLoading -> WorkshopCard {
                LoadingCardContent()
            }

            error != null -> WorkshopCard {
                ErrorCardContent(error)
            }

            visibleTasks.isEmpty() -> WorkshopCard {
                EmptyCardContent()
            }

            else -> LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Groups come from groupBy on vehicle_id, so every key is distinct within the
                // list.
                items(groupedTasks, key = { it.vehicle.vehicle_id }) { group ->
                    VehicleTaskCard(
                        group = group,
                        repository = repository,
                        onOpenTask = onOpenTask,
                        runTaskAction = { action -> runTaskAction(action) },
                    )
                }
            }
        }
    }
}

@Composable
private fun VehicleTaskCard(
    group: VehicleTaskGroup,
    repository: WorkshopRepository,
    onOpenTask: (Int) -> Unit,
    runTaskAction: (suspend () -> Unit) -> Unit,
) {
    val vehicle = group.vehicle
    WorkshopCard {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            VehicleTaskHeaderContent(vehicle = vehicle, group = group)
        }

        // Each row's actions go through the screen's runTaskAction, so a successful action reloads
        // the whole day.
        group.tasks.forEachIndexed { index, task ->
            TaskRow(
                task = task,
                repository = repository,
                onOpenTask = onOpenTask,
                runTaskAction = runTaskAction,
            )
            // Dividers go only between rows, never after the last one.
            if (index < group.tasks.lastIndex) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}

@Composable
private fun TaskRow(
    task: WorkshopTask,
    repository: WorkshopRepository,
    onOpenTask: (Int) -> Unit,
    runTaskAction: (suspend () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered per row, separately from the screen's own date.
    val today = remember { LocalDate.now() }
    val isOverdue = isOpenOverdue(task.scheduled_date, task.status, today)

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onOpenTask(task.id) },
        shape = MaterialTheme.shapes.medium,
        color = if (isOverdue) WorkshopWarning.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(
            1.dp,
            if (isOverdue) WorkshopWarning.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
        ),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = task.title,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = taskDateLabel(task.scheduled_date, task.status, today),
                color = if (isOverdue) WorkshopDanger else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = if (isOverdue) FontWeight.SemiBold else FontWeight.Normal,
            )
            Text(
                text = task.plannedWindowLabel(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                StatusChip(task.status)
                PriorityChip(task.priority)
            }
            TaskWorkControls(
                status = task.status,
                onStart = {
                    runTaskAction { repository.startTask(task.id) }
                },
                onComplete = {
                    runTaskAction { repository.completeTask(task.id) }
                },
                onPause = {
                    runTaskAction { repository.pauseTask(task.id) }
                },
            )
            val actualMinutes = task.actual_minutes
            Text(
                text = "Tiempo $actualMinutes/${task.estimated_minutes ?: 0} min",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun WorkshopTask.plannedWindowLabel(): String {
    // Both times are needed; take(5) cuts "08:30:00" to "08:30", and with either one missing the
    // label reads "Sin hora".
    return if (planned_start_time != null && planned_end_time != null) {
        "Tarea #$id - ${planned_start_time.take(5)}-${planned_end_time.take(5)}"
    } else {
        "Tarea #$id - Sin hora"
    }
}

private fun WorkshopTask.matchesSearchTags(tags: List<String>): Boolean {
    // No tags matches every task.
    if (tags.isEmpty()) return true
    val searchable = listOf(
        title,
        description.orEmpty(),
        vehicle_label,
        vehicle_license_plate,
        customer_name,
        client_reference.orEmpty(),
        scheduled_date,
    ).joinToString(separator = " ").lowercase()
    // Tags combine as AND and match as case-insensitive substrings of the joined fields, so "ford
    // 2026" as one tag needs that exact text.
    return tags.all { tag -> searchable.contains(tag.lowercase()) }
}

/**
 * Only a retrofit HttpException with status 401 counts; network errors and other codes return
 * false.
 */
private fun Throwable.isUnauthorized(): Boolean = this is HttpException && code() == 401
