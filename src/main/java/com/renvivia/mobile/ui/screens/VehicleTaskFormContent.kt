/*
 * Renders the collapsible "new task" section for one vehicle as a stateless form. Every value
 * arrives as a parameter and every edit leaves through a matching setter, so the caller owns all
 * state along with the derived flags and parsed values (times, minutes, error booleans). A toggle
 * button shows or hides the fields, title suggestions can prefill from templates, and priority and
 * mechanic are picked from dropdowns. Submitting launches a coroutine in the given scope that
 * re-validates, builds a TaskCreate and calls repository.createTask. On success it clears the
 * fields, hides the form, posts a message and increments refreshKey for the caller to react to.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.TaskCreate
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopDateField
import com.renvivia.mobile.ui.components.WorkshopTimeField
import java.time.LocalTime
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension, each field is emitted straight into the caller's column. No
 * parameter is read back after a setter call within the same pass, so a setter's effect shows only
 * after the caller recomposes.
 */
@Composable
internal fun ColumnScope.VehicleTaskFormContent(
    current: Vehicle,
    canSubmitTask: Boolean,
    scheduledDate: String,
    hasScheduledDateError: Boolean,
    plannedStartTime: String,
    plannedEndTime: String,
    hasPlannedWindowError: Boolean,
    plannedStart: LocalTime?,
    plannedEnd: LocalTime?,
    estimatedMinutes: String,
    parsedEstimatedMinutes: Int?,
    hasEstimatedMinutesError: Boolean,
    showTaskForm: Boolean,
    taskTitle: String,
    taskDescription: String,
    selectedPriority: TaskPriority,
    priorityExpanded: Boolean,
    selectedMechanic: User?,
    mechanicExpanded: Boolean,
    mechanics: List<User>,
    isSavingTask: Boolean,
    formMessage: String?,
    formError: String?,
    taskTemplates: List<TaskTemplate>,
    refreshKey: Int,
    repository: WorkshopRepository,
    scope: kotlinx.coroutines.CoroutineScope,
    setShowTaskForm: (Boolean) -> Unit,
    setTaskTitle: (String) -> Unit,
    setTaskDescription: (String) -> Unit,
    setPriorityExpanded: (Boolean) -> Unit,
    setSelectedPriority: (TaskPriority) -> Unit,
    setMechanicExpanded: (Boolean) -> Unit,
    setSelectedMechanic: (User?) -> Unit,
    setScheduledDate: (String) -> Unit,
    setPlannedStartTime: (String) -> Unit,
    setPlannedEndTime: (String) -> Unit,
    setEstimatedMinutes: (String) -> Unit,
    setIsSavingTask: (Boolean) -> Unit,
    setFormMessage: (String?) -> Unit,
    setFormError: (String?) -> Unit,
    setRefreshKey: (Int) -> Unit,
) {
    SectionLabel("Nueva tarea")
    // Hiding only flips showTaskForm and clears nothing, so values typed earlier reappear when the
    // form is shown again.
    OutlinedButton(
        onClick = {
            setShowTaskForm(!showTaskForm)
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (showTaskForm) "Ocultar formulario" else "Agregar tarea")
    }

    if (showTaskForm) {
        // The title is flagged only once formError is set and the title is still blank, so the
        // field stays neutral until a submit attempt has failed.
        OutlinedTextField(
            value = taskTitle,
            onValueChange = setTaskTitle,
            modifier = Modifier.fillMaxWidth(),
            isError = formError != null && taskTitle.isBlank(),
            label = { Text("Título") },
            supportingText = {
                if (formError != null && taskTitle.isBlank()) {
                    Text("Título (requerido)")
                }
            },
        )
        // Picking a template overwrites the title and estimated minutes but fills the description
        // only when it is blank. An already typed "ruido en frenos" stays; an empty description
        // takes the template's text.
        TaskTemplateSuggestions(
            query = taskTitle,
            templates = taskTemplates,
            onTemplateSelected = { template ->
                setTaskTitle(template.title)
                if (taskDescription.isBlank()) {
                    setTaskDescription(template.description)
                }
                setEstimatedMinutes(template.estimated_minutes.toString())
            },
        )
        OutlinedTextField(
            value = taskDescription,
            onValueChange = setTaskDescription,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Descripción") },
            minLines = 2,
        )
        // Non-digit characters are dropped on every edit, so typing "1a5" stores "15". The field
        // can never hold a sign or decimal point, though it can be empty.
        OutlinedTextField(
            value = estimatedMinutes,
            onValueChange = {
                setEstimatedMinutes(it.filter(Char::isDigit))
            },
            modifier = Modifier.fillMaxWidth(),
            isError = hasEstimatedMinutesError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            label = { Text("Tiempo estimado (min)") },
            supportingText = {
                if (hasEstimatedMinutesError) {
                    Text("Debe ser mayor que 0.")
                }
            },
        )
        // The date text is passed through unchanged, and the same string is later sent as
        // scheduled_date; its format check comes from the caller's hasScheduledDateError.
        WorkshopDateField(
            label = "Fecha planificada",
            value = scheduledDate,
            onValueChange = setScheduledDate,
            modifier = Modifier.fillMaxWidth(),
            isError = hasScheduledDateError,
            supportingText = if (hasScheduledDateError) "Formato requerido: YYYY-MM-DD." else "Formato YYYY-MM-DD.",
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both time fields share one window error flag, but only the end field carries the
            // hint, so a single message appears under the pair.
            WorkshopTimeField(
                label = "Inicio",
                value = plannedStartTime,
                onValueChange = setPlannedStartTime,
                modifier = Modifier.weight(1f),
                isError = hasPlannedWindowError,
            )
            WorkshopTimeField(
                label = "Fin",
                value = plannedEndTime,
                onValueChange = setPlannedEndTime,
                modifier = Modifier.weight(1f),
                isError = hasPlannedWindowError,
                supportingText = if (hasPlannedWindowError) "HH:MM y fin posterior." else null,
            )
        }
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            OutlinedButton(
                onClick = { setPriorityExpanded(true) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Prioridad: ${selectedPriority.displayLabel()}")
            }
            // The Box anchors the menu to the button above it. Options follow TaskPriority.entries
            // declaration order.
            DropdownMenu(
                expanded = priorityExpanded,
                onDismissRequest = { setPriorityExpanded(false) },
            ) {
                TaskPriority.entries.forEach { priority ->
                    DropdownMenuItem(
                        text = { Text(priority.displayLabel()) },
                        onClick = {
                            setSelectedPriority(priority)
                            setPriorityExpanded(false)
                        },
                    )
                }
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            OutlinedButton(
                onClick = { setMechanicExpanded(true) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Técnico: ${selectedMechanic?.name ?: "sin asignar"}")
            }
            DropdownMenu(
                expanded = mechanicExpanded,
                onDismissRequest = { setMechanicExpanded(false) },
            ) {
                // "Sin asignar" maps to null, which is later sent as assigned_to_user_id = null.
                DropdownMenuItem(
                    text = { Text("Sin asignar") },
                    onClick = {
                        setSelectedMechanic(null)
                        setMechanicExpanded(false)
                    },
                )
                mechanics.forEach { mechanic ->
                    DropdownMenuItem(
                        text = { Text(mechanic.name) },
                        onClick = {
                            setSelectedMechanic(mechanic)
                            setMechanicExpanded(false)
                        },
                    )
                }
            }
        }
        Button(
            onClick = {
                scope.launch {
                    // Re-check the parsed inputs before sending anything.
                    val localPlannedWindowInvalid = (plannedStart == null) || (plannedEnd == null) || (plannedEnd <= plannedStart)
                    // Only a failed parse counts here; any range rule lives in the caller's
                    // hasEstimatedMinutesError.
                    val localHasEstimatedMinutesError = (parsedEstimatedMinutes == null)
                    val isValid = canSubmitTask && taskTitle.isNotBlank() && ! localPlannedWindowInvalid && ! localHasEstimatedMinutesError
                    if (! isValid) {
                        // An error that is already showing, such as a previous repository failure,
                        // is kept rather than replaced by this generic text.
                        if (formError == null) setFormError("Complete todos los campos requeridos") // don't send request
                    } else {
                        // Clearing both before the save keeps a stale error or success text from
                        // showing next to the new result.
                        setFormError(null)
                        setFormMessage(null)
                    }
                    // Mechanic chosen in the dropdown, if any.
                    val assignedMechanicId = selectedMechanic?.id
                    if (isValid) {
                        // This disables the button and switches its label to "Guardando...".
                        // runCatching catches a thrown createTask, so the reset after it runs on
                        // both success and failure.
                        setIsSavingTask(true)
                        runCatching {
                            // Every value here is the one captured when the button was clicked.
                            // checkNotNull cannot throw on this path because isValid already
                            // required parsedEstimatedMinutes to be non-null.
                            val payload = TaskCreate(
                                vehicle_id = current.id,
                                title = taskTitle.trim(),
                                description = taskDescription.trim(),
                                estimated_minutes = checkNotNull(parsedEstimatedMinutes),
                                priority = selectedPriority,
                                scheduled_date = scheduledDate,
                                planned_start_time = plannedStartTime,
                                planned_end_time = plannedEndTime,
                                assigned_to_user_id = assignedMechanicId,
                            )
                            repository.createTask(payload)
                        }.onSuccess {
                            // The fields are reset to their empty defaults, with priority back at
                            // Medium, so the next task starts clean.
                            setTaskTitle("")
                            setTaskDescription("")
                            setSelectedPriority(TaskPriority.Medium)
                            setSelectedMechanic(null)
                            setScheduledDate("")
                            setPlannedStartTime("")
                            setPlannedEndTime("")
                            setEstimatedMinutes("")
                            // The form is hidden here, which is why the success message is
                            // rendered outside the if block.
                            setShowTaskForm(false)
                            setFormMessage("Tarea creada correctamente.")
                            // This uses the refreshKey captured at click time, so a key of 3
                            // becomes 4.
                            setRefreshKey(refreshKey + 1)
                        }.onFailure {
                            // The exception's own message is shown when it has one, otherwise a
                            // generic fallback.
                            setFormError(it.message ?: "No se pudo crear la tarea")
                        }
                        setIsSavingTask(false)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            // Disable while a task is being saved.
            enabled = !isSavingTask,
        ) {
            Text(if (isSavingTask) "Guardando..." else "Crear tarea")
        }

        // Because it sits inside the form block, the error disappears whenever the form is
        // collapsed.
        formError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // Outside the form, which a successful save hides.
    formMessage?.let { Text(it) }

}
