/*
 * Shows an admin's plan for one date: it loads the workshop day, the task calendar and the day's
 * capacity from the repository, lets the admin change the date and the work hours, and offers a
 * button that starts creating a car entry in the next free gap. State lives in remembered values
 * inside AdminCalendarScreen. A LaunchedEffect reloads all three results whenever the selected
 * date or refreshKey changes, so any code handed refreshKey can force a reload by changing it.
 * CapacityCard, nextGapText and hasUsefulGap turn the capacity figures into text and colours using
 * the same fallback order. Times are shown trimmed to hours and minutes.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.CalendarCapacity
import com.renvivia.mobile.data.model.CalendarDay
import com.renvivia.mobile.data.model.TaskSummary
import com.renvivia.mobile.data.model.WorkshopDay
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopDatePicker
import com.renvivia.mobile.ui.components.WorkshopEmptyState
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.toWorkshopLocalTimeOrNull

import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * onCreate receives the selected date as ISO text plus the start and end of the next available
 * gap; both times are null while capacity is not loaded or when it reports no next gap.
 */
@Composable
fun AdminCalendarScreen(
    repository: WorkshopRepository,
    onCreate: (String, String?, String?) -> Unit
) {
    val scope = rememberCoroutineScope()
    var calendar by remember { mutableStateOf<CalendarDay?>(null) }
    // These values are kept as MutableState objects rather than delegated so they can be passed to
    // the child sections, which read and write them directly.
    val workshopDay = remember { mutableStateOf<WorkshopDay?>(null) }
    var capacity by remember { mutableStateOf<CalendarCapacity?>(null) }
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }
    // These default hours only show until the first successful load replaces them with the day's
    // stored hours.
    val workStartTime = remember { mutableStateOf("08:00") }
    val workEndTime = remember { mutableStateOf("18:00") }
    val refreshKey = remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    val isSavingHours = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val formMessage = remember { mutableStateOf<String?>(null) }
    // This is fixed at first composition and serves as the picker's minimum date, so it does not
    // advance if the screen stays open past midnight.
    val today = remember { LocalDate.now() }
    val selectedDateText = selectedDate.value.toString()
    val parsedWorkStart = workStartTime.value.toWorkshopLocalTimeOrNull()
    val parsedWorkEnd = workEndTime.value.toWorkshopLocalTimeOrNull()
    // True when either field fails to parse or start is not strictly before end; for example 18:00
    // to 08:00, or 09:00 to 09:00, both count as errors.
    val hasWorkHoursError = parsedWorkStart == null || parsedWorkEnd == null || !parsedWorkStart.isBefore(parsedWorkEnd)

    // Changing either key cancels a load still running and starts a new one, which is why the
    // CancellationException below is rethrown.
    LaunchedEffect(selectedDate.value, refreshKey.intValue) {
        isLoading = true
        error.value = null
        // The three requests run one after another; if any of them throws, none of the results is
        // applied, so the previous calendar and capacity stay on screen next to the error.
        runCatching {
            val loadedWorkshopDay = repository.workshopDay(selectedDateText)
            val loadedCalendar = repository.calendar(selectedDateText)
            val loadedCapacity = repository.calendarCapacity(selectedDateText)
            Triple(loadedCalendar, loadedWorkshopDay, loadedCapacity)
        }.onSuccess { (loadedCalendar, loadedWorkshopDay, loadedCapacity) ->
            calendar = loadedCalendar
            workshopDay.value = loadedWorkshopDay
            capacity = loadedCapacity
            // Loaded hours overwrite whatever is in the hour fields, including edits that were not
            // saved.
            workStartTime.value = loadedWorkshopDay.work_start_time.shortTime()
            workEndTime.value = loadedWorkshopDay.work_end_time.shortTime()
        }.onFailure {
            if (it is CancellationException) throw it // a newer load replaced this one
            error.value = it.message
        }
        // This is also reached after an ordinary failure; a cancelled load skips it, but the load
        // that replaced it sets the flag again.
        isLoading = false
    }

    WorkshopScreen(title = "Agenda", subtitle = "Plan del dia ${selectedDate.value}") {
        // The whole day scrolls: hours, capacity and tasks do not fit one phone screen.
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Null until capacity loads, which makes the button open creation with no suggested times.
        val nextGap = capacity?.next_available_gap
        Button(
            onClick = {
                onCreate(selectedDateText, nextGap?.start_time, nextGap?.end_time)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // A gap from 09:30:00 to 11:00:00 gives the label "Anadir en 09:30-11:00".
            val gapLabel = nextGap?.let {
                "Anadir en ${it.start_time.shortTime()}-${it.end_time.shortTime()}"
            } ?: "Anadir coche"
            Icon(Icons.Default.Add, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(gapLabel)
        }
        WorkshopCard {
            AdminCalendarDateNavigationSection(today, selectedDate)
            WorkshopDatePicker(
                label = "Fecha",
                selectedDate = selectedDate.value,
                minimumDate = today,
                onDateSelected = {
                    selectedDate.value = it
                    formMessage.value = null
                }
            )
            AdminCalendarHoursSection(
                isSavingHours, formMessage, hasWorkHoursError, parsedWorkStart, parsedWorkEnd, workStartTime, workEndTime,
                selectedDateText, repository, error, refreshKey, scope, workshopDay
            )
            // Any status other than "closed", including unknown values, is shown as a working day.
            workshopDay.value?.let {
                Text(
                    text = if (it.status != "closed") "Laborable" else "No laborable",
                    fontWeight = FontWeight.SemiBold,
                    color = if (it.status != "closed") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                )
            }
            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        capacity?.let { currentCapacity ->
            CapacityCard(currentCapacity)
        }
        val tasks = calendar?.tasks.orEmpty()
        // The branches are checked in order, so an error only replaces the task list once loading
        // has finished; the same error also appears in the date card above.
        when {
            isLoading -> WorkshopCard { WorkshopEmptyState("Cargando agenda") }
            error.value != null -> WorkshopCard { Text(error.value.orEmpty(), color = MaterialTheme.colorScheme.error) }
            tasks.isEmpty() -> WorkshopCard { WorkshopEmptyState("Sin vehiculos en este dia") }
            else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                tasks.forEach { task -> TaskSummaryRow(task) }
            }
        }
        }
    }
}

