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

import com.renvivia.mobile.data.model.SaveTaskTemplateRequest
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.AlertBanner
import com.renvivia.mobile.ui.components.WorkshopEmptyState
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.WorkshopSectionCard
import com.renvivia.mobile.ui.theme.workshopDanger
import com.renvivia.mobile.ui.theme.workshopInk
import com.renvivia.mobile.ui.theme.workshopMuted

import kotlinx.coroutines.launch

@Composable
fun TaskTemplatesScreen(
    repository: WorkshopRepository,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var templates by remember { mutableStateOf<List<TaskTemplate>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    var editingKey by remember { mutableStateOf<String?>(null) }
    var key by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var minutes by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var confirmDeleteKey by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    fun resetForm() {
        editingKey = null
        key = ""
        title = ""
        minutes = ""
        description = ""
        // A pending delete confirmation is also cancelled, so cancelling the form disarms any
        // armed row.
        confirmDeleteKey = null
    }

    fun editTemplate(template: TaskTemplate) {
        editingKey = template.key
        key = template.key
        title = template.title
        // estimated_minutes is shown as its decimal text, so it passes the digit-only filter
        // unchanged.
        minutes = template.estimated_minutes.toString()
        description = template.description
        // Starting an edit disarms any pending delete confirmation.
        confirmDeleteKey = null
    }

    fun refresh() {
        scope.launch {
            isLoading = true
            runCatching { repository.taskTemplates() }
                .onSuccess { templates = it }
                .onFailure { error = it.message ?: "No se pudieron cargar las plantillas." }
            // Reached on success and on failure alike, so the spinner never sticks. A failed load
            // keeps the previous list rather than clearing it.
            isLoading = false
        }
    }

    // Keyed on Unit, so the initial load runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { refresh() }
    WorkshopScreen(title = "Plantillas", modulePath = "Tareas recurrentes del taller", onBack = onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                WorkshopSectionCard(title = if (editingKey == null) "Nueva plantilla" else "Editar plantilla", subtitle = "Las plantillas se usan al crear tarjetas rápidas.") {
                    // The parent owns all field state and the editor only reports changes. Minutes
                    // input is stripped to digits before it is stored.
                    TaskTemplateEditor(
                        editingKey = editingKey,
                        keyValue = key,
                        titleValue = title,
                        minutesValue = minutes,
                        descriptionValue = description,
                        isSaving = isSaving,
                        onKeyChange = { key = it },
                        onTitleChange = { title = it },
                        onMinutesChange = { minutes = it.filter(Char::isDigit) },
                        onDescriptionChange = { description = it },
                        onCancel = { resetForm() },
                        onSave = {
                            scope.launch {
                                isSaving = true
                                error = null
                                message = null
                                runCatching {
                                    // A null editingKey means this save creates a new template.
                                    // Otherwise it updates the template stored under editingKey.
                                    // The key field is disabled while editing, so key still equals
                                    // editingKey then.
                                    repository.saveTaskTemplate(
                                        SaveTaskTemplateRequest(
                                            key = key,
                                            title = title,
                                            estimated_minutes = minutes.toIntOrNull() ?: 0,
                                            description = description,
                                        ),
                                        editingKey,
                                    )
                                }.onSuccess {
                                    message = it
                                    // Clearing the form drops editingKey, so the next save creates
                                    // rather than updates. The refresh then reloads the list to
                                    // show the saved row.
                                    resetForm()
                                    refresh()
                                }.onFailure { error = it.message ?: "No se pudo guardar la plantilla." }
                                // Runs after either outcome, because runCatching absorbs the
                                // failure. The save button stays disabled until then, which blocks
                                // a second submit while one is in flight.
                                isSaving = false
                            }
                        },
                    )
                }
            }
            item {
                WorkshopSectionCard(title = "Plantillas existentes", subtitle = "${templates.size} plantillas") {
                    when {
                        // The spinner replaces the list during every refresh, not just the first
                        // load. The subtitle count above still shows the previous size meanwhile.
                        isLoading -> CircularProgressIndicator()
                        templates.isEmpty() -> WorkshopEmptyState(
                            title = "Sin plantillas",
                            message = "Crea una plantilla para acelerar tareas repetibles.",
                        )
                        else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            templates.forEach { template ->
                                TaskTemplateRow(
                                    template = template,
                                    confirmDelete = confirmDeleteKey == template.key,
                                    onEdit = { editTemplate(template) },
                                    onDelete = {
                                        if (confirmDeleteKey != template.key) {
                                            confirmDeleteKey = template.key
                                            // The first tap on a row's delete button only arms
                                            // confirmation for that key. A second tap on the same
                                            // row performs the delete. Tapping delete on another
                                            // row moves the confirmation there instead of deleting
                                            // anything.
                                            return@TaskTemplateRow
                                        }
                                        scope.launch {
                                            error = null
                                            message = null
                                            runCatching { repository.deleteTaskTemplate(template.key) }
                                                .onSuccess {
                                                    // On a successful delete, the banner text comes from
                                                    // the result's message, while a save shows its
                                                    // result directly. Clearing confirmDeleteKey keeps
                                                    // the removed key from staying armed.
                                                    message = it.message
                                                    confirmDeleteKey = null
                                                    refresh()
                                                }
                                                .onFailure { error = it.message ?: "No se pudo eliminar la plantilla." }
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
            item {
                if (message != null) {
                    // orEmpty is needed because a delegated state property cannot be smart-cast
                    // after the null check.
                    AlertBanner(message = message.orEmpty())
                }
                if (error != null) {
                    AlertBanner(message = error.orEmpty(), isError = true)
                }
            }
        }
    }
}

@Composable
private fun TaskTemplateEditor(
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
        // The key is locked while editing, because it identifies which template the update
        // targets.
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
            Button(onClick = onSave, enabled = !isSaving, modifier = Modifier.weight(1f)) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Text(if (isSaving) "Guardando..." else if (editingKey == null) "Crear" else "Guardar")
            }
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
                Text("Cancelar")
            }
        }
    }
}

@Composable
private fun TaskTemplateRow(
    template: TaskTemplate,
    confirmDelete: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column {
            Text(template.title, color = workshopInk, fontWeight = FontWeight.SemiBold)
            Text(
                "${template.key} - ${template.estimated_minutes} min",
                color = workshopMuted,
            )
            // A blank description is omitted rather than rendered as an empty line.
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
                        // The spoken label follows the same two-step state as the visible
                        // "Eliminar"/"Confirmar" text, so screen-reader users hear when a second
                        // tap will delete.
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
        // The warning appears only on the armed row.
        if (confirmDelete) {
            Text("Pulsa Confirmar para eliminar definitivamente.", color = workshopDanger)
        }
        HorizontalDivider(modifier = Modifier.padding(top = 2.dp))
    }
}
