/*
 * A workshop day; date, times and status are strings, and notes may be null.
 */
package com.renvivia.mobile.data.model

data class WorkshopDay(
    val id: Int,
    val date: String,
    val notes: String?,
    val work_start_time: String,
    val work_end_time: String,
    val status: String,
)