@Composable
private fun CapacityCard(capacity: CalendarCapacity) {
    WorkshopCard {
        SectionLabel("Carga del dia")
        Text(
            text = "${capacity.vehicle_count} coches - ${capacity.task_count} tareas abiertas - ${capacity.utilization_percent}% ocupado",
            fontWeight = FontWeight.SemiBold
        )
        Text("Carga ${capacity.load_minutes}/${capacity.work_minutes} min")
        // A negative value means the load exceeds the working minutes; -45 is shown as "Sobrecarga
        // 45 min" in the error colour.
        val availableText = if (capacity.available_minutes >= 0) {
            "Disponible ${capacity.available_minutes} min"
        } else {
            "Sobrecarga ${-capacity.available_minutes} min"
        }
        Text(
            text = availableText,
            color = if (capacity.available_minutes >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
        Text("${capacity.overdue_task_count} atrasadas - ${capacity.unplanned_task_count} sin hora")
        // Zero-minute gaps are dropped here, and at most the first three remaining gaps are listed
        // below.
        val gaps = capacity.gaps.filter { it.minutes > 0 }
        Text(
            text = "Proximo hueco: ${nextGapText(capacity)}",
            color = if (hasUsefulGap(capacity)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "Mayor hueco ${capacity.largest_gap_minutes} min",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = if (gaps.isEmpty()) {
                // With no gaps, a day that has no tasks and positive availability is described as
                // fully free rather than as having no gaps.
                if (capacity.task_count == 0 && capacity.available_minutes > 0) {
                    "Todo el horario esta disponible."
                } else {
                    "Sin huecos dentro del horario."
                }
            } else {
                "Huecos: ${
                    gaps.take(3).joinToString { gap ->
                        "${gap.start_time.shortTime()}-${gap.end_time.shortTime()} (${gap.minutes} min)"
                    }
                }"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Falls back in order: the explicit next gap, then the whole working day when there are no tasks,
 * then only the size of the largest gap. For example, with no next gap, two tasks and a 40-minute
 * largest gap on a day with capacity, the result is "40 min disponibles".
 */
private fun nextGapText(capacity: CalendarCapacity): String {
    val nextGap = capacity.next_available_gap
    return when {
        nextGap != null -> "${nextGap.start_time.shortTime()}-${nextGap.end_time.shortTime()} (${nextGap.minutes} min)"
        capacity.task_count == 0 && capacity.available_minutes > 0 ->
            "${capacity.work_start_time.shortTime()}-${capacity.work_end_time.shortTime()} (${capacity.available_minutes} min)"
        capacity.has_capacity && capacity.largest_gap_minutes > 0 -> "${capacity.largest_gap_minutes} min disponibles"
        else -> "Sin huecos"
    }
}

/**
 * Uses the same three conditions as nextGapText, so it is true exactly when that text is not "Sin
 * huecos", keeping the colour in step with the message.
 */
private fun hasUsefulGap(capacity: CalendarCapacity): Boolean {
    return capacity.next_available_gap != null ||
        (capacity.task_count == 0 && capacity.available_minutes > 0) ||
        (capacity.has_capacity && capacity.largest_gap_minutes > 0)
}

/**
 * Keeps the first five characters, turning "08:30:00" into "08:30"; shorter strings are returned
 * unchanged.
 */
private fun String.shortTime(): String = take(5)

// LocalTime.toString() drops zero seconds, so they are appended to keep an HH:mm:ss form.
private fun apiTime(time: LocalTime): String {
    val rendered = time.toString()
    // For example, 08:00 becomes "08:00:00", while a time that already renders with seconds or
    // fractions is returned as rendered.
    return if (rendered.length == 5) "$rendered:00" else rendered
}

/**
 * A planned window is shown only when both start and end are present; if either is null, the label
 * says no time is assigned.
 */
internal fun plannedWindowLabel(task: TaskSummary): String = if (task.planned_start_time != null && task.planned_end_time != null) {
    "${task.scheduled_date} - ${task.planned_start_time.shortTime()}-${task.planned_end_time.shortTime()}"
} else {
    "${task.scheduled_date} - Sin hora asignada"
}
