/*
 * Draws a Monday-first month grid in which each day is styled by the capacity fetched for it, and
 * lists the selected day's tasks below. Two LaunchedEffects drive the data: changing month resets
 * selectedDate and refetches one capacity per day, and changing selectedDate refetches that day's
 * calendar. DayCell renders one grid cell from its capacity. TaskSummaryRow renders one task and
 * offers navigation only for the callbacks it receives. Both effects write to the same error
 * state.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvivia.mobile.data.model.CalendarCapacity
import com.renvivia.mobile.data.model.CalendarDay
import com.renvivia.mobile.data.model.TaskSummary
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.label

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * The month with each day's load (from its capacity), and the chosen day's tasks. Admins can add an
 * appointment on the chosen day (in its next free gap, if any) and open the day planning.
 */
@Composable
fun MonthCalendarScreen(
    repository: WorkshopRepository,
    isAdmin: Boolean,
    onCreateAppointment: (String, String?, String?) -> Unit,
    onOpenClient: (Int) -> Unit,
    onOpenVehicle: (Int) -> Unit,
    onOpenTask: (Int) -> Unit,
    onPlanDay: () -> Unit = {},
) {
    // Captured once for as long as the screen stays composed, so it keeps the same today even if
    // it stays open past midnight.
    val today = remember { LocalDate.now() }
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    var selectedDate by remember { mutableStateOf(today) }
    var loads by remember { mutableStateOf<Map<LocalDate, CalendarCapacity>>(emptyMap()) }
    var day by remember { mutableStateOf<CalendarDay?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Also runs on first composition, so the initial month's loads and selected day are fetched
    // without any tap.
    LaunchedEffect(month) {
        // The chosen day follows the month shown: today in today's month, else its 1st.
        selectedDate = if (month == YearMonth.from(today)) today else month.atDay(1)
        // Makes one capacity call per day, one after another, so a 31-day month makes 31 requests.
        // A single failure discards the whole map, and loads keeps its previous entries, whose
        // dates belong to the month shown before.
        runCatching { (1..month.lengthOfMonth()).map(month::atDay).associateWith { repository.calendarCapacity(it.toString()) } }
            .onFailure { if (it is CancellationException) throw it } // a newer load replaced this one
            .onSuccess { loads = it }
            .onFailure { error = it.message }
    }
    // Clearing day first hides the previous day's tasks and its no-tasks line while the new day
    // loads. Error is cleared only when a load succeeds.
    LaunchedEffect(selectedDate) {
        day = null
        runCatching { repository.calendar(selectedDate.toString()) }
            .onFailure { if (it is CancellationException) throw it } // a newer load replaced this one
            .onSuccess { day = it; error = null }
            .onFailure { error = it.message }
    }

    // Month names use the Spanish standalone form, matching the Spanish labels elsewhere.
    val monthName = month.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.forLanguageTag("es"))
    WorkshopScreen(title = "Calendario", subtitle = "Carga del taller por dia") {
        LazyColumn(contentPadding = PaddingValues(bottom = 120.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                WorkshopCard {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Only the month changes here; the month effect then moves selectedDate.
                        TextButton(onClick = { month = month.minusMonths(1) }) { Text("<") }
                        Text("$monthName ${month.year}", modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                        TextButton(onClick = { month = month.plusMonths(1) }) { Text(">") }
                    }
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Headers run Monday to Sunday, the same order as the ISO dayOfWeek values
                        // 1 to 7 used for the leading blanks below.
                        listOf("L", "M", "X", "J", "V", "S", "D").forEach {
                            Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    // Monday first: the days before the 1st and after the last day are empty cells.
                    val cells = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map(month::atDay)
                    // Example: a 30-day month whose 1st is a Wednesday (dayOfWeek 3) gets 2
                    // leading nulls, 32 cells in all. That makes 4 full weeks plus a last week of
                    // 4 days padded with 3 blanks.
                    cells.chunked(7).forEach { week ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            (week + List(7 - week.size) { null }).forEach { date ->
                                if (date == null) Spacer(Modifier.weight(1f))
                                else DayCell(date, loads[date], date == selectedDate) { selectedDate = date }
                            }
                        }
                    }
                }
            }
            item {
                WorkshopCard {
                    // Null both while the month is loading and after its load failed; in either
                    // case the loading text stays.
                    val capacity = loads[selectedDate]
                    SectionLabel("Dia $selectedDate")
                    Text(
                        capacity?.let { "${it.task_count} tareas - Carga ${it.load_minutes}/${it.work_minutes} min - Disponible ${it.available_minutes} min" }
                            ?: "Cargando carga del dia"
                    )
                    if (isAdmin) {
                        // Without a capacity or a free gap, the appointment is opened with the
                        // date only and null times.
                        val gap = capacity?.next_available_gap
                        Button(onClick = { onCreateAppointment(selectedDate.toString(), gap?.start_time, gap?.end_time) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Nueva cita")
                        }
                        OutlinedButton(onClick = onPlanDay, modifier = Modifier.fillMaxWidth()) { Text("Planificar dia") }
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Shown only once the day has loaded with an empty list; while day is null
                    // nothing is shown.
                    if (day?.tasks?.isEmpty() == true) Text("Sin tareas este dia", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Tasks are keyed by id, which must be unique within the day.
            items(day?.tasks.orEmpty(), key = { it.id }) { task -> TaskSummaryRow(task, onOpenTask, onOpenVehicle, onOpenClient) }
        }
    }
}

/** A day with open tasks is Full without free minutes and WithGaps otherwise; an empty day has no load. */
@Composable
private fun RowScope.DayCell(date: LocalDate, capacity: CalendarCapacity?, selected: Boolean, onClick: () -> Unit) {
    // takeIf turns a zero-task capacity into null, so the same null branch covers days not yet
    // loaded and days without tasks.
    val load = capacity?.takeIf { it.task_count > 0 }
    val state = load?.let { if (it.has_capacity) DayLoadState.WithGaps else DayLoadState.Full }
    val colors = when (state) {
        DayLoadState.WithGaps -> DayCellColors(Color(0xFFE3F4EA), Color(0xFF2E9B5F), Color(0xFF1B5E3A))
        DayLoadState.Full -> DayCellColors(Color(0xFFFBE4E4), Color(0xFFD64545), Color(0xFF8A1C1C))
        null -> DayCellColors(Color.White, Color(0xFFD5DCE6), Color(0xFF1F2A37))
    }
    // The selected cell gets a thicker border in a fixed colour instead of its load's border
    // colour.
    Surface(
        onClick = onClick,
        modifier = Modifier.weight(1f).height(48.dp),
        shape = RoundedCornerShape(10.dp),
        color = colors.container,
        contentColor = colors.content,
        border = BorderStroke(if (selected) 3.dp else 1.dp, if (selected) Color(0xFF2690DE) else colors.border),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("${date.dayOfMonth}", fontWeight = FontWeight.Bold)
            // utilization_percent is printed as received, with no rounding here.
            load?.let { Text("${it.utilization_percent}%", fontSize = 10.sp) }
        }
    }
}

/** One task of a day; each open action shows only when its callback is given. */
@Composable
internal fun TaskSummaryRow(
    task: TaskSummary,
    onOpenTask: ((Int) -> Unit)? = null,
    onOpenVehicle: ((Int) -> Unit)? = null,
    onOpenClient: ((Int) -> Unit)? = null,
) {
    // Without onOpenTask the card gets a plain Modifier and is not clickable.
    WorkshopCard(if (onOpenTask != null) Modifier.clickable { onOpenTask(task.id) } else Modifier) {
        Text(task.title, fontWeight = FontWeight.SemiBold)
        Text(plannedWindowLabel(task), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("${task.status.label()} - ${task.priority.label} - ${task.mechanic_name ?: "Sin asignar"}")
        Text("${task.vehicle_label} (${task.vehicle_license_plate}) - ${task.customer_name}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            onOpenVehicle?.let { open -> TextButton(onClick = { open(task.vehicle_id) }) { Text("Ver coche") } }
            // Copied into a local val so the null check holds inside the click lambda.
            val clientId = task.client_id
            if (onOpenClient != null && clientId != null) TextButton(onClick = { onOpenClient(clientId) }) { Text("Ver cliente") }
        }
    }
}
