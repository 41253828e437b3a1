/*
 * Renders a task's detail card as a lazy-list item by placing TaskDetailCardContent inside a
 * WorkshopCard. Every parameter is passed straight through. The caller has already computed the
 * parsed values, the validation flags and canSaveEdit. The MutableState holders let the inner
 * content read and write the caller's editing, dropdown, loading and error state directly.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvivia.mobile.data.model.TaskDetail
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.TaskDetailCardItem(
  scope: CoroutineScope,
  repository: WorkshopRepository,
  taskId: Int,
  parsedEstimatedMinutes: Int?,
  parsedStart: LocalTime?,
  parsedEnd: LocalTime?,
  canSaveEdit: Boolean,
  onDeleted: () -> Unit,
  isEditingTask: MutableState<Boolean>,
  confirmDelete: MutableState<Boolean>,
  editTitle: MutableState<String>,
  editDescription: MutableState<String>,
  hasEstimatedError: Boolean,
  hasDateError: Boolean,
  editEstimatedMinutes: MutableState<String>,
  editScheduledDate: MutableState<String>,
  hasWindowError: Boolean,
  editStartTime: MutableState<String>,
  editEndTime: MutableState<String>,
  priorityExpanded: MutableState<Boolean>,
  editPriority: MutableState<TaskPriority>,
  mechanics: MutableState<List<User>>,
  editMechanicId: MutableState<Int?>,
  mechanicExpanded: MutableState<Boolean>,
  current: TaskDetail,
  isSavingEdit: MutableState<Boolean>,
  error: MutableState<String?>,
  isLoading: MutableState<Boolean>,
  task: MutableState<TaskDetail?>
) {
  // Arguments are passed by position, so their order must match TaskDetailCardContent's parameter
  // list. Swapping two of the same type, such as two MutableState<String> fields, would still
  // compile but bind the wrong state.
  WorkshopCard(
    content = {
      TaskDetailCardContent(
        scope,
        repository,
        taskId,
        parsedEstimatedMinutes,
        parsedStart,
        parsedEnd,
        canSaveEdit,
        onDeleted,
        isEditingTask,
        confirmDelete,
        editTitle,
        editDescription,
        hasEstimatedError,
        hasDateError,
        editEstimatedMinutes,
        editScheduledDate,
        hasWindowError,
        editStartTime,
        editEndTime,
        priorityExpanded,
        editPriority,
        mechanics,
        editMechanicId,
        mechanicExpanded,
        current,
        isSavingEdit,
        error,
        isLoading,
        task
      )
    }
  )
}
