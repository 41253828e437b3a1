/*
 * Carries a partial task edit: every field defaults to null, so a caller can pass named arguments
 * for just the fields it sets.
 */
package com.renvivia.mobile.data.model

data class TaskUpdate(
    val title: String? = null,
    val description: String? = null,
    val assigned_to_user_id: Int? = null,
    val priority: TaskPriority? = null,
    val estimated_minutes: Int? = null,
    val scheduled_date: String? = null,
    val planned_start_time: String? = null,
    val planned_end_time: String? = null,
)
