/*
 * Pairs a date and status with optional notes and task summaries.
 */
package com.renvivia.mobile.data.model

data class CalendarDay(
    val date: String,
    val notes: String?,
    val status: String,
    val tasks: List<TaskSummary>
)
