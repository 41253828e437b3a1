/*
 * Holds one task as listed, joined with its vehicle, customer and mechanic details;
 * estimated_minutes, the planned times, the client fields and mechanic_name may be null, while
 * actual_minutes and scheduled_date may not.
 */
package com.renvivia.mobile.data.model

data class TaskSummary(
    val id: Int,
    val vehicle_id: Int,
    val title: String,
    val status: TaskStatus,
    val priority: TaskPriority,
    val estimated_minutes: Int?,
    val actual_minutes: Int,
    val scheduled_date: String,
    val planned_start_time: String?,
    val planned_end_time: String?,
    val vehicle_license_plate: String,
    val vehicle_label: String,
    val customer_name: String,
    val client_id: Int?,
    val client_reference: String?,
    val mechanic_name: String?,
)
