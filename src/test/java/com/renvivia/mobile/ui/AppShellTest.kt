/*
 * Covers the app shell through AppUiTest: the start screen with and without a TV pairing code,
 * login after a wrong password, logout and Back, a session ended on the backend, TV authorization,
 * and the dashboard's counts. Session state is checked through TokenStore and through the
 * backend's TV code sets.
 */
package com.renvivia.mobile.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.renvivia.mobile.data.api.TokenStore
import com.renvivia.mobile.testing.AppUiTest
import com.renvivia.mobile.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** Jobs 1-6 of the app shell (shared/JOBS.md). */
class AppShellTest : AppUiTest() {
    @Test
    fun startsOnLoginOrWithAPairingCodeOnTvAuthorization() {
        launch().use { rule.onNodeWithText("Iniciar sesion").assertIsDisplayed() }
        // A code makes launch() pass a pairing URI as the intent data, and the app then opens on
        // TV authorization showing that code.
        launch(TestBackend.TV_CODE).use {
            rule.onNodeWithText("Autorizar TV").assertIsDisplayed()
            rule.onNodeWithText(TestBackend.TV_CODE).assertIsDisplayed()
        }
    }

    // Also what the README's "Start it here" runs: it prints the first screen and the dashboard.
    @Test
    fun logsInAfterAWrongPasswordAndShowsTheUsersDashboard() {
        launch().use {
            println("First screen: ${screenText()}")
            logIn(TestBackend.MECHANIC_EMAIL, "wrong-password")
            waitFor("Email o contrasena incorrectos")
            rule.onNodeWithText("Iniciar sesion").assertIsDisplayed()
            // The field still holds the wrong password, so it is replaced rather than added to.
            rule.onNodeWithText("Contrasena").performTextReplacement(TestBackend.MECHANIC_PASSWORD)
            rule.onNodeWithText("Entrar").performClick()
            waitFor("Diario del taller")
            println("After logging in as ${TestBackend.MECHANIC_EMAIL}: ${screenText()}")
            rule.onNodeWithText("Sesion: Mecanico").assertIsDisplayed()
            rule.onNodeWithText("Mis tareas").assertIsDisplayed()
            rule.onNodeWithText("Equipo").assertDoesNotExist() // the team tile is for admins
        }
    }

    @Test
    fun logsOutFromTheDrawerAndBackDoesNotReturn() {
        launchAsAdmin().use { scenario ->
            rule.onNodeWithContentDescription("Abrir menu").performClick()
            rule.onNodeWithText("Cerrar sesion").performClick()
            waitFor("Iniciar sesion")
            // A TokenStore built from the context reads no access token back, so logging out
            // cleared the stored session.
            assertNull(TokenStore(context).accessToken)
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                assertTrue(it.isFinishing) // Back leaves the app instead of returning to the dashboard
            }
        }
    }

    @Test
    fun aRejectedTokenEndsTheSessionOnLogin() {
        launchAsAdmin().use { scenario ->
            // The backend ends the session; the next request, the dashboard's reload when the
            // activity is recreated, carries the dead token.
            backend.call("POST", "auth/logout", mapOf("refresh_token" to TokenStore(context).refreshToken))
            // Recreating makes the dashboard reload with the revoked token. The rejection must end
            // on login with the access token cleared.
            scenario.recreate()
            waitFor("Iniciar sesion")
            assertNull(TokenStore(context).accessToken)
        }
    }

    @Test
    fun authorizesAPairedTvOrShowsWhyNot() {
        // Logs in as admin first and closes, so the TV screen opened next has an admin session to
        // authorize with.
        launchAsAdmin().close()
        launch(TestBackend.TV_CODE).use {
            rule.onNodeWithText("Autorizar dispositivo").performClick()
            waitFor("Diario del taller")
            rule.onNodeWithText("Equipo").assertIsDisplayed() // as admin
            assertEquals(setOf(TestBackend.TV_CODE), backend.authorizedTvCodes.keys)
        }
        // An unknown code is answered with an error whose text contains 404, and the app stays on
        // TV authorization.
        launch("NOPE1234").use {
            rule.onNodeWithText("Autorizar dispositivo").performClick()
            waitFor("404", substring = true)
            rule.onNodeWithText("Autorizar TV").assertIsDisplayed()
        }
    }

    @Test
    fun dashboardSummarisesTodayAndTheOpenTasksOfTheLastWeek() {
        // Worked count: the open tasks 1 and 3 days old are overdue, which gives "2 actividades
        // atrasadas". Today's two tasks are not late, the 2-day task is completed, and the 9-day
        // task lies outside the week.
        val vehicle = TestBackend.post("vehicles", "license_plate" to "1234ABC", "brand" to "Seat", "model" to "Ibiza")["id"]
        fun task(daysAgo: Long) = TestBackend.post(
            "tasks", "vehicle_id" to vehicle, "title" to "Tarea $daysAgo", "priority" to "medium",
            "scheduled_date" to LocalDate.now().minusDays(daysAgo).toString(),
        )["id"]
        task(0)
        backend.call("POST", "tasks/${task(0)}/start")
        task(1)
        backend.call("POST", "tasks/${task(3)}/start")
        task(2).let { backend.call("POST", "tasks/$it/start"); backend.call("POST", "tasks/$it/complete") }
        task(9) // older than a week: not looked at
        launchAsAdmin().use {
            waitFor("2 actividades atrasadas")
            rule.onNodeWithText("Sesion: Administrador").assertIsDisplayed()
            // (the closed drawer holds Clientes and Coches too)
            listOf("Mis tareas", "Clientes", "Coches", "Agenda", "Equipo").forEach { rule.onAllNodesWithText(it).onFirst().assertIsDisplayed() }
        }
    }
}
