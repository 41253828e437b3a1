/*
 * Checks navigation by role: the bottom bar, the drawer and the admin create menu. Every entry
 * must open a screen that shows an expected subtitle. The tests run on the AppUiTest base, whose
 * launchAsAdmin and launchAsMechanic results are closed by use. visit pairs each action with the
 * text that proves its screen opened.
 */
package com.renvivia.mobile.ui

import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renvivia.mobile.testing.AppUiTest
import org.junit.Test

/** Job 7 (shared/JOBS.md): bottom bar, drawer by role and the admin create menu, each entry opening its screen. */
class NavigationTest : AppUiTest() {
    // The bar comes before the drawer, which comes last (after the screen).
    private fun openDrawer() = rule.onNodeWithContentDescription("Abrir menu").performClick()

    /**
     * Entries are visited in list order, each one starting from the screen the previous entry left
     * open.
     */
    private fun visit(entries: List<Pair<String, String>>, open: (String) -> Unit) = entries.forEach { (label, expected) ->
        open(label)
        // A timeout is rethrown with the label, the expected text and the current screen text, so
        // a failure names the entry that broke.
        try { waitFor(expected) } catch (e: Throwable) { throw AssertionError("$label did not show \"$expected\": ${screenText()}", e) }
    }

    @Test
    fun bottomBarAndAdminDrawerOpenTheirScreens() {
        launchAsAdmin().use {
            // The closed drawer stays off screen until the menu button opens it.
            rule.onAllNodesWithText("Cerrar sesion").onLast().assertIsNotDisplayed()
            rule.onAllNodesWithText("Ajustes").onLast().assertIsNotDisplayed()
            visit(listOf("Calendario" to "Carga del taller por dia", "Tareas" to "Filtro de fecha", "Inicio" to "Diario del taller")) {
                // onFirst takes the bottom-bar icon when a drawer item has the same description.
                rule.onAllNodesWithContentDescription(it).onFirst().performClick()
            }
            visit(
                listOf(
                    "Calendario" to "Carga del taller por dia", "Tareas" to "Filtro de fecha",
                    "Clientes" to "Fichas de clientes y sus vehiculos", "Coches" to "Vehiculos del taller y su ficha",
                    "Nueva entrada" to "Planifica tarea sobre coche existente o nuevo",
                    "Resguardos" to "Elige coche para crear o consultar resguardos",
                    "Plantillas" to "Tareas recurrentes del taller", "Ajustes" to "Taller, equipo y TV", "Inicio" to "Diario del taller",
                ),
            ) { openDrawer(); rule.onAllNodesWithText(it).onLast().performClick() }
        }
    }

    @Test
    fun adminCreateMenuOpensEachForm() {
        launchAsAdmin().use {
            visit(
                listOf(
                    "Cliente" to "Datos de contacto y referencia", "Tarea" to "Planifica tarea sobre coche existente o nuevo",
                    "Coche" to "Asocia el vehiculo a un cliente", "Resguardo" to "Elige coche para crear o consultar resguardos",
                ),
            ) { rule.onNodeWithContentDescription("Crear registro").performClick(); rule.onAllNodesWithText(it).onLast().performClick() }
        }
    }

    @Test
    fun mechanicDrawerLacksTheAdminEntries() {
        launchAsMechanic().use {
            openDrawer()
            listOf("Inicio", "Calendario", "Tareas", "Clientes", "Coches", "Cerrar sesion").forEach { waitFor(it) }
            // assertDoesNotExist searches the whole tree, closed drawer included, so these entries
            // are absent for a mechanic, not merely hidden.
            listOf("Nueva entrada", "Resguardos", "Plantillas", "Ajustes").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
            // A mechanic has no create menu button at all.
            rule.onNodeWithContentDescription("Crear registro").assertDoesNotExist()
            // A single drawer entry shows that navigation still works for a mechanic.
            visit(listOf("Coches" to "Vehiculos del taller y su ficha")) { rule.onAllNodesWithText(it).onLast().performClick() }
        }
    }
}
