/*
 * Packs the template form's values and callbacks into an object that is itself a composable
 * function, so a screen can hand the form on as content. The fields are read-only, so new values
 * need a new instance.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.Composable

/** Vuelve a invocar el formulario de plantillas al recomponer. */
internal class TaskTemplateEditorContent(
    private val editingKey: String?,
    private val keyText: String,
    private val titleText: String,
    private val minutesText: String,
    private val descriptionText: String,
    private val isSaving: Boolean,
    private val onKeyChange: (String) -> Unit,
    private val onTitleChange: (String) -> Unit,
    private val onMinutesChange: (String) -> Unit,
    private val onDescriptionChange: (String) -> Unit,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
) : @Composable () -> Unit {
    /**
     * The form always gets the values captured at construction.
     */
    @Composable
    override fun invoke() {
        // The first ten arguments are positional and must stay in TaskTemplateEditor's parameter
        // order; only onSave and onCancel are named.
        TaskTemplateEditor(
            editingKey,
            keyText,
            titleText,
            minutesText,
            descriptionText,
            isSaving,
            onKeyChange,
            onTitleChange,
            onMinutesChange,
            onDescriptionChange,
            onSave = onSave,
            onCancel = onCancel,
        )
    }
}
