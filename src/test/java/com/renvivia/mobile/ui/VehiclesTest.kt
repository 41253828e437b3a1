/*
 * Covers the vehicle screens through MainActivity: listing and searching, a vehicle's detail with
 * editing and adding a task, and creating a vehicle for a chosen client. Property initializers
 * reset the backend and seed a client with one vehicle; JUnit runs them before the rule launches
 * the activity. Each test logs in as admin through the login form and clicks mostly through
 * semantics actions. Outcomes are checked on screen and against the backend's request log and
 * records.
 */
package com.renvivia.mobile.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renvivia.mobile.MainActivity
import com.renvivia.mobile.testing.TestBackend
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 16-18: the vehicle list and search, a vehicle's detail (edit, new task, its tasks), a new vehicle. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class VehiclesTest {
    /**
     * Declared first so that the seeds below go into the reset backend; Kotlin runs property
     * initializers in declaration order.
     */
    private val backend = TestBackend.reset()

    // Effects run on the main looper, as in the app: Retrofit resumes them from OkHttp's threads.
    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java, effectContext = Dispatchers.Main)

    /**
     * The POST answers are kept so that ids and references can be reused in expected texts and
     * assertions.
     */
    private val ana = TestBackend.post("clients", "name" to "Ana Ruiz")
    private val ibiza = TestBackend.post("vehicles", "client_id" to ana["id"], "license_plate" to "1234ABC", "brand" to "Seat", "model" to "Ibiza")

    /**
     * Matches node text only, not content descriptions; with substring false by default, the whole
     * text must match.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // A screen's button may sit below the fold or under the bottom bar: taps on the screen go through
    // the node's own click action.
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    private fun loginAsAdmin() {
        field("Email").performTextInput(TestBackend.ADMIN_EMAIL)
        field("Contrasena").performTextInput(TestBackend.ADMIN_PASSWORD)
        tap(rule.onNodeWithText("Entrar"))
        // Waiting for a home-screen text confirms the login finished before anything is tapped.
        waitFor("Matricula y bastidor")
    }

    private fun openVehicles() {
        loginAsAdmin()
        // This home-screen entry opens the vehicle list; the seeded plate marks that it has
        // loaded.
        tap(rule.onNodeWithText("Matricula y bastidor"))
        waitFor("1234ABC")
    }

    @Test
    fun vehiclesAreListedAndFoundBySearch() {
        TestBackend.post("vehicles", "license_plate" to "5678XYZ", "brand" to "Ford", "model" to "Focus", "customer_name" to "Luis")
        openVehicles()
        rule.onNodeWithText("5678XYZ").assertIsDisplayed()
        field("Buscar por matricula, VIN, marca o modelo").performTextInput("ibiza")
        // Waiting for the other plate to vanish confirms the search has been applied.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("5678XYZ").fetchSemanticsNodes().isEmpty() }
        tap(rule.onNodeWithText("1234ABC"))
        waitFor("Ficha, cliente y tareas del coche")
        // The detail shows the client as "#reference - name", built here from the seeded client's
        // answer.
        waitFor("Cliente: #${ana["reference"]} - Ana Ruiz")
    }

    @Test
    fun adminEditsAVehicleAndCreatesATaskForIt() {
        openVehicles()
        tap(rule.onNodeWithText("1234ABC"))
        waitFor("Modificar datos del coche")
        tap(rule.onNodeWithText("Modificar datos del coche"))
        field("Aho").performTextReplacement("1800")
        // A year of 1800 is flagged on the field, and the save right after is expected to send
        // nothing.
        rule.onNodeWithText("Debe tener 4 digitos.").assertIsDisplayed()
        tap(rule.onNodeWithText("Guardar datos del coche"))
        field("Aho").performTextReplacement("2019")
        tap(rule.onNodeWithText("Guardar datos del coche"))
        waitFor("Seat Ibiza 2019")
        // Exactly one PATCH reached the backend, so the save with the invalid year was refused on
        // the device and only the 2019 one went out.
        assertEquals(1, backend.requests.count { it.first == "PATCH /vehicles/${ibiza["id"]}" })

        tap(rule.onNodeWithText("Agregar tarea"))
        field("Título").performTextInput("Cambio de aceite")
        field("Inicio").performTextInput("11:00")
        field("Fin").performTextInput("10:00")
        // An end before the start shows the format message, so the first Crear tarea tap below is
        // expected to be refused.
        rule.onNodeWithText("HH:MM y fin posterior.").assertIsDisplayed()
        tap(rule.onNodeWithText("Crear tarea"))
        field("Fin").performTextReplacement("12:00")
        tap(rule.onNodeWithText("Crear tarea"))
        // The new task's card shows its time window once it is created.
        waitFor("Horario 11:00-12:00", substring = true)
        rule.onNodeWithText("Cambio de aceite").assertIsDisplayed()
        val tasks = backend.call("GET", "vehicles/${ibiza["id"]}/tasks") as List<*>
        // A single stored task proves the refused tap created nothing.
        assertEquals(1, tasks.size)
    }

    @Test
    fun aNewVehicleWithAClientChosenOpensItsDetail() {
        val luis = TestBackend.post("clients", "name" to "Luis Gil")
        loginAsAdmin()
        rule.onNodeWithContentDescription("Crear registro").performClick()
        rule.onNodeWithText("Coche").performClick()
        // The first client's entry shows once the client list has loaded.
        waitFor("${ana["reference"]}: Ana Ruiz")
        tap(rule.onNodeWithText("Guardar"))
        // Saving with plate, brand and model empty is refused with this message.
        rule.onNodeWithText("Elige un cliente y completa matricula, marca y modelo.").assertIsDisplayed()
        // Tapping the client shown opens the list, from which the second client is then chosen.
        tap(rule.onNodeWithText("${ana["reference"]}: Ana Ruiz"))
        tap(rule.onNodeWithText("${luis["reference"]}: Luis Gil"))
        field("Matricula").performTextInput("9999KLM")
        field("Marca").performTextInput("Renault")
        field("Modelo").performTextInput("Clio")
        tap(rule.onNodeWithText("Guardar"))
        // Saving opens the new vehicle's detail, showing the client that was chosen.
        waitFor("Cliente: #${luis["reference"]} - Luis Gil")
        rule.onNodeWithText("9999KLM").assertIsDisplayed()
        // The q search matches the plate, and single() fails unless exactly one vehicle has it.
        val created = (backend.call("GET", "vehicles?q=9999KLM") as List<*>).single() as Map<*, *>
        // The stored vehicle belongs to the client picked, not the one first shown.
        assertEquals(luis["id"], created["client_id"])
    }
}
