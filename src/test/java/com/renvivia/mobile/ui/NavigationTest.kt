package com.renvivia.mobile.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.renvivia.mobile.testing.AppUiTest
import org.junit.Test

/** Job 7 (shared/JOBS.md): bottom bar, drawer by role and the admin create menu, each entry opening its screen. */
class NavigationTest : AppUiTest() {
    // Under Robolectric the closed drawer stays laid out over the left of the screen: taps go
    // through the click action. The bar comes before the drawer, which comes last (after the screen).
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
    private fun openDrawer() = tap(rule.onNodeWithContentDescription("Abrir menu"))

    private fun visit(entries: List<Pair<String, String>>, open: (String) -> Unit) = entries.forEach { (label, expected) ->
        open(label)
        try { waitFor(expected) } catch (e: Throwable) { throw AssertionError("$label did not show \"$expected\": ${screenText()}", e) }
    }

    @Test
    fun bottomBarAndAdminDrawerOpenTheirScreens() {
        // Ajustes builds a QR scanner client, which needs ML Kit set up: on a device the merged
        // manifest's MlKitInitProvider does it, the hand-built manifest here has none.
        MlKitContext.initializeIfNeeded(context, listOf(CommonComponentRegistrar()))
        launchAsAdmin().use {
            visit(listOf("Calendario" to "Carga del taller por dia", "Tareas" to "Filtro de fecha", "Inicio" to "Diario del taller")) {
                tap(rule.onAllNodesWithContentDescription(it).onFirst())
            }
            visit(
                listOf(
                    "Calendario" to "Carga del taller por dia", "Tareas" to "Filtro de fecha",
                    "Clientes" to "Fichas de clientes y sus vehiculos", "Coches" to "Vehiculos del taller y su ficha",
                    "Nueva entrada" to "Planifica tarea sobre coche existente o nuevo",
                    "Resguardos" to "Elige coche para crear o consultar resguardos",
                    "Plantillas" to "Tareas recurrentes del taller", "Ajustes" to "Taller, equipo y TV", "Inicio" to "Diario del taller",
                ),
            ) { openDrawer(); tap(rule.onAllNodesWithText(it).onLast()) }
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
            ) { tap(rule.onNodeWithContentDescription("Crear registro")); tap(rule.onAllNodesWithText(it).onLast()) }
        }
    }

    @Test
    fun mechanicDrawerLacksTheAdminEntries() {
        launchAsMechanic().use {
            openDrawer()
            listOf("Inicio", "Calendario", "Tareas", "Clientes", "Coches", "Cerrar sesion").forEach { waitFor(it) }
            listOf("Nueva entrada", "Resguardos", "Plantillas", "Ajustes").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
            rule.onNodeWithContentDescription("Crear registro").assertDoesNotExist()
            visit(listOf("Coches" to "Vehiculos del taller y su ficha")) { tap(rule.onAllNodesWithText(it).onLast()) }
        }
    }
}
