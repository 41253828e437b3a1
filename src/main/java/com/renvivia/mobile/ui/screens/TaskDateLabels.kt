/*
 * Builds a Spanish label from an ISO date string and a task status, and flags open tasks past
 * their date; both functions parse through one shared helper and take today as a parameter
 * defaulting to the system date.
 */
package com.renvivia.mobile.ui.screens

import com.renvivia.mobile.data.model.TaskStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter

fun taskDateLabel(
    scheduledDate: String,
    status: TaskStatus,
    today: LocalDate = LocalDate.now()
): String {
    // Unparseable input comes back unchanged as the label, so "soon" stays "soon".
    val date = scheduledDate.toLocalDateOrNull() ?: return scheduledDate
    val formattedDate = date.format(TaskDisplayDateFormatter)

    // Completed is checked first, so a completed task dated 2020-01-01 reads "Completada -
    // 01/01/2020", never "Atrasada".
    return if (status == TaskStatus.Completed) {
        "Completada - $formattedDate"
    } else if (date.isBefore(today)) {
        "Atrasada - $formattedDate"
    } else if (date == today) {
        "Hoy - $formattedDate"
    } else {
        "Proxima - $formattedDate"
    }
}

fun isOpenOverdue(
    scheduledDate: String,
    status: TaskStatus,
    today: LocalDate = LocalDate.now()
): Boolean {
    val date = scheduledDate.toLocalDateOrNull() ?: return false
    return status != TaskStatus.Completed && date.isBefore(today)
}

/**
 * Parses ISO yyyy-MM-dd only; any parse failure yields null instead of throwing.
 */
private fun String.toLocalDateOrNull(): LocalDate? =
    runCatching { LocalDate.parse(this) }.getOrNull()

private val TaskDisplayDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
