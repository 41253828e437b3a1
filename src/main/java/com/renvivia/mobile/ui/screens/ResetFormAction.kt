/*
 * Bundles six shared form states into a no-argument function object so that the code holding it
 * can clear the form by calling it, which passes those same state objects to resetForm.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class ResetFormAction(
    private val editingKey: MutableState<String?>,
    private val keyText: MutableState<String>,
    private val titleText: MutableState<String>,
    private val minutesText: MutableState<String>,
    private val descriptionText: MutableState<String>,
    private val confirmDeleteKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        resetForm(
            editingKey,
            keyText,
            titleText,
            minutesText,
            descriptionText,
            confirmDeleteKey,
        )
    }
}
