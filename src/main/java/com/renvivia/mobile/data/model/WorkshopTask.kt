/*
 * Holds one workshop task for a vehicle as an immutable value: assignee, status, priority,
 * estimated and actual minutes, schedule times and customer details.
 */
package com.renvivia.mobile.data.model

/**
 * As a data class, its equality, hashCode and copy use every field, and its dates and times stay
 * unparsed strings.
 */
data class WorkshopTask(
    val id: Int,
    val vehicle_id: Int,
    val title: String,
    val description: String?,
    val assigned_to_user_id: Int?,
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
    val started_at: String?,
    val completed_at: String?,
)
