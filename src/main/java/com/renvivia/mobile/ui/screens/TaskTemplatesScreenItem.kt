package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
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
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C98@3951L3277,98@3938L3290:TaskTemplatesScreen.kt#dj0e8i")
    // The body is skipped only when the flags mark the scope argument as unchanged and the
    // composer allows skipping. Otherwise it is recomposed.
    if ((changed and 0b0001_0001) != 0b0001_0000 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(235282456, changed, -1, "com.renvivia.mobile.ui.screens.TaskTemplatesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TaskTemplatesScreen.kt:98)")
      }
      WorkshopCard(
        Modifier,
        rememberComposableLambda(
          -90552029,
          true,
          { _: ColumnScope, cardComposer: Composer, cardChanged: Int ->
            sourceInformation(cardComposer, "C99@3973L79,107@4413L42,108@4497L14,109@4555L38,110@4641L20,111@4698L11,112@4744L2444,100@4073L3137:TaskTemplatesScreen.kt#dj0e8i")
            if ((cardChanged and 0b0001_0001) != 0b0001_0000 || !cardComposer.skipping) {
              if (isTraceInProgress()) {
                traceEventStart(-90552029, cardChanged, -1, "com.renvivia.mobile.ui.screens.TaskTemplatesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TaskTemplatesScreen.kt:99)")
              }
              // A null editing key means the form creates a new template.
              SectionLabel(
                if (editingKeyDelegate.value == null) "Nueva plantilla" else "Editar plantilla",
                cardComposer,
                0,
              )
              // Remembered callbacks, created once per composition slot
              cardComposer.startReplaceGroup(1879366025)
              sourceInformation(cardComposer, "CC(remember):TaskTemplatesScreen.kt#9igjgp")
              // Never rebuilt, since it only touches state holders fixed for this instance.
              val onKeyChange =
                cardComposer.cache(false) {
                  { it: String ->
                    keyDelegate.value = it.lowercase().replace(" ", "-")
                  }
                }
              cardComposer.endReplaceGroup()
              cardComposer.startReplaceGroup(1879368685)
              sourceInformation(cardComposer, "CC(remember):TaskTemplatesScreen.kt#9igjgp")
              val onTitleChange =
                cardComposer.cache(false) {
                  { it: String ->
                    titleDelegate.value = it
                  }
                }
              cardComposer.endReplaceGroup()
              cardComposer.startReplaceGroup(1879370565)
              sourceInformation(cardComposer, "CC(remember):TaskTemplatesScreen.kt#9igjgp")
              // Non-digits are dropped, so "3a0" becomes "30" and "-5" becomes "5". An empty
              // result stays empty and is rejected on save.
              val onMinutesChange =
                cardComposer.cache(false) {
                  { it: String ->
                    minutesDelegate.value = it.filter(Char::isDigit)
                  }
                }
              cardComposer.endReplaceGroup()
              cardComposer.startReplaceGroup(1879373299)
              sourceInformation(cardComposer, "CC(remember):TaskTemplatesScreen.kt#9igjgp")
              val onDescriptionChange =
                cardComposer.cache(false) {
                  { it: String ->
                    descriptionDelegate.value = it
                  }
                }
              cardComposer.endReplaceGroup()
              cardComposer.startReplaceGroup(1879375114)
              sourceInformation(cardComposer, "CC(remember):TaskTemplatesScreen.kt#9igjgp")
              val onDelete =
                cardComposer.cache(false) {
                  TaskTemplateKeyRef(editingKeyDelegate, keyDelegate, titleDelegate, minutesDelegate, descriptionDelegate, confirmDeleteKeyDelegate)
                }
              cardComposer.endReplaceGroup()
              cardComposer.startReplaceGroup(1879379019)
              sourceInformation(cardComposer, "CC(remember):TaskTemplatesScreen.kt#9igjgp")
              // Rebuilt whenever the scope or repository instance changes, so a save never
              // launches on a stale scope or writes through an old repository.
              val onSave =
                cardComposer.cache(cardComposer.changedInstance(scope) or cardComposer.changedInstance(repository)) {
                  {
                    scope.saveTemplate(minutesDelegate, titleDelegate, editingKeyDelegate, keyDelegate, errorDelegate, messageDelegate, isSavingDelegate, repository, descriptionDelegate, confirmDeleteKeyDelegate, scope, isLoadingDelegate, templatesDelegate)
                  }
                }
              cardComposer.endReplaceGroup()
              TaskTemplateEditor(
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
                onDelete as Function0<Unit>,
                onSave,
                cardComposer,
                920125440,
                6,
              )
              if (isTraceInProgress()) {
                traceEventEnd()
              }
            } else {
              cardComposer.skipToGroupEnd()
            }
          },
          composer,
          54,
        ) as Function3<ColumnScope, Composer, Int, Unit>,
        composer,
        48,
        1,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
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
    this@saveTemplate.launch {
      isSavingDelegate.value = true
      errorDelegate.value = null
      messageDelegate.value = null
      runCatching {
        repository.saveTaskTemplate(
          originalKey = editingKeyDelegate.value,
          key = keyDelegate.value,
          title = titleDelegate.value,
          button = null,
          estimatedMinutes = minutes,
          description = descriptionDelegate.value,
          kind = null,
        )
      }
        .onSuccess {
          // Returns the form to new-template mode, with minutes reset to the default "30".
          editingKeyDelegate.value = null
          keyDelegate.value = ""
          titleDelegate.value = ""
          minutesDelegate.value = "30"
          descriptionDelegate.value = ""
          confirmDeleteKeyDelegate.value = null
          messageDelegate.value = "Plantilla guardada."
          // The list is reloaded only after a successful save.
          loadScope.loadTemplates(isLoadingDelegate, errorDelegate, repository, templatesDelegate)
        }
        .onFailure({
          // Falls back to a fixed text when the exception has no message.
          errorDelegate.value =
            it.message ?: "No se pudo guardar la plantilla."
        })
      // This runs after both success and failure, because runCatching keeps the exception from
      // leaving the block.
      isSavingDelegate.value = false
    }
  }
}
