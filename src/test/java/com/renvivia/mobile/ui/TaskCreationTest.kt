/*
 * Creates a task from the admin create menu for a seeded vehicle and template. It checks that
 * picking the template fills the title, minutes and description. It also checks that an end time
 * before the start blocks saving. After the UI saves, the test reads the stored task back through
 * today's calendar and compares it field by field.
 */
package com.renvivia.mobile.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renvivia.mobile.testing.AppUiTest
import com.renvivia.mobile.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

// Job 12: admin/create from the create menu.
class TaskCreationTest : AppUiTest() {
    /**
     * Invokes the node's click action directly, so nodes under the bottom bar or outside the
     * visible area can still be clicked.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)

    private fun tap(text: String) = tap(rule.onNodeWithText(text))

    /**
     * Matching on the set-text action picks the editable field whose label has this text, not
     * other nodes that show the same words.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun adminCreatesATaskFromATemplateWithACheckedTimeWindow() {
        val vehicleId = TestBackend.post("vehicles", "license_plate" to "1234ABC", "brand" to "Ford", "model" to "Focus", "customer_name" to "Ana")["id"]
        TestBackend.post("task-templates", "key" to "aceite", "title" to "Cambio de aceite", "estimated_minutes" to 30, "description" to "Aceite y filtro")
        launchAsAdmin().use {
            rule.onNodeWithContentDescription("Crear registro").performClick()
            waitFor("Tarea")
            rule.onNodeWithText("Tarea").performClick()

            field("Buscar coche").performTextInput("1234")
            waitFor("Selecciona un coche")
            // The vehicle picker opens only after the search for "1234" has returned a match.
            tap("Selecciona un coche")
            tap("Ford Focus (1234ABC) - Ana")
            rule.onNodeWithText("La tarea se guardara en Ford Focus (1234ABC) - Ana").assertExists()
            // Typing the template's key into the title offers that template, labelled with its
            // title and minutes.
            field("Título").performTextReplacement("aceite")
            waitFor("Cambio de aceite - 30 min")
            tap("Cambio de aceite - 30 min")
            tap("Detalles")
            field("Inicio").performTextInput("10:00")
            // 09:30 is before the 10:00 start, which brings up the format message and keeps
            // Guardar disabled.
            field("Fin").performTextInput("09:30")
            rule.onNodeWithText("HH:MM y fin posterior.").assertExists()
            rule.onNodeWithText("Guardar").assertIsNotEnabled()
            field("Fin").performTextReplacement("10:30")
            tap("Guardar")
            // Scrolls the lazy list to its third item, where waitFor then looks for the
            // confirmation.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
            waitFor("Tarea creada.")

            // No date is entered, so the task is expected on today's calendar; single() fails if
            // any other task is there.
            val today = LocalDate.now().toString()
            val task = (backend.call("GET", "calendar/$today") as Map<*, *>)["tasks"].let { it as List<*> }.single() as Map<*, *>
            // Times come back as HH:MM:SS. The test never picks a mechanic, so it expects the form
            // to assign "Mecanico" on its own. The description is read from the task detail, since
            // the calendar summary does not include it.
            assertEquals(
                listOf(vehicleId, "Cambio de aceite", "Aceite y filtro", 30, "10:00:00", "10:30:00", "Mecanico"),
                listOf(task["vehicle_id"], task["title"], (backend.call("GET", "tasks/${task["id"]}") as Map<*, *>)["description"], task["estimated_minutes"], task["planned_start_time"], task["planned_end_time"], task["mechanic_name"]),
            )
        }
    }
}
