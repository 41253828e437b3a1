/*
 * Shows one task with its times, logs, notes and images. It offers start, pause and complete
 * controls, adding notes and gallery uploads, and an edit card for admins. All state sits in
 * remembered MutableState holders created in TaskDetailScreen and passed by reference to refresh,
 * runTaskAction, TaskActionRunner and TaskDetailCardItem, which write results back into them.
 * refresh loads the task and overwrites every edit field from it; runTaskAction runs a repository
 * call and, when it succeeds, calls refresh. The edit form is validated on every composition from
 * those fields, and canSaveEdit combines the checks.
 */
package com.renvivia.mobile.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.TaskDetail
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.RemoteImage
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.TaskWorkControls
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.toWorkshopLocalTimeOrNull
import com.renvivia.mobile.ui.theme.WorkshopDanger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TaskDetailScreen(
    repository: WorkshopRepository,
    taskId: Int,
    isAdmin: Boolean,
    onBack: () -> Unit,
    onVehicleClick: (Int) -> Unit,
    onTasksClick: () -> Unit,
) {
    // Needed to open the picked image through the content resolver.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are held as MutableState objects rather than delegated vars because refresh,
    // runTaskAction and the card item write to them from outside this function.
    val task = remember { mutableStateOf<TaskDetail?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val editTitle = remember { mutableStateOf("") }
    val editDescription = remember { mutableStateOf("") }
    val editEstimatedMinutes = remember { mutableStateOf("") }
    val editScheduledDate = remember { mutableStateOf("") }
    val editStartTime = remember { mutableStateOf("") }
    val editEndTime = remember { mutableStateOf("") }
    val editPriority = remember { mutableStateOf(TaskPriority.Medium) }
    val editMechanicId = remember { mutableStateOf<Int?>(null) }
    val mechanics = remember { mutableStateOf<List<User>>(emptyList()) }
    val isEditingTask = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val priorityExpanded = remember { mutableStateOf(false) }
    val mechanicExpanded = remember { mutableStateOf(false) }
    val isSavingEdit = remember { mutableStateOf(false) }
    val showImages = remember { mutableStateOf(false) }
    val newNote = remember { mutableStateOf("") }
    val refreshKey = remember { mutableIntStateOf(0) }

    // Example: "45" is valid, "0" or "abc" sets hasEstimatedError, and "" is allowed and parses to
    // null.
    val parsedEstimatedMinutes = editEstimatedMinutes.value.toIntOrNull()
    // A blank estimate is allowed; otherwise it must be a whole number above zero.
    val hasEstimatedError = editEstimatedMinutes.value.isNotBlank() &&
        (parsedEstimatedMinutes == null || parsedEstimatedMinutes <= 0)
    // LocalDate.parse expects ISO yyyy-MM-dd, and a blank string fails to parse. So unlike the
    // estimate and the window, the date is required.
    val hasDateError = runCatching { LocalDate.parse(editScheduledDate.value) }.isFailure
    // Example: a start and end set to the same time both parse but fail isBefore, so
    // hasWindowError is set.
    val parsedStart = editStartTime.value.toWorkshopLocalTimeOrNull()
    val parsedEnd = editEndTime.value.toWorkshopLocalTimeOrNull()
    // The window is optional; once either end is typed, both must parse and the start must come
    // strictly before the end.
    val hasWindowError = (editStartTime.value.isNotBlank() || editEndTime.value.isNotBlank()) &&
        (parsedStart == null || parsedEnd == null || !parsedStart.isBefore(parsedEnd))
    // Also false while isSavingEdit is set, so it covers a save in flight as well as invalid
    // input.
    val canSaveEdit = editTitle.value.isNotBlank() && !hasEstimatedError && !hasDateError &&
        !hasWindowError && !isSavingEdit.value
    // Built on each composition from the holders above. The work controls and the note button call
    // it with the repository call to run.
    val runAction = TaskActionRunner(
        scope, error, isLoading, repository, taskId, task, editTitle, editDescription,
        editEstimatedMinutes, editScheduledDate, editStartTime, editEndTime, editPriority, editMechanicId,
    )
    // GetContent returns null when the user backs out of the picker, and then nothing happens.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                error.value = null
                runCatching {
                    // openInputStream may return null, which requireNotNull turns into an
                    // exception whose message is shown in the error card. The whole image is read
                    // into memory before upload.
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    uploadGalleryImage(repository, taskId, requireNotNull(bytes) { "No se pudo leer la imagen." }, showImages)
                }.onSuccess { IncrementRefreshKey(refreshKey)() }.onFailure { error.value = it.message }
            }
        }
    }

    // Runs on entry and again whenever taskId or refreshKey changes.
    LaunchedEffect(taskId, refreshKey.intValue) {
        refresh(
            scope, isLoading, error, repository, taskId, task, editTitle, editDescription,
            editEstimatedMinutes, editScheduledDate, editStartTime, editEndTime, editPriority, editMechanicId,
        )
    }
    // Only admins edit the task, so only they need the mechanic picker.
    LaunchedEffect(isAdmin) {
        if (isAdmin) {
            // Only active mechanics are offered. A failed users load is not reported and leaves
            // the list empty.
            runCatching { repository.users().filter { it.active && it.role == UserRole.Mechanic } }
                .onSuccess { mechanics.value = it }
        }
    }

    WorkshopScreen(title = "Tarea", subtitle = "Trabajo, tiempos, notas e imagenes", onBack = onBack) {
        val current = task.value
        // Before any task has loaded, the screen shows only a loading card or a failure card; with
        // no error message, the failure card reads as not found.
        when {
            current == null && isLoading.value -> WorkshopCard { Text("Cargando tarea...") }
            current == null -> WorkshopCard { Text(error.value ?: "Tarea no encontrada.", color = WorkshopDanger) }
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // An action's failure shows above the task, which stays as last loaded.
                error.value?.let { message -> item { WorkshopCard { Text(message, color = WorkshopDanger) } } }
                item {
                    WorkshopCard {
                        Text(current.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TaskSummaryChips(current) }
                        Text(taskDateLabel(current.scheduled_date, current.status))
                        // take(5) keeps HH:mm, so "09:30:00" shows as "09:30". A window with
                        // either end missing is shown as no time.
                        Text(
                            if (current.planned_start_time != null && current.planned_end_time != null) {
                                "Franja ${current.planned_start_time.take(5)}-${current.planned_end_time.take(5)}"
                            } else {
                                "Sin hora"
                            },
                        )
                        // A task with no estimate prints 0 as the estimate.
                        Text("Tiempo ${current.actual_minutes}/${current.estimated_minutes ?: 0} min")
                        current.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
                        TaskWorkControls(
                            status = current.status,
                            onStart = { runAction { repository.startTask(taskId) } },
                            onComplete = { runAction { repository.completeTask(taskId) } },
                            onPause = { runAction { repository.pauseTask(taskId) } },
                        )
                    }
                }
                item {
                    WorkshopCard(Modifier.clickable { onVehicleClick(current.vehicle_id) }) {
                        SectionLabel("Vehiculo")
                        Text("${current.vehicle.license_plate} - ${current.vehicle.brand} ${current.vehicle.model}")
                        Text(current.customer_name)
                        SectionLabel("Mecanico")
                        Text(current.assigned_to?.name ?: "Sin asignar")
                    }
                }
                item {
                    WorkshopCard {
                        SectionLabel("Registro de tiempo")
                        val logs = current.time_logs.orEmpty()
                        if (logs.isEmpty()) Text("Sin registros.")
                        logs.forEach { log ->
                            val end = log.ended_at?.shortDateTime() ?: "en curso"
                            Text("${log.started_at.shortDateTime()} - $end" + (log.duration_minutes?.let { " ($it min)" } ?: ""))
                        }
                    }
                }
                item {
                    WorkshopCard {
                        SectionLabel("Notas")
                        OutlinedTextField(newNote.value, { newNote.value = it }, Modifier.fillMaxWidth(), label = { Text("Nueva nota") })
                        // The note is trimmed before sending. newNote is cleared only after
                        // addNote returns without throwing, so a failed add keeps the typed text.
                        Button(
                            onClick = { newNote.value.trim().let { note -> runAction { repository.addNote(taskId, note); newNote.value = "" } } },
                            enabled = newNote.value.isNotBlank(),
                        ) { Text("Anadir nota") }
                        val notes = current.notes.orEmpty().sortedWith(taskNotesByIdDescending)
                        if (notes.isEmpty()) Text("Sin notas.")
                        // listOfNotNull drops a missing creation time, so such a note prints its
                        // text alone.
                        notes.forEach { note -> Text(listOfNotNull(note.created_at?.shortDateTime(), note.note).joinToString(" - ")) }
                    }
                }
                item {
                    WorkshopCard {
                        SectionLabel("Imagenes")
                        val images = current.images.orEmpty().sortedWith(taskImagesByIdDescending)
                        // The picker is limited to image MIME types; its result is handled by
                        // galleryPicker above.
                        OutlinedButton(onClick = { galleryPicker.launch("image/*") }) { Text("Subir imagen de galeria") }
                        TextButton(onClick = { showImages.value = !showImages.value }) {
                            // The count comes from the loaded task, so it is shown even while the
                            // images stay hidden.
                            Text(if (showImages.value) "Ocultar imagenes" else "Ver imagenes (${images.size})")
                        }
                        if (showImages.value) {
                            // Every image is drawn at full width and a fixed 200dp height, and
                            // only while showImages is on.
                            images.forEach { image -> RemoteImage(image.image_url, image.description ?: "Imagen", Modifier.fillMaxWidth().height(200.dp)) }
                        }
                    }
                }
                // The edit card takes the validation results and edit state computed above. It is
                // composed only for admins, the same flag that loads the mechanics list.
                if (isAdmin) {
                    item {
                        TaskDetailCardItem(
                            scope, repository, taskId, parsedEstimatedMinutes, parsedStart, parsedEnd, canSaveEdit,
                            onTasksClick, isEditingTask, confirmDelete, editTitle, editDescription, hasEstimatedError,
                            hasDateError, editEstimatedMinutes, editScheduledDate, hasWindowError, editStartTime,
                            editEndTime, priorityExpanded, editPriority, mechanics, editMechanicId, mechanicExpanded,
                            current, isSavingEdit, error, isLoading, task,
                        )
                    }
                }
            }
        }
    }
}

