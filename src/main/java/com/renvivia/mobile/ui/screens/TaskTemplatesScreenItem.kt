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

internal class TaskTemplatesScreenItem(
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val editingKeyDelegate: MutableState<String?>,
    private val keyDelegate: MutableState<String>,
    private val titleDelegate: MutableState<String>,
    private val minutesDelegate: MutableState<String>,
    private val descriptionDelegate: MutableState<String>,
    private val isSavingDelegate: MutableState<Boolean>,
    private val confirmDeleteKeyDelegate: MutableState<String?>,
    private val errorDelegate: MutableState<String?>,
    private val messageDelegate: MutableState<String?>,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val templatesDelegate: MutableState<List<TaskTemplate>>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
  ) {
      WorkshopCard(
        Modifier,
          {
              // A null editing key means the form creates a new template.
              SectionLabel(
                if (editingKeyDelegate.value == null) "Nueva plantilla" else "Editar plantilla",
              )
              // Remembered callbacks, created once per composition slot
              // Never rebuilt, since it only touches state holders fixed for this instance.
              val onKeyChange =
                remember {
                  { it: String ->
                    keyDelegate.value = it.lowercase().replace(" ", "-")
                  }
                }
              val onTitleChange =
                remember {
                  { it: String ->
                    titleDelegate.value = it
                  }
                }
              // Non-digits are dropped, so "3a0" becomes "30" and "-5" becomes "5". An empty
              // result stays empty and is rejected on save.
              val onMinutesChange =
                remember {
                  { it: String ->
                    minutesDelegate.value = it.filter(Char::isDigit)
                  }
                }
              val onDescriptionChange =
                remember {
                  { it: String ->
                    descriptionDelegate.value = it
                  }
                }
              val onDelete =
                remember {
                  ResetFormAction(editingKeyDelegate, keyDelegate, titleDelegate, minutesDelegate, descriptionDelegate, confirmDeleteKeyDelegate)
                }
              // Rebuilt whenever the scope or repository instance changes, so a save never
              // launches on a stale scope or writes through an old repository.
              val onSave =
                remember(scope, repository) {
                  {
                    scope.saveTemplate(minutesDelegate, titleDelegate, editingKeyDelegate, keyDelegate, errorDelegate, messageDelegate, isSavingDelegate, repository, descriptionDelegate, confirmDeleteKeyDelegate, scope, isLoadingDelegate, templatesDelegate)
                  }
                }
              TaskTemplatesScreenContentLambda(
                editingKeyDelegate.value,
                keyDelegate.value,
                titleDelegate.value,
                minutesDelegate.value,
                descriptionDelegate.value,
                isSavingDelegate.value,
                onKeyChange,
                onTitleChange,
                onMinutesChange,
                onDescriptionChange,
                onCancel = onDelete,
                onSave = onSave,
              )()
          },
      )
  }

  /**
   * Validates on the caller's thread and returns without launching if a field is invalid. In that
   * case only the error is set and any previous message is cleared.
   */
  private fun CoroutineScope.saveTemplate(
    minutesDelegate: MutableState<String>,
    titleDelegate: MutableState<String>,
    editingKeyDelegate: MutableState<String?>,
    keyDelegate: MutableState<String>,
    errorDelegate: MutableState<String?>,
    messageDelegate: MutableState<String?>,
    isSavingDelegate: MutableState<Boolean>,
    repository: WorkshopRepository,
    descriptionDelegate: MutableState<String>,
    confirmDeleteKeyDelegate: MutableState<String?>,
    loadScope: CoroutineScope,
    isLoadingDelegate: MutableState<Boolean>,
    templatesDelegate: MutableState<List<TaskTemplate>>,
  ) {
    val minutes: Int? = minutesDelegate.value.toIntOrNull()
    // A new template needs a key, but an edit may leave the key blank. Minutes must parse to a
    // positive Int; toIntOrNull gives null for "" or for values past Int range such as
    // "99999999999", so those are rejected too.
    if (titleDelegate.value.isBlank() || minutes == null || minutes <= 0 || (editingKeyDelegate.value == null && keyDelegate.value.isBlank())
    ) {
      errorDelegate.value = "Rellena clave, titulo y minutos validos."
      messageDelegate.value = null
      return@saveTemplate
    }
    // The minutes value was checked before the launch and is the one sent. The other fields are
    // read only when the coroutine runs.
    this@saveTemplate.launch(block = TaskTemplateSaveAction(isSavingDelegate, errorDelegate, messageDelegate, repository, minutes, editingKeyDelegate, keyDelegate, titleDelegate, descriptionDelegate, minutesDelegate, confirmDeleteKeyDelegate, loadScope, isLoadingDelegate, templatesDelegate))
  }
}
