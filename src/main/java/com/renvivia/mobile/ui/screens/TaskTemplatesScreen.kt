/*
 * Builds a Compose screen that lists, creates, edits and deletes task templates held by a
 * WorkshopRepository. The screen composable owns all of its state as remembered MutableState
 * holders and passes the holders, not their values, to helper functions so they can write to them
 * directly. refreshTemplates loads the list in a coroutine and sets the loading flag around the
 * call. resetForm and editTemplate switch the shared form fields between an empty create form and
 * a copy of one template. A null editing key means create mode, while a non-null one locks the key
 * field and relabels the save button.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.AlertBanner
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopEmptyState
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.WorkshopSectionCard
import com.renvivia.mobile.ui.theme.workshopDanger
import com.renvivia.mobile.ui.theme.workshopInk
import com.renvivia.mobile.ui.theme.workshopMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TaskTemplatesScreen(
    repository: WorkshopRepository,
    onBack: () -> Unit,
) {
    // The scope belongs to this composition, so coroutines that the helpers launch in it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val templates = remember { mutableStateOf<List<TaskTemplate>>(emptyList()) }
    // Starts true so the first frame shows the loading state before refreshTemplates has run.
    val isLoading = remember { mutableStateOf(true) }
    val isSaving = remember { mutableStateOf(false) }
    // Null means the form creates a new template; otherwise it holds the key of the template being
    // edited.
    val editingKey = remember { mutableStateOf<String?>(null) }
    val key = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    // Minutes is kept as text because it backs a text field; editTemplate converts the number into
    // this form.
    val minutes = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Holds the key of the template waiting for a second delete press, or null when no delete is
    // pending.
    val confirmDeleteKey = remember { mutableStateOf<String?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    // The delegated vars are only read here; the helpers receive and write the underlying state
    // holders.
    var message by messageState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Keying on Unit runs the initial load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refreshTemplates(scope, isLoading, repository, templates, errorState) }
    WorkshopScreen(title = "Plantillas", modulePath = "Tareas recurrentes del taller", onBack = onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // TaskTemplatesScreenItem returns a function, which is then applied to this item's
            // LazyItemScope.
            item { TaskTemplatesScreenItem(scope, repository, editingKey, key, title, minutes, description, isSaving, confirmDeleteKey, errorState, messageState, isLoading, templates)(this) }
            item {
                WorkshopCard {
                    TaskTemplatesCardContent(isLoading, templates, scope, repository, confirmDeleteKey, editingKey, key, title, minutes, description, isSaving, errorState, messageState)
                }
            }
            // The two checks are independent, so an info banner and an error banner can show
            // together.
            item {
                if (message != null) {
                    // orEmpty is needed because a delegated property cannot be smart-cast after
                    // the null check.
                    AlertBanner(message = message.orEmpty())
                }
                if (error != null) {
                    AlertBanner(message = error.orEmpty(), isError = true)
                }
            }
        }
    }
}

/**
 * Stateless form that shows the values it is given and reports edits through callbacks, leaving
 * all state to the caller.
 */