// Runs a task action (start, pause, complete or a new note), then reloads the task; a failure shows its message.
internal fun runTaskAction(
    scope: CoroutineScope,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    repository: WorkshopRepository,
    taskId: Int,
    task: MutableState<TaskDetail?>,
    editTitle: MutableState<String>,
    editDescription: MutableState<String>,
    editEstimatedMinutes: MutableState<String>,
    editScheduledDate: MutableState<String>,
    editStartTime: MutableState<String>,
    editEndTime: MutableState<String>,
    editPriority: MutableState<TaskPriority>,
    editMechanicId: MutableState<Int?>,
    block: suspend () -> Unit,
) {
    // The action runs in its own coroutine in the given scope. Error is cleared first, so a stale
    // message disappears as soon as the action starts.
    scope.launch {
        error.value = null
        runCatching { block() }
            .onSuccess {
                // refresh launches a further coroutine in the same scope, so this one finishes
                // without waiting for the reload.
                refresh(
                    scope, isLoading, error, repository, taskId, task, editTitle, editDescription,
                    editEstimatedMinutes, editScheduledDate, editStartTime, editEndTime, editPriority, editMechanicId,
                )
            }
            .onFailure { error.value = it.message }
    }
}

// Loads the task and copies its values into the edit fields.
internal fun refresh(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: WorkshopRepository,
    taskId: Int,
    task: MutableState<TaskDetail?>,
    editTitle: MutableState<String>,
    editDescription: MutableState<String>,
    editEstimatedMinutes: MutableState<String>,
    editScheduledDate: MutableState<String>,
    editStartTime: MutableState<String>,
    editEndTime: MutableState<String>,
    editPriority: MutableState<TaskPriority>,
    editMechanicId: MutableState<Int?>,
) {
    // Each successful load overwrites all edit fields from the server copy, so unsaved edits in
    // the admin form are replaced whenever the task reloads.
    scope.launch {
        isLoading.value = true
        // On failure task keeps its previous value, so a loaded task stays on screen and only
        // error changes.
        runCatching { repository.task(taskId) }
            .onSuccess { loaded ->
                task.value = loaded
                editTitle.value = loaded.title
                editDescription.value = loaded.description.orEmpty()
                editEstimatedMinutes.value = loaded.estimated_minutes?.toString().orEmpty()
                // Copied as received; if it is not ISO yyyy-MM-dd, hasDateError flags the form
                // straight after loading.
                editScheduledDate.value = loaded.scheduled_date
                // Times are cut to HH:mm, and a missing time becomes an empty field, which the
                // window check accepts when both ends are empty.
                editStartTime.value = loaded.planned_start_time?.take(5).orEmpty()
                editEndTime.value = loaded.planned_end_time?.take(5).orEmpty()
                editPriority.value = loaded.priority
                editMechanicId.value = loaded.assigned_to_user_id
            }
            .onFailure { error.value = it.message }
        // Reached on both paths, so the loading card gives way to the task or to the failure card.
        isLoading.value = false
    }
}

// "2026-06-08T09:30:00" -> "2026-06-08 09:30".
private fun String.shortDateTime(): String = replace("T", " ").take(16)
