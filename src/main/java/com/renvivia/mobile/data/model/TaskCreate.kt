/*
 * Describes a new task for a vehicle; nullable fields are optional, and the planned start and end
 * times default to null.
 */
package com.renvivia.mobile.data.model

data class TaskCreate(
    val vehicle_id: Int,
    val title: String,
    val description: String?,
    val assigned_to_user_id: Int?,
    val priority: TaskPriority,
    val estimated_minutes: Int?,
    val scheduled_date: String,
    val planned_start_time: String? = null,
    val planned_end_time: String? = null
)
