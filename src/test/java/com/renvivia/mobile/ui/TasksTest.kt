/*
 * Exercises the task list and the task detail as a mechanic and as an admin. The tests filter a
 * day's tasks; start, pause and complete one; add notes; and edit a task, upload an image and
 * delete it. Every test seeds a vehicle through the seat field and tasks through task(), then
 * opens the Tareas tab from a launched scenario. Results are checked on screen and by reading the
 * task back with stored(), so the UI and the backend must agree. The pause step moves the backend
 * clock forward to get a known duration.
 */
package com.renvivia.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.renvivia.mobile.MainActivity
import com.renvivia.mobile.testing.AppUiTest
import com.renvivia.mobile.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.time.Clock
import java.time.Duration
import java.time.LocalDate

// Jobs 8 and 9: the task list and the task detail, through MainActivity against the stand-in.
// A tall screen shows every card at once: scrolling a lazy list runs on the test dispatcher,
// which nothing pumps while performScrollToNode waits.
@Config(qualifiers = "w411dp-h2400dp-xxhdpi")
class TasksTest : AppUiTest() {
    /**
     * Set once per test instance; its id is the default vehicle of task().
     */
    private val seat = TestBackend.post("vehicles", "license_plate" to "1234ABC", "brand" to "Seat", "model" to "Ibiza", "customer_name" to "Ana")["id"]

    /**
     * Each task lasts one hour: the end is the start's first two digits plus one, so "08:00" gives
     * "9:00", with 60 estimated minutes. Every task is assigned to user id 2 and returns its new
     * id as an Int.
     */
    private fun task(title: String, start: String, vehicle: Any? = seat, day: LocalDate = LocalDate.now()) = TestBackend.post(
        "tasks", "vehicle_id" to vehicle, "title" to title, "priority" to "medium", "scheduled_date" to day.toString(),
        "estimated_minutes" to 60, "planned_start_time" to start, "planned_end_time" to "${start.take(2).toInt() + 1}:00",
        "assigned_to_user_id" to 2,
    )["id"] as Int

    /**
     * Reads the full task detail, with notes and images, from the backend; for a deleted task the
     * call fails.
     */
    private fun stored(id: Int) = backend.call("GET", "tasks/$id") as Map<*, *>

    /**
     * Returns the same scenario so the caller can still close it with use.
     */
    private fun openTasks(scenario: ActivityScenario<MainActivity>) = scenario.also {
        rule.onNodeWithText("Tareas").performClick()
    }

    /**
     * Buttons are found only within the card whose title matches, since every card has its own
     * action buttons with the same labels.
     */
    private fun inRow(button: String, title: String) =
        rule.onNode(hasText(button) and hasClickAction() and hasAnyAncestor(hasText(title)))

    @Test
    fun aDaysTasksAreFilteredStartedPausedAndCompleted() {
        val oil = task("Cambio de aceite", "08:00")
        // This task goes on a second vehicle, created inline without a client.
        task("Frenos", "09:00", TestBackend.post("vehicles", "license_plate" to "5678DEF", "brand" to "Ford", "model" to "Focus")["id"])
        task("Ruedas", "10:00")
        // Tomorrow's task must not show in today's list.
        task("ITV", "09:00", day = LocalDate.now().plusDays(1))
        openTasks(launchAsMechanic()).use {
            // The screen reloads when it resumes: the list shows once the last load is done.
            waitFor("Frenos")
            // The summary counts today's three tasks with none in progress.
            waitFor("3 tareas - 0 activas", substring = true)
            rule.onNodeWithText("ITV").assertDoesNotExist()
            // A mechanic is not offered the new-task button.
            rule.onNodeWithText("Nueva tarea").assertDoesNotExist()
            inRow("Iniciar", "Cambio de aceite").performClick()
            waitFor("3 tareas - 1 activas", substring = true)
            // The start reaches the backend, not just the screen.
            assertEquals("in_progress", stored(oil)["status"])

            // The filter chips come before the rows' status chips.
            rule.onAllNodesWithText("En curso")[0].performClick()
            // With the "En curso" filter on, only the started task remains.
            rule.waitUntil { rule.onAllNodesWithText("Frenos").fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Ruedas").assertDoesNotExist()
            rule.onNodeWithText("Todas").performClick()
            waitFor("Frenos")

            // The backend clock now runs 25 minutes ahead, so the time log closed by the pause
            // lasts 25 minutes, shown against the 60 estimated.
            backend.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(25))
            inRow("Pausar", "Cambio de aceite").performClick()
            waitFor("Tiempo 25/60 min")
            assertEquals("paused", stored(oil)["status"])
            inRow("Completar", "Cambio de aceite").performClick()
            // Completion is first confirmed in the backend, then on screen once the card's Iniciar
            // button is gone and the active count is back to zero.
            rule.waitUntil(5_000) { stored(oil)["completed_at"] != null }
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Iniciar") and hasAnyAncestor(hasText("Cambio de aceite"))).fetchSemanticsNodes().isEmpty() }
            waitFor("3 tareas - 0 activas", substring = true)
        }
    }

