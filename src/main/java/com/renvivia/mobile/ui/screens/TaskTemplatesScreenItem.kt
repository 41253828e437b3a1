/*
 * Renders the task template form as a card inside a lazy list item, working on form state holders
 * that the caller owns and passes in. Each composition reads the current values to fill the editor
 * and hands it remembered callbacks that write input back into those holders, cleaning up the key
 * and minutes as they are typed. Saving checks the input first and, only when it passes, launches
 * a coroutine on the given scope with the repository and every state holder. Cancel goes to a
 * reset action built from the editing key, the form fields and the pending delete key.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null editingKey means a new template is being created, and any non-null value means an
 * existing one is being edited; the heading and the save check both depend on this.
 */
internal class TaskTemplatesScreenItem(
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val editingKey: MutableState<String?>,
    private val key: MutableState<String>,
    private val title: MutableState<String>,
    private val minutes: MutableState<String>,
    private val description: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val confirmDeleteKey: MutableState<String?>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val templates: MutableState<List<TaskTemplate>>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
  ) {
      WorkshopCard(
        Modifier,
          {
              SectionLabel(
                if (editingKey.value == null) "Nueva plantilla" else "Editar plantilla",
              )
              // Remembered callbacks, created once per composition slot
              // Never rebuilt, since it only touches state holders fixed for this instance.
              val onKeyChange =
                remember {
                  { it: String ->
                    key.value = it.lowercase().replace(" ", "-")
                  }
                }
              val onTitleChange =
                remember {
                  { it: String ->
                    title.value = it
                  }
                }
              // Keeps only digit characters, so "1a5" becomes "15" and "-5" becomes "5"; "0" can
              // still be entered, and saveTemplate rejects it.
              val onMinutesChange =
                remember {
                  { it: String ->
                    minutes.value = it.filter(Char::isDigit)
                  }
                }
              val onDescriptionChange =
                remember {
                  { it: String ->
                    description.value = it
                  }
                }
              val onCancel =
                remember {
                  ResetFormAction(editingKey, key, title, minutes, description, confirmDeleteKey)
                }
              val onSave =
                remember(scope, repository) {
                  {
                    // The same scope is passed twice, as the receiver that launches the save and
                    // as the scope later used for loading.
                    scope.saveTemplate(minutes, title, editingKey, key, error, message, isSaving, repository, description, confirmDeleteKey, scope, isLoading, templates)
                  }
                }
              // The values are read here, inside composition, so the editor recomposes whenever
              // any of these states changes.
              TaskTemplateEditorContent(
                editingKey.value,
                key.value,
                title.value,
                minutes.value,
                description.value,
                isSaving.value,
                onKeyChange,
                onTitleChange,
                onMinutesChange,
                onDescriptionChange,
                onCancel = onCancel,
                onSave = onSave,
              )()
          },
      )
  }

  private fun CoroutineScope.saveTemplate(
    minutes: MutableState<String>,
    title: MutableState<String>,
    editingKey: MutableState<String?>,
    key: MutableState<String>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    repository: WorkshopRepository,
    description: MutableState<String>,
    confirmDeleteKey: MutableState<String?>,
    loadScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    templates: MutableState<List<TaskTemplate>>,
  ) {
    val parsedMinutes: Int? = minutes.value.toIntOrNull()
    // The key is required only when creating a template; during an edit a blank key passes this
    // check.
    if (title.value.isBlank() || parsedMinutes == null || parsedMinutes <= 0 || (editingKey.value == null && key.value.isBlank())
    ) {
      // Clearing message leaves only the error visible, and the return happens before anything is
      // launched, so isSaving stays unchanged.
      error.value = "Rellena clave, titulo y minutos validos."
      message.value = null
      return
    }
    // The minutes value handed over has already passed the check above, so it is a positive Int.
    launch(block = TaskTemplateSaveAction(isSaving, error, message, repository, parsedMinutes, editingKey, key, title, description, minutes, confirmDeleteKey, loadScope, isLoading, templates))
  }
}
