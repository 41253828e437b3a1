/*
 * Renders the saved task templates section inside a column, showing a loading text, an empty text
 * or one row per template. All state is hoisted from the caller as MutableState holders and shared
 * with the template form, so editing a row fills the form fields and deleting one clears them.
 * Deletion is two-step: a first tap arms the row's confirmation through confirmDeleteKey, and a
 * second tap launches the repository delete on the supplied scope. After a successful delete the
 * form is reset and the list reloaded; a failure only sets error.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.theme.workshopMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.TaskTemplatesCardContent(
    isLoading: MutableState<Boolean>,
    templates: MutableState<List<TaskTemplate>>,
    scope: CoroutineScope,
    repository: WorkshopRepository,
    confirmDeleteKey: MutableState<String?>,
    editingKey: MutableState<String?>,
    key: MutableState<String>,
    title: MutableState<String>,
    minutes: MutableState<String>,
    description: MutableState<String>,
    isSaving: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
) {
    SectionLabel("Plantillas guardadas")
    Text(
        text = "Aparecen como sugerencias al crear trabajos y evitan escribir siempre lo mismo.",
        color = workshopMuted,
    )
    // Loading is checked first, so an empty list that is still loading shows the loading text, not
    // the empty text.
    if (isLoading.value) {
        Text(
            text = "Cargando plantillas...",
            color = workshopMuted,
        )
    } else if (templates.value.isEmpty()) {
        Text(
            text = "No hay plantillas configuradas.",
            color = workshopMuted,
        )
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the row whose key equals confirmDeleteKey is drawn in confirm state, so at most
            // one row is armed at a time.
            templates.value.forEach { template ->
                val confirmingDelete = confirmDeleteKey.value == template.key

                // Keyed on the template alone; the state holders are read only when the lambda
                // runs, so it still sees their current values.
                val onEdit = remember(template) {
                    {
                        editTemplate(
                            template = template,
                            editingKey = editingKey,
                            key = key,
                            title = title,
                            minutes = minutes,
                            description = description,
                            confirmDeleteKey = confirmDeleteKey,
                        )
                        // The explicit Unit gives the lambda a () -> Unit result whatever
                        // editTemplate returns.
                        Unit
                    }
                }

                val onDelete = remember(template, scope, repository) {
                    {
                        // The first tap only arms the confirmation; the second one deletes.
                        if (confirmDeleteKey.value != template.key) {
                            // Tapping delete on a different row moves the armed key to that row
                            // instead of deleting anything.
                            confirmDeleteKey.value = template.key
                        } else {
                            scope.launch {
                                // isSaving stays true for the whole delete, and error and message
                                // are cleared so the previous outcome is not shown alongside this
                                // one.
                                isSaving.value = true
                                error.value = null
                                message.value = null

                                val result = runCatching {
                                    repository.deleteTaskTemplate(template.key)
                                }

                                if (result.isSuccess) {
                                    message.value = "Plantilla eliminada."
                                    // The form is reset only on success, so it no longer holds the
                                    // deleted template.
                                    resetForm(
                                        editingKey = editingKey,
                                        key = key,
                                        title = title,
                                        minutes = minutes,
                                        description = description,
                                        confirmDeleteKey = confirmDeleteKey,
                                    )

                                    refreshTemplates(
                                        scope = scope,
                                        isLoading = isLoading,
                                        repository = repository,
                                        templates = templates,
                                        error = error,
                                    )
                                }

                                // On failure confirmDeleteKey is left armed, so the next tap on
                                // the same row retries the delete at once.
                                result.exceptionOrNull()?.let { failure: Throwable ->
                                    error.value = failure.message ?: "No se pudo eliminar la plantilla."
                                }

                                // runCatching does not rethrow, so this runs after both success
                                // and failure.
                                isSaving.value = false
                            }
                        }
                        Unit
                    }
                }

                TaskTemplateRow(
                    template = template,
                    confirmDelete = confirmingDelete,
                    onEdit = onEdit,
                    onDelete = onDelete,
                )
            }
        }
    }
}