    @Test
    fun aMechanicAddsNotesThatShowNewestFirst() {
        val id = task("Cambio de aceite", "08:00")
        openTasks(launchAsMechanic()).use {
            waitFor("Cambio de aceite")
            rule.onNodeWithText("Cambio de aceite").performClick()
            waitFor("Sin notas.")
            // Adding stays disabled while the note field is empty.
            rule.onNodeWithText("Anadir nota").assertIsNotEnabled()
            for (note in listOf("Ruido en la rueda", "Pedida la pieza")) {
                // The spaces around the text check that notes are trimmed: both the screen and the
                // stored notes show them without the spaces.
                rule.onNode(hasSetTextAction() and hasText("Nueva nota")).performTextInput(" $note ")
                rule.onNodeWithText("Anadir nota").performClick()
                waitFor("- $note", substring = true)
            }
            rule.onNodeWithText("Anadir nota").assertIsNotEnabled() // the field is cleared
            val shown = screenText()
            // Newest first on screen means the later note's text must start before the earlier
            // one's, while the stored list keeps the order of insertion.
            assertTrue(shown, shown.indexOf("Pedida la pieza") in 0 until shown.indexOf("Ruido en la rueda"))
            assertEquals(listOf("Ruido en la rueda", "Pedida la pieza"), (stored(id)["notes"] as List<*>).map { (it as Map<*, *>)["note"] })
        }
    }

    @Test
    fun anAdminEditsATaskUploadsAnImageAndDeletesIt() {
        val id = task("Cambio de aceite", "09:00")
        openTasks(launchAsAdmin()).use { scenario ->
            waitFor("Cambio de aceite")
            rule.onNodeWithText("Cambio de aceite").performClick()
            waitFor("Registro de tiempo")

            rule.onNodeWithText("Editar o eliminar tarea").performClick()
            rule.onAllNodes(hasText("Mecanico") and hasClickAction()).onLast().performClick() // the vehicle card has it too
            rule.onNodeWithText("Sin mecanico").performClick()
            rule.onNode(hasText("Sin mecanico") and hasClickAction()).assertExists() // the button says it was cleared
            // The stored title is later expected to equal the text typed here.
            rule.onNode(hasSetTextAction() and hasText("Descripcion de la tarea")).performTextReplacement("Aceite y filtro")
            // An end before the start is refused: the field says so and the save button stays off.
            rule.onNode(hasSetTextAction() and hasText("Fin")).performTextReplacement("08:30")
            rule.onNodeWithText("HH:MM y fin posterior.").assertExists()
            rule.onNodeWithText("Guardar cambios de tarea").assertIsNotEnabled()
            rule.onNode(hasSetTextAction() and hasText("Fin")).performTextReplacement("10:30")
            rule.onNodeWithText("Guardar cambios de tarea").performClick()
            waitFor("Editar o eliminar tarea")
            // The new end is stored in HH:MM:SS form.
            assertEquals("Aceite y filtro" to "10:30:00", stored(id).let { it["title"] to it["planned_end_time"] })

            rule.onNodeWithText("Subir imagen de galeria").performClick()
            val photo = Uri.parse("content://gallery/photo.jpg")
            // onActivity runs on the main thread with the live activity, where the shadow can
            // answer the gallery picker that the app launched.
            scenario.onActivity {
                shadowOf(it.contentResolver).registerInputStream(photo, ByteArrayInputStream(png()))
                shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo)) }
            }
            waitFor("Ocultar imagenes")
            assertEquals(1, (stored(id)["images"] as List<*>).size)
            // The picture is fetched from its URL after the list shows, so its description can
            // appear later than the toggle.
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Galeria").fetchSemanticsNodes().isNotEmpty() } // the picture

            rule.onNodeWithText("Editar o eliminar tarea").performClick()
            rule.onNodeWithText("Eliminar tarea").performClick()
            rule.onNodeWithText("Confirmar eliminacion de tarea").performClick()
            // The deletion returns to the now empty day's list.
            waitFor("No hay tareas para este dia.")
            // runCatching turns the failing GET for the deleted task into a failure result.
            assertTrue(runCatching { stored(id) }.isFailure)
            // Unlike the mechanic, the admin is offered this button, and it opens the task form.
            rule.onNodeWithText("Nueva tarea").performClick()
            waitFor("Planifica tarea sobre coche existente o nuevo")
        }
    }
}
