/*
 * Emits a task's status chip, then its priority chip, into the caller's flow row, which wraps them
 * onto a new line when space runs out.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.renvivia.mobile.data.model.TaskDetail
import com.renvivia.mobile.ui.components.PriorityChip
import com.renvivia.mobile.ui.components.StatusChip

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.TaskSummaryChips(task: TaskDetail) {
    StatusChip(task.status)
    PriorityChip(task.priority)
}
