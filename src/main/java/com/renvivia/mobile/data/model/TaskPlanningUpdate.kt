/*
 * Holds optional new scheduling values for a task, and each field defaults to null.
 */
package com.renvivia.mobile.data.model

data class TaskPlanningUpdate(
    val scheduled_date: String? = null,
    val planned_start_time: String? = null,
    val planned_end_time: String? = null,
)
