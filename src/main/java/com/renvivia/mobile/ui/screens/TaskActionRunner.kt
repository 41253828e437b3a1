/*
 * Bundles the task screen's state holders so one object can run task actions. Calling it with a
 * suspend block forwards that block to runTaskAction, together with the task id and every captured
 * state holder. Because the class is itself a function type, it can be passed wherever a callback
 * taking a suspend block is expected.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.renvivia.mobile.data.model.TaskDetail
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.repository.WorkshopRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the caller's MutableState objects themselves rather than their current values, so any
 * writes made during an action reach the screen.
 */
internal class TaskActionRunner(
  private val scope: CoroutineScope,
  private val error: MutableState<String?>,
  private val isLoading: MutableState<Boolean>,
  private val repository: WorkshopRepository,
  private val taskId: Int,
  private val task: MutableState<TaskDetail?>,
  private val editTitle: MutableState<String>,
  private val editDescription: MutableState<String>,
  private val editEstimatedMinutes: MutableState<String>,
  private val editScheduledDate: MutableState<String>,
  private val editStartTime: MutableState<String>,
  private val editEndTime: MutableState<String>,
  private val editPriority: MutableState<TaskPriority>,
  private val editMechanicId: MutableState<Int?>
) : (suspend () -> Unit) -> Unit {
  override fun invoke(block: suspend () -> Unit) {
    runTaskAction(
      scope = scope,
      error = error,
      isLoading = isLoading,
      repository = repository,
      taskId = taskId,
      task = task,
      editTitle = editTitle,
      editDescription = editDescription,
      editEstimatedMinutes = editEstimatedMinutes,
      editScheduledDate = editScheduledDate,
      editStartTime = editStartTime,
      editEndTime = editEndTime,
      editPriority = editPriority,
      editMechanicId = editMechanicId,
      block = block
    )
  }
}