@Composable
internal fun TaskTemplateEditor(
    editingKey: String?,
    keyValue: String,
    titleValue: String,
    minutesValue: String,
    descriptionValue: String,
    isSaving: Boolean,
    onKeyChange: (String) -> Unit,
    onTitleChange: (String) -> Unit,
    onMinutesChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while editingKey is non-null, so a template's key cannot be changed once it
        // exists.
        OutlinedTextField(
            value = keyValue,
            onValueChange = onKeyChange,
            label = { Text("Clave") },
            supportingText = { Text("Identificador único de la plantilla.") },
            singleLine = true,
            enabled = editingKey == null,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = titleValue,
            onValueChange = onTitleChange,
            label = { Text("Nombre") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = minutesValue,
            onValueChange = onMinutesChange,
            label = { Text("Minutos estimados") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = descriptionValue,
            onValueChange = onDescriptionChange,
            label = { Text("Descripción") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Disabled during a save so repeated taps do not start a second one.
            Button(onClick = onSave, enabled = !isSaving, modifier = Modifier.weight(1f)) {
                Icon(Icons.Filled.Add, contentDescription = null)
                // Shows "Guardando..." while saving, otherwise "Crear" in create mode and
                // "Guardar" when editing an existing template.
                Text(if (isSaving) "Guardando..." else if (editingKey == null) "Crear" else "Guardar")
            }
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
                Text("Cancelar")
            }
        }
    }
}

/**
 * confirmDelete switches this row's delete button between its first press and its confirmation
 * state.
 */
@Composable
internal fun TaskTemplateRow(
    template: TaskTemplate,
    confirmDelete: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column {
            Text(template.title, color = workshopInk, fontWeight = FontWeight.SemiBold)
            // For example, key "frenos" with 45 minutes renders as "frenos - 45 min".
            Text(
                "${template.key} - ${template.estimated_minutes} min",
                color = workshopMuted,
            )
            // Blank descriptions are skipped so the row has no empty text line.
            if (template.description.isNotBlank()) {
                Text(template.description, color = workshopMuted)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = onEdit,
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = "Editar plantilla ${template.key}" },
            ) {
                Text("Editar")
            }
            OutlinedButton(
                onClick = onDelete,
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        // The accessibility description follows the same two states as the visible
                        // label, so screen readers also announce the confirmation step.
                        contentDescription = if (confirmDelete) {
                            "Confirmar eliminar plantilla ${template.key}"
                        } else {
                            "Eliminar plantilla ${template.key}"
                        }
                    },
            ) {
                Icon(Icons.Filled.Delete, contentDescription = null, tint = workshopDanger)
                Text(if (confirmDelete) "Confirmar" else "Eliminar")
            }
        }
        // The warning appears only while this row is armed for deletion.
        if (confirmDelete) {
            Text("Pulsa Confirmar para eliminar definitivamente.", color = workshopDanger)
        }
        HorizontalDivider(modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Returns the form to create mode with empty fields and drops any pending delete confirmation.
 */
internal fun resetForm(
    editingKey: MutableState<String?>,
    key: MutableState<String>,
    title: MutableState<String>,
    minutes: MutableState<String>,
    description: MutableState<String>,
    confirmDeleteKey: MutableState<String?>,
) {
    editingKey.value = null
    key.value = ""
    title.value = ""
    minutes.value = ""
    description.value = ""
    // Both resetForm and editTemplate clear this, so switching the form's mode always cancels a
    // half-finished delete.
    confirmDeleteKey.value = null
}

/**
 * Copies a template into the form fields; setting editingKey puts the editor into edit mode and
 * locks the key field.
 */
internal fun editTemplate(
    template: TaskTemplate,
    editingKey: MutableState<String?>,
    key: MutableState<String>,
    title: MutableState<String>,
    minutes: MutableState<String>,
    description: MutableState<String>,
    confirmDeleteKey: MutableState<String?>,
) {
    editingKey.value = template.key
    key.value = template.key
    title.value = template.title
    // An estimate of 45 becomes the text "45" for the minutes field.
    minutes.value = template.estimated_minutes.toString()
    description.value = template.description
    confirmDeleteKey.value = null
}

/**
 * Returns at once after launching; the result arrives later through the templates and error
 * holders.
 */
internal fun refreshTemplates(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    repository: WorkshopRepository,
    templates: MutableState<List<TaskTemplate>>,
    error: MutableState<String?>,
) {
    scope.launch {
        isLoading.value = true
        // On success the whole list is replaced. On failure the previous list stays and the
        // exception message is stored, or a fixed text when the message is null.
        runCatching { repository.taskTemplates() }
            .onSuccess { templates.value = it }
            .onFailure { error.value = it.message ?: "No se pudieron cargar las plantillas." }
        // Runs after either outcome, so the loading state ends on failure as well as on success.
        isLoading.value = false
    }
}
