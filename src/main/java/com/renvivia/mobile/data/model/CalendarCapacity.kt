/*
 * Holds one date's work window and workload figures in minutes, task and vehicle counts, and its
 * gaps as CalendarGap values; the next available gap may be null, while the gaps list itself is
 * not nullable.
 */
package com.renvivia.mobile.data.model

data class CalendarCapacity(
    val date: String,
    val work_start_time: String,
    val work_end_time: String,
    val work_minutes: Int,
    val planned_minutes: Int,
    val unplanned_estimated_minutes: Int,
    val load_minutes: Int,
    val available_minutes: Int,
    val utilization_percent: Int,
    val has_capacity: Boolean,
    val task_count: Int,
    val vehicle_count: Int,
    val pending_task_count: Int,
    val overdue_task_count: Int,
    val unplanned_task_count: Int,
    val next_available_gap: CalendarGap?,
    val largest_gap_minutes: Int,
    val gaps: List<CalendarGap>,
)
