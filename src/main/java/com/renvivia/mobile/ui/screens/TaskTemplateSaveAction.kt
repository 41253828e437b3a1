/*
 * Saves the task template form as a suspend function object. It creates a template when editingKey
 * is null and otherwise updates the template stored under that key. Form text is read from shared
 * MutableState objects when the action runs, but estimatedMinutes is fixed when the action is
 * built. On success it sets a message, resets the form and calls refreshTemplates with the
 * captured scope; on failure it shows an error.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.model.TaskTemplateCreate
import com.renvivia.mobile.data.model.TaskTemplateUpdate
import com.renvivia.mobile.data.repository.WorkshopRepository
import kotlinx.coroutines.CoroutineScope

internal class TaskTemplateSaveAction(
    private val isSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val repository: WorkshopRepository,
    private val estimatedMinutes: Int?,
    private val editingKey: MutableState<String?>,
    private val keyText: MutableState<String>,
    private val titleText: MutableState<String>,
    private val descriptionText: MutableState<String>,
    private val minutesText: MutableState<String>,
    private val confirmDeleteKey: MutableState<String?>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val templates: MutableState<List<TaskTemplate>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        coroutineScope: CoroutineScope
    ) {
        // Clearing error and message first keeps the result of an earlier attempt from showing
        // during this one.
        setIsSaving(isSaving, true)
        setError(error, null)
        setMessage(message, null)
        // runCatching turns any exception into a failure result, including one from the !! when
        // estimatedMinutes is null on create.
        val result = runCatching {
            // Create trims and lowercases the key. Update keeps the stored key and sends only the
            // title, the possibly null minutes and the description.
            if (editingKey.value == null) {
                repository.createTaskTemplate(
                    TaskTemplateCreate(
                        key = keyText.value.trim().lowercase(),
                        title = titleText.value.trim(),
                        estimated_minutes = estimatedMinutes!!,
                        description = descriptionText.value.trim(),
                    ),
                )
            } else repository.updateTaskTemplate(
                editingKey.value ?: "",
                TaskTemplateUpdate(
                    title = titleText.value.trim(),
                    estimated_minutes = estimatedMinutes,
                    description = descriptionText.value.trim(),
                ),
            )
        }
        if (result.isSuccess) {
            // editingKey is read before resetForm runs, so it still tells a create from an update.
            setMessage(
                message,
                if (editingKey.value == null) "Plantilla creada." else "Plantilla actualizada.",
            )
            resetForm(editingKey, keyText, titleText, minutesText, descriptionText, confirmDeleteKey)
            refreshTemplates(scope, isLoading, repository, templates, error)
        }
        result.onFailure { setError(error, it.message ?: "No se pudo guardar la plantilla.") }
        // Reached after both the success and failure paths.
        setIsSaving(isSaving, false)
    }
}
