/*
 * Renders the task-creation card of an admin screen: a title field with template suggestions, a
 * one-line summary, an optional details block (description, minutes, date, start and end times,
 * priority and mechanic menus) and a save button. Every form value lives in a MutableState owned
 * by the caller, so edits made here are seen there and survive this card being hidden or rebuilt.
 * Validation arrives already done, as error flags, parsed times and minutes, and canSaveTask, so
 * this code only reads and writes state. taskSection wraps the card in a WorkshopCard, builds an
 * AdminCreateSection and calls its Content, and saving runs createTask on the caller's scope.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.TaskCreate
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopDateField
import com.renvivia.mobile.ui.components.WorkshopTimeField
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard

import java.time.LocalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState fields are shared with the caller, while the Boolean, LocalTime and Int fields
 * are plain values fixed at construction. These only change when taskSection recomposes and builds
 * a new instance with fresh values, so a click handler always sees the flags from the composition
 * that drew it.
 */
private class AdminCreateSection(
    private val vehicleId: MutableState<Int?>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val selectedPriority: MutableState<TaskPriority>,
    private val scheduledDate: MutableState<String>,
    private val plannedStartTime: MutableState<String>,
    private val plannedEndTime: MutableState<String>,
    private val estimatedMinutes: MutableState<String>,
    private val selectedMechanic: MutableState<User?>,
    private val mechanics: MutableState<List<User>>,
    private val taskTemplates: MutableState<List<TaskTemplate>>,
    private val isLoadingMechanics: MutableState<Boolean>,
    private val showTaskDetails: MutableState<Boolean>,
    private val formError: MutableState<String?>,
    private val mechanicsExpanded: MutableState<Boolean>,
    private val priorityExpanded: MutableState<Boolean>,
    private val isSavingTask: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val canSaveTask: Boolean,
    private val hasScheduledDateError: Boolean,
    private val hasPlannedWindowError: Boolean,
    private val hasEstimatedMinutesError: Boolean,
    private val plannedStart: LocalTime?,
    private val plannedEnd: LocalTime?,
    private val parsedEstimatedMinutes: Int?,
    private val repository: WorkshopRepository,
    private val scope: CoroutineScope,
    private val initialDate: String?,
    private val initialStartTime: String?,
    private val initialEndTime: String?,
) {
    // Content needs a ColumnScope receiver, so it can only be called inside a column-scoped
    // lambda. In taskSection that receiver must come from the enclosing WorkshopCard content.
    @Composable
    fun ColumnScope.Content() {
            SectionLabel("Tarea")
            // The banner appears when any initial value was passed, but it prints the current
            // state, so later edits change its text. With start "09:00" and a blank end it shows
            // only "09:00". With both it shows "09:00-10:30", because blank times are dropped
            // before the join.
            if (initialDate != null || initialStartTime != null || initialEndTime != null) {
                Text(
                    "Sugerido desde calendario: ${scheduledDate.value} ${listOfNotNull(
                        plannedStartTime.value.takeIf { it.isNotBlank() },
                        plannedEndTime.value.takeIf { it.isNotBlank() },
                    ).joinToString("-")}",
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The title error needs both a non-null formError and a blank title. A fresh form
            // shows no error, and the error appears only after a failed save sets formError.
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Título") },
                supportingText = {
                    if (formError.value != null && title.value.isBlank()) {
                        Text("El título es obligatorio.")
                    }
                },
                isError = formError.value != null && title.value.isBlank(),
            )
            // Picking a template overwrites the title and estimated minutes. The description is
            // filled only while it is blank, so text the user already typed is kept.
            TaskTemplateSuggestions(
                title = title.value,
                templates = taskTemplates.value,
                onTemplateSelected = { template ->
                    title.value = template.title
                    if (description.value.isBlank()) {
                        description.value = template.description
                    }
                    estimatedMinutes.value = template.estimated_minutes.toString()
                },
            )
            // The summary is built from the raw state strings, not from the parsed times or
            // minutes, so it echoes even invalid input.
            Text(
                taskSummaryText(
                    scheduledDate = scheduledDate.value,
                    startTime = plannedStartTime.value,
                    endTime = plannedEndTime.value,
                    estimatedMinutes = estimatedMinutes.value,
                    priority = selectedPriority.value,
                    mechanicName = selectedMechanic.value?.name,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Hiding the details only stops drawing those fields; their values stay in the
            // caller's state and are still sent on save.
            OutlinedButton(onClick = { showTaskDetails.value = !showTaskDetails.value }, modifier = Modifier.fillMaxWidth()) {
                Text(if (showTaskDetails.value) "Ocultar detalles" else "Detalles")
            }
            if (showTaskDetails.value) {
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Descripción") },
                    minLines = 2,
                )
                // Non-digit characters are removed on each change: typing "1a5" stores "15" and
                // pasting "-30" stores "30". An empty string is still possible, and whether it
                // counts as an error is decided by the caller through hasEstimatedMinutesError.
                OutlinedTextField(
                    value = estimatedMinutes.value,
                    onValueChange = { value -> estimatedMinutes.value = value.filter { it.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Minutos estimados") },
                    supportingText = {
                        Text(if (hasEstimatedMinutesError) "Introduce un número de minutos válido." else "Solo números.")
                    },
                    isError = hasEstimatedMinutesError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // The field's error state and help text follow the caller's hasScheduledDateError
                // flag; nothing here checks the format.
                WorkshopDateField(
                    value = scheduledDate.value,
                    onValueChange = { scheduledDate.value = it },
                    label = "Fecha planificada",
                    modifier = Modifier.fillMaxWidth(),
                    isError = hasScheduledDateError,
                    supportingText = if (hasScheduledDateError) "Formato requerido: YYYY-MM-DD." else "Formato YYYY-MM-DD.",
                )
                // Both time fields take the same window error flag, so either one being bad marks
                // both. Only the end field shows the explaining text. weight(1f) on each splits
                // the row evenly.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    WorkshopTimeField(
                        value = plannedStartTime.value,
                        onValueChange = { plannedStartTime.value = it },
                        label = "Inicio",
                        modifier = Modifier.weight(1f),
                        isError = hasPlannedWindowError,
                    )
                    WorkshopTimeField(
                        value = plannedEndTime.value,
                        onValueChange = { plannedEndTime.value = it },
                        label = "Fin",
                        modifier = Modifier.weight(1f),
                        isError = hasPlannedWindowError,
                        supportingText = if (hasPlannedWindowError) "HH:MM y fin posterior." else null,
                    )
                }
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    OutlinedButton(onClick = { priorityExpanded.value = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Prioridad: ${selectedPriority.value.name}")
                    }
                    DropdownMenu(
                        expanded = priorityExpanded.value,
                        onDismissRequest = { priorityExpanded.value = false },
                    ) {
                        // Every TaskPriority entry is offered in declaration order, labelled by
                        // its enum name, and choosing one also closes the menu.
                        TaskPriority.entries.forEach { priority ->
                            DropdownMenuItem(
                                text = { Text(priority.name) },
                                onClick = {
                                    selectedPriority.value = priority
                                    priorityExpanded.value = false
                                },
                            )
                        }
                    }
                }
                // The mechanic button is disabled while mechanics load, so the menu cannot open on
                // a half-filled list. If the loaded list is empty, the menu opens with no items.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    OutlinedButton(
                        onClick = { mechanicsExpanded.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoadingMechanics.value,
                    ) {
                        Text(
                            if (isLoadingMechanics.value) "Cargando mecánicos..."
                            else selectedMechanic.value?.name ?: "Mecánico"
                        )
                    }
                    DropdownMenu(
                        expanded = mechanicsExpanded.value,
                        onDismissRequest = { mechanicsExpanded.value = false },
                    ) {
                        mechanics.value.forEach { mechanic ->
                            DropdownMenuItem(
                                text = { Text(mechanic.name) },
                                onClick = {
                                    selectedMechanic.value = mechanic
                                    mechanicsExpanded.value = false
                                },
                            )
                        }
                    }
                }
            }
            // The hint depends only on vehicleId, while the button's enabled state depends on
            // canSaveTask, which is computed by the caller.
            if (vehicleId.value == null) {
                Text(
                    "Selecciona o crea un coche antes de guardar la tarea.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(
                onClick = {
                    scope.launch {
                        // canSaveTask here is the value captured when this instance was built, the
                        // same value that drives the button's enabled flag.
                        if (!canSaveTask) return@launch
                        // The button label reads this flag, so it shows "Guardando..." until the
                        // reset after the request ends.
                        isSavingTask.value = true
                        formError.value = null
                        // Any exception thrown inside this block, including one from the
                        // vehicleId.value!! below if the id is null, is caught and ends in the
                        // failure branch. Title, description and date are trimmed before sending.
                        // The times go out as the caller's parsed LocalTime values through
                        // apiTime, or null when they are missing.
                        runCatching {
                            repository.createTask(TaskCreate(
                                vehicle_id = vehicleId.value!!,
                                title = title.value.trim(),
                                description = description.value.trim(),
                                estimated_minutes = parsedEstimatedMinutes,
                                priority = selectedPriority.value,
                                planned_start_time = plannedStart?.apiTime(),
                                planned_end_time = plannedEnd?.apiTime(),
                                assigned_to_user_id = selectedMechanic.value?.id,
                                scheduled_date = scheduledDate.value.trim(),
                            ))
                        }.onSuccess {
                            // Only title, description, mechanic and priority are cleared. The
                            // date, times, estimated minutes, vehicle and details toggle stay as
                            // they were for the next task.
                            title.value = ""
                            description.value = ""
                            selectedMechanic.value = null
                            // Priority goes back to TaskPriority.Medium after each successful save.
                            selectedPriority.value = TaskPriority.Medium
                            // formError remains null here because it was cleared before the
                            // request.
                            message.value = "Tarea creada."
                        }.onFailure {
                            // The exception itself is dropped; the user sees only this fixed
                            // message.
                            formError.value = "No se pudo crear la tarea."
                        }
                        // This reset runs after both success and failure, because runCatching
                        // keeps a thrown exception from skipping it.
                        isSavingTask.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSaveTask,
            ) {
                // The label reads isSavingTask, while the enabled state reads only canSaveTask.
                Text(if (isSavingTask.value) "Guardando..." else "Guardar")
            }
    }
}

/** The task card of AdminCreateScreen: its values handed to [AdminCreateSection] under that class's names. */
@Composable
internal fun taskSection(
    initialDate: String?, initialStartTime: String?, initialEndTime: String?,
    estimatedMinutes: MutableState<String>, estimatedMinutesError: Boolean,
    scheduledDate: MutableState<String>, scheduledDateError: Boolean,
    scope: CoroutineScope, canSaveTask: Boolean, repository: WorkshopRepository,
    parsedEstimatedMinutes: Int?, normalizedStartTime: LocalTime?, normalizedEndTime: LocalTime?,
    plannedStartTime: MutableState<String>, plannedEndTime: MutableState<String>,
    title: MutableState<String>, formError: MutableState<String?>,
    taskTemplates: MutableState<List<TaskTemplate>>, description: MutableState<String>,
    selectedPriority: MutableState<TaskPriority>, selectedMechanic: MutableState<User?>,
    showTaskDetails: MutableState<Boolean>, plannedTimeError: Boolean,
    priorityExpanded: MutableState<Boolean>, isLoadingMechanics: MutableState<Boolean>,
    mechanicsExpanded: MutableState<Boolean>, mechanics: MutableState<List<User>>,
    vehicleId: MutableState<Int?>, isSavingTask: MutableState<Boolean>, message: MutableState<String?>,
) = WorkshopCard {
    // A new AdminCreateSection is built on each recomposition, which refreshes its plain-value
    // flags. The first nineteen arguments are positional and must match the constructor order
    // exactly. Swapping two of the same type, such as title and description, would still compile
    // but would wire the wrong fields together.
    with(
        AdminCreateSection(
            vehicleId, title, description, selectedPriority, scheduledDate, plannedStartTime, plannedEndTime,
            estimatedMinutes, selectedMechanic, mechanics, taskTemplates, isLoadingMechanics, showTaskDetails,
            formError, mechanicsExpanded, priorityExpanded, isSavingTask, message, canSaveTask,
            hasScheduledDateError = scheduledDateError, hasPlannedWindowError = plannedTimeError,
            hasEstimatedMinutesError = estimatedMinutesError, plannedStart = normalizedStartTime,
            plannedEnd = normalizedEndTime, parsedEstimatedMinutes = parsedEstimatedMinutes,
            repository = repository, scope = scope, initialDate = initialDate,
            initialStartTime = initialStartTime, initialEndTime = initialEndTime,
        )
    ) { Content() }
}
