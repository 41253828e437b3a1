/*
 * Exercises the month calendar and the day planning as the admin against tasks seeded for each
 * test. AppUiTest's field resets the backend before this class's fields run, so the vehicle and
 * the tasks exist before anything is launched. Taps go through the click semantics action. The
 * screen's lazy list is scrolled to an index so the day panel enters the tree before its text is
 * awaited.
 */
package com.renvivia.mobile.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.renvivia.mobile.testing.AppUiTest
import com.renvivia.mobile.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.YearMonth

// Jobs 10 and 11: the month calendar and the day planning reached from it.
class CalendarTest : AppUiTest() {
    private val today = LocalDate.now()
    private val vehicleId = TestBackend.post("vehicles", "license_plate" to "1234ABC", "brand" to "Ford", "model" to "Focus", "customer_name" to "Ana")["id"]

    /**
     * With start and end left null the task has minutes but no hours, which is how the second task
     * below adds 120 unplanned minutes.
     */
    private fun task(title: String, day: LocalDate, minutes: Int, start: String? = null, end: String? = null) = TestBackend.post(
        "tasks", "vehicle_id" to vehicleId, "title" to title, "priority" to "medium", "estimated_minutes" to minutes,
        "scheduled_date" to day.toString(), "planned_start_time" to start, "planned_end_time" to end,
    )

    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)

    private fun tap(text: String) = tap(rule.onNodeWithText(text))

    /**
     * The set-text action picks the editable field, not another node showing the same label.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    // Closed at the end (use): a left-over activity keeps the next test's Compose from getting idle.
    private fun openCalendarAsAdmin() = launchAsAdmin().also {
        tap("Agenda")
        waitFor("Carga del taller por dia")
    }

    @Test
    fun theMonthShowsEachDaysLoadAndTheChosenDaysTasksOpen() {
        // A day of this month other than today: 60 planned + 120 unplanned minutes of 600 = 30%.
        val day = today.plusDays(1).takeIf { it.month == today.month } ?: today.minusDays(1)
        task("Cambio de aceite", day, 60, "09:00", "10:00")
        task("Frenos", day, 120)
        openCalendarAsAdmin().use {
            waitFor("30%")
            // Another month selects a day of its own, whose load shows.
            tap(">")
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
            waitFor("Dia ${YearMonth.from(today).plusMonths(1).atDay(1)}")
            waitFor("0 tareas - Carga 0/", substring = true)
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            // Back in this month the seeded day's 30% shows again, before that day is tapped to
            // list its tasks.
            tap("<")
            waitFor("30%")
            tap("${day.dayOfMonth}")
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
            waitFor("Frenos")
            rule.onNodeWithText("$day - 09:00-10:00").assertExists()
            tap("Cambio de aceite")
            waitFor("Trabajo, tiempos, notas e imagenes")
        }
    }

    @Test
    fun dayPlanningSavesHoursRefusesAnEndBeforeTheStartAndFillsAGap() {
        val tomorrow = today.plusDays(1)
        task("Cambio de aceite", tomorrow, 60, "10:00", "11:00")
        openCalendarAsAdmin().use {
            tap("Planificar dia")
            waitFor("Manana")
            tap("Manana")
            // 60 of 600 minutes: only the one 60-minute task is planned that day.
            waitFor("Carga 60/600 min")

            // A closing time of 07:00 is before the opening, so saving is refused with the format
            // and order message.
            field("Cierre").performTextReplacement("07:00")
            tap("Guardar horario del dia")
            waitFor("Revisa el horario: usa HH:MM y una hora de cierre posterior a la apertura.")
            field("Cierre").performTextReplacement("14:00")
            tap("Guardar horario del dia")
            waitFor("Horario guardado. Los esquemas ya calculan citas con este horario.")
            assertEquals("14:00:00", (backend.call("GET", "workshop-days/$tomorrow") as Map<*, *>)["work_end_time"])
            // Going to Hoy and back reloads tomorrow. With 08:00 to 14:00 the capacity is 360
            // minutes, and the gaps around the 10:00-11:00 task are 120 + 180 = 300 = 360 - 60.
            tap("Hoy")
            tap("Manana")
            waitFor("Carga 60/360 min")
            field("Cierre").assert(hasText("14:00"))
            rule.onNodeWithText("Proximo hueco: 08:00-10:00 (120 min)").assertExists()
            rule.onNodeWithText("Huecos: 08:00-10:00 (120 min), 11:00-14:00 (180 min)").assertExists()
            rule.onNodeWithText("$tomorrow - 10:00-11:00").assertExists()

            // Adding into the gap creates a task in that slot: 120 minutes, priority Media,
            // assigned to Mecanico.
            tap("Anadir en 08:00-10:00")
            waitFor("Sugerido desde calendario: $tomorrow 08:00-10:00")
            rule.onNodeWithText("$tomorrow - 08:00-10:00 - 120 min - Media - Mecanico").assertExists()
        }
    }
}
