package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The save buttons' text follows the same isSaving flag that disables them.
@Composable
internal fun SaveButtonContent(isSaving: MutableState<Boolean>) {
  Text(if (isSaving.value) "Guardando..." else "Guardar")
}

internal fun SaveButtonLabel(isSaving: MutableState<Boolean>): @Composable RowScope.() -> Unit = { SaveButtonContent(isSaving) }
