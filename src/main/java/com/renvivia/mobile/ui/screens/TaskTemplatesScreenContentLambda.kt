package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.Composer

/** Vuelve a invocar el formulario de plantillas al recomponer. */
private class TaskTemplatesScreenContentLambda(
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
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The changedFlags argument is ignored; the form always gets the values and flags captured at
     * construction.
     */
    override fun invoke(
        composer: Composer, changedFlags: Int
    ) {
        // Bit 0 is always set on the captured flags before the call, e.g. 6 becomes 7 and 7 stays
        // 7.
        TaskTemplateForm(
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
            onSave,
            onCancel,
            composer,
            changed or 1,
            defaults,
        )
    }
}
