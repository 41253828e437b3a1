/*
 * Renders the administration part of a task detail card as a Compose extension on ColumnScope,
 * with an edit form and delete controls that appear only while the edit toggle is on. Every
 * editable value lives in a MutableState holder owned by the caller, so each is bound through a
 * property delegate and user input is written straight back into the caller's state. Validity
 * flags and parsed values come in already computed and are only read here. Saving hands the same
 * holders to a TaskEditSaver launched in the given scope, while deletion calls the repository
 * directly and reports through onDeleted or the shared error state.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.TaskDetail
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopDateField
import com.renvivia.mobile.ui.components.WorkshopTimeField

import java.time.LocalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Of the incoming state, current is read only for the fallback mechanic name, while taskState and
 * isLoadingState are never read here and only go to TaskEditSaver.
 */
@Composable
internal fun ColumnScope.TaskDetailCardContent(
    scope: CoroutineScope,
    repository: WorkshopRepository,
    taskId: Int,
    parsedEstimatedMinutes: Int?,
    parsedStart: LocalTime?,
    parsedEnd: LocalTime?,
    canSaveEdit: Boolean,
    onDeleted: () -> Unit,
    isEditingTaskState: MutableState<Boolean>,
    confirmDeleteState: MutableState<Boolean>,
    editTitleState: MutableState<String>,
    editDescriptionState: MutableState<String>,
    hasEstimatedError: Boolean,
    hasDateError: Boolean,
    editEstimatedMinutesState: MutableState<String>,
    editScheduledDateState: MutableState<String>,
    hasWindowError: Boolean,
    editStartTimeState: MutableState<String>,
    editEndTimeState: MutableState<String>,
    priorityExpandedState: MutableState<Boolean>,
    editPriorityState: MutableState<TaskPriority>,
    mechanicsState: MutableState<List<User>>,
    editMechanicIdState: MutableState<Int?>,
    mechanicExpandedState: MutableState<Boolean>,
    current: TaskDetail,
    isSavingEditState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    isLoadingState: MutableState<Boolean>,
    taskState: MutableState<TaskDetail?>,
) {
    // Each delegate reads and writes the caller's holder, so an assignment here changes state the
    // caller also sees and recomposes this content; mechanics is a val because this code only
    // reads the list.
    var isEditingTask by isEditingTaskState
    var confirmDelete by confirmDeleteState
    var editTitle by editTitleState
    var editDescription by editDescriptionState
    var editEstimatedMinutes by editEstimatedMinutesState
    var editScheduledDate by editScheduledDateState
    var editStartTime by editStartTimeState
    var editEndTime by editEndTimeState
    var priorityExpanded by priorityExpandedState
    var editPriority by editPriorityState
    val mechanics by mechanicsState
    var editMechanicId by editMechanicIdState
    var mechanicExpanded by mechanicExpandedState
    var isSavingEdit by isSavingEditState
    var error by errorState

    SectionLabel("Administracion")
    // Closing the panel also resets confirmDelete, so reopening it always starts delete back at
    // the unarmed first press.
    OutlinedButton(
        onClick = { isEditingTask = !isEditingTask
             if (!isEditingTask) { confirmDelete = false } },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (isEditingTask) "Cerrar edicion" else "Editar o eliminar tarea")
    }

    if (isEditingTask) {
        // Unlike the other fields, whose error flags are computed by the caller, this field flags
        // a blank or whitespace-only title by itself.
        OutlinedTextField(
            value = editTitle,
            onValueChange = { editTitle = it },
            label = { Text("Descripcion de la tarea") },
            singleLine = true,
            isError = editTitle.isBlank(),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = editDescription,
            onValueChange = { editDescription = it },
            label = { Text("Detalle del trabajo") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = editEstimatedMinutes,
                onValueChange = { editEstimatedMinutes = it.filter(Char::isDigit) },
                label = { Text("Estimado min") },
                singleLine = true,
                isError = hasEstimatedError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            // takeIf yields null when hasDateError is false, so the format message is passed only
            // while the error is present.
            WorkshopDateField(
                value = editScheduledDate,
                onValueChange = { editScheduledDate = it },
                label = "Fecha",
                modifier = Modifier.weight(2f),
                isError = hasDateError,
                errorText = "Formato requerido: YYYY-MM-DD.".takeIf { hasDateError },
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Both time fields share hasWindowError, but only the end field carries the message,
            // so it shows once for the pair.
            WorkshopTimeField(
                value = editStartTime,
                onValueChange = { editStartTime = it },
                label = "Inicio",
                modifier = Modifier.weight(1f),
                isError = hasWindowError,
            )
            WorkshopTimeField(
                value = editEndTime,
                onValueChange = { editEndTime = it },
                label = "Fin",
                modifier = Modifier.weight(1f),
                isError = hasWindowError,
                errorText = "HH:MM y fin posterior.".takeIf { hasWindowError },
            )
        }

        // The Box gives the menu the button as its anchor, so the dropdown opens at the button's
        // position.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { priorityExpanded = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(editPriority.label)
            }
            DropdownMenu(
                expanded = priorityExpanded,
                onDismissRequest = { priorityExpanded = false },
            ) {
                // entries keeps declaration order, so the menu lists priorities in the order
                // TaskPriority declares them.
                TaskPriority.entries.forEach { priority ->
                    DropdownMenuItem(
                        text = { Text(priority.label) },
                        onClick = {
                            editPriority = priority
                            priorityExpanded = false
                        },
                    )
                }
            }
        }

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // This is null when no mechanic is chosen or when the chosen id is missing from the
            // loaded list, which triggers the label fallbacks below.
            val selectedMechanic = mechanics.firstOrNull { it.id == editMechanicId }
            // With an empty list the menu cannot open, so the assignment cannot be changed, not
            // even cleared, until mechanics are loaded.
            OutlinedButton(
                onClick = { mechanicExpanded = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = mechanics.isNotEmpty(),
            ) {
                // Falls back to the task's stored mechanic name when the selected id isn't in the
                // loaded list, and to a placeholder when neither exists; a cleared one reads "Sin mecanico".
                Text(selectedMechanic?.name ?: (if (editMechanicId == null) "Sin mecanico" else current.assigned_to?.name) ?: "Mecanico")
            }
            DropdownMenu(
                expanded = mechanicExpanded,
                onDismissRequest = { mechanicExpanded = false },
            ) {
                // The first entry unassigns the task by setting the id to null.
                DropdownMenuItem(
                    text = { Text("Sin mecanico") },
                    onClick = {
                        editMechanicId = null
                        mechanicExpanded = false
                    },
                )
                mechanics.forEach { mechanic ->
                    DropdownMenuItem(
                        text = { Text(mechanic.name) },
                        onClick = {
                            editMechanicId = mechanic.id
                            mechanicExpanded = false
                        },
                    )
                }
            }
        }

        // Each press builds a fresh TaskEditSaver from the parsed values and holders of the
        // current composition, so the save uses what was on screen when the button was pressed.
        Button(
            onClick = { scope.launch { TaskEditSaver(isSavingEditState, errorState, repository, taskId, parsedEstimatedMinutes,
                parsedStart, parsedEnd, editTitleState, editDescriptionState, editMechanicIdState, editPriorityState,
                editScheduledDateState, isEditingTaskState, scope, isLoadingState, taskState, editEstimatedMinutesState,
                editStartTimeState, editEndTimeState).save() } },
            enabled = canSaveEdit,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // isSavingEdit only switches the label here; the saver gets the same holder and is
            // what changes it.
            Text(if (isSavingEdit) "Guardando..." else "Guardar cambios de tarea")
        }

        // First press only arms the confirmation; the second one deletes.
        OutlinedButton(
            onClick = { if (!confirmDelete) {
                confirmDelete = true
            } else {
                // The delete runs in the caller's scope, so it follows that scope's lifetime
                // rather than this composable's.
                scope.launch {
                    // The old message is cleared first, so an earlier failure does not stay shown
                    // while the new attempt runs.
                    error = null
                    try {
                        repository.deleteTask(taskId)
                        // onDeleted runs only after deleteTask returns without throwing.
                        onDeleted()
                    } catch (ex: Exception) {
                        // confirmDelete stays true after a failure, so the next press retries at
                        // once. A null exception message leaves error null, so no text is shown.
                        error = ex.message
                    }
                }
            } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label tells which stage the delete button is in: an armed press deletes at once.
            Text(if (confirmDelete) "Confirmar eliminacion de tarea" else "Eliminar tarea")
        }
    }
}
