/*
 * Saves an edited task. save reads the current edit fields and the pre-parsed values and sends
 * them as one TaskUpdate through the repository. On success it leaves edit mode and calls refresh
 * with the screen state; on failure it stores the failure message in error. isSavingEdit brackets
 * the whole call so the screen can show that a save is in progress.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.renvivia.mobile.data.model.TaskDetail
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.TaskUpdate
import com.renvivia.mobile.data.repository.WorkshopRepository
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope

internal class TaskEditSaver(
  private val isSavingEdit: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val repository: WorkshopRepository,
  private val taskId: Int,
  private val parsedEstimatedMinutes: Int?,
  private val parsedStart: LocalTime?,
  private val parsedEnd: LocalTime?,
  private val editTitle: MutableState<String>,
  private val editDescription: MutableState<String>,
  private val editMechanicId: MutableState<Int?>,
  private val editPriority: MutableState<TaskPriority>,
  private val editScheduledDate: MutableState<String>,
  private val isEditingTask: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val isLoading: MutableState<Boolean>,
  private val task: MutableState<TaskDetail?>,
  private val editEstimatedMinutes: MutableState<String>,
  private val editStartTime: MutableState<String>,
  private val editEndTime: MutableState<String>
) {
  // Sends the edited fields; on success leaves edit mode and reloads the task.
  suspend fun save() {
    isSavingEdit.value = true
    // Clearing the old message first means a successful save leaves no stale error on screen.
    error.value = null
    runCatching {
        val title = editTitle.value.trim()
        // A blank or whitespace-only description is sent as null rather than as text.
        val description = editDescription.value.takeIf { it.isNotBlank() }
        val mechanic = editMechanicId.value
        val priority = editPriority.value
        val date = editScheduledDate.value
        // Times come from the already parsed values, not the raw edit strings, so a time that did
        // not parse is sent as null.
        val start = parsedStart?.apiTime()
        val end = parsedEnd?.apiTime()
        repository.updateTask(
          taskId,
          TaskUpdate(
            title = title,
            description = description,
            assigned_to_user_id = mechanic,
            priority = priority,
            estimated_minutes = parsedEstimatedMinutes,
            scheduled_date = date,
            planned_start_time = start,
            planned_end_time = end
          )
        )
      }
      .onSuccess {
        isEditingTask.value = false
        refresh(
          scope,
          isLoading,
          error,
          repository,
          taskId,
          task,
          editTitle,
          editDescription,
          editEstimatedMinutes,
          editScheduledDate,
          editStartTime,
          editEndTime,
          editPriority,
          editMechanicId
        )
      }
      .onFailure { error.value = it.message }
    // Reached after a successful refresh or a failure handled by onFailure, so the saving flag is
    // cleared whether the update succeeded or failed.
    isSavingEdit.value = false
  }
}
