/*
 * Describes a time span as start and end strings with minutes.
 */
package com.renvivia.mobile.data.model

data class CalendarGap(
    val start_time: String,
    val end_time: String,
    val minutes: Int,
)
