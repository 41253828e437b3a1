/*
 * Holds one user's time entry on a task; end, duration and notes may be null.
 */
package com.renvivia.mobile.data.model

data class TaskTimeLog(
    val id: Int,
    val task_id: Int,
    val user_id: Int,
    val started_at: String,
    val ended_at: String?,
    val duration_minutes: Int?,
    val notes: String?,
)
