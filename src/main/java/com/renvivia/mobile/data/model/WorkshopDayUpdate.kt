/*
 * Optional fields for updating a workshop day, each defaulting to null.
 */
package com.renvivia.mobile.data.model

data class WorkshopDayUpdate(
    val notes: String? = null,
    val work_start_time: String? = null,
    val work_end_time: String? = null,
    val status: String? = null
)
