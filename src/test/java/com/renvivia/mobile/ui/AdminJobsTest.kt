/*
 * Works the admin screens through the UI and checks each result on screen and in the backend's
 * state through backend.call. Every step goes through at(), which scrolls the screen's lazy list
 * to an item index and waits up to ten seconds for a match. The indexes therefore tie each text to
 * the list item where the screen puts it. open() switches screens through the drawer. Going to
 * Plantillas and back to Ajustes checks what the settings screen shows when it is opened again,
 * not what was just typed.
 */
package com.renvivia.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renvivia.mobile.testing.AppUiTest
import com.renvivia.mobile.testing.TestBackend
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 21-23 (shared/JOBS.md): task templates, workshop settings and the team, worked as an admin. */
class AdminJobsTest : AppUiTest() {
    /** The node matching [matcher] in item [index] of the screen's list, once the list shows that item and it is there. */
    private fun at(index: Int, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // waitUntil fails the test after ten seconds. runCatching keeps a missing list, for
        // example while the screen is still loading, from failing the test early, so polling goes
        // on.
        rule.waitUntil(10_000) {
            // Scrolled again on every try: an item that grows after the scroll may still lie below the view.
            runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(index) }
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
        // onNode expects exactly one match, so a matcher that fits two nodes fails here even
        // though the wait succeeded.
        return rule.onNode(matcher)
    }

    /**
     * Matches by substring, so "frenos - 60 min" also finds a longer line that contains it.
     */
    private fun at(index: Int, text: String) = at(index, hasText(text, substring = true))

    // The item may sit partly under the bottom bar, so the tap goes through the node's click action.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Form fields sit in item 0. performTextInput adds to any existing text, so the field is
     * cleared first. That is how an edit replaces the old title.
     */
    private fun type(label: String, text: String) {
        at(0, hasText(label))
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    /**
     * Requiring a click action keeps a non-clickable text with the same words, such as a title,
     * from matching.
     */
    private fun open(entry: String) {
        rule.onNodeWithContentDescription("Abrir menu").performClick()
        rule.onNode(hasText(entry) and hasClickAction()).performClick()
    }

    /**
     * Reads one field of a JSON object fetched as the admin, or null if the key is absent.
     */
    private fun read(path: String, key: String) = (backend.call("GET", path) as Map<*, *>)[key]

    @Test
    fun templatesAreCreatedEditedFoundAndDeletedAfterConfirming() = launchAsAdmin().use {
        open("Plantillas")
        at(1, "No hay plantillas configuradas.")
        at(0, hasText("Crear")).tap()
        // Tapping Crear on an empty form creates nothing and shows the validation text in item 2.
        at(2, "Rellena clave, titulo y minutos validos.")
        // The key "Cambio aceite" comes back below as "cambio-aceite", lower-cased with a dash for
        // the space. "frenos" stays as it is.
        for ((key, title, minutes) in listOf(Triple("Cambio aceite", "Cambio de aceite", "45"), Triple("frenos", "Pastillas", "60"))) {
            type("Clave", key)
            type("Nombre", title)
            type("Minutos estimados", minutes)
            at(0, hasText("Crear")).tap()
            at(2, "Plantilla creada.")
        }
        at(1, "cambio-aceite - 45 min")
        at(1, hasContentDescription("Editar plantilla frenos")).tap()
        type("Nombre", "Pastillas y discos")
        at(0, hasText("Guardar")).tap()
        at(2, "Plantilla actualizada.")
        at(1, "frenos - 60 min")
        at(1, hasText("Pastillas y discos"))
        // Deletion takes two taps: the first only asks for confirmation, and the second, at 312,
        // deletes.
        at(1, hasContentDescription("Eliminar plantilla cambio-aceite")).tap()
        at(1, "Pulsa Confirmar para eliminar definitivamente.")
        at(1, hasContentDescription("Confirmar eliminar plantilla cambio-aceite")).tap()
        at(2, "Plantilla eliminada.")
        // The list has to drop the deleted title before the backend is checked for the one
        // remaining key.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Cambio de aceite").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("frenos"), (backend.call("GET", "task-templates") as List<*>).map { (it as Map<*, *>)["key"] })
    }

    @Test
    fun settingsAreSavedAndReadBackTheOverdueMailSwitchedAnUpdateInstalledTheLogoUploaded() {
        // The APK is set before launch, so the settings screen finds an update to offer at item 3.
        backend.apk = "verified apk".toByteArray()
        launchAsAdmin().use { scenario ->
            open("Ajustes")
            at(0, "Taller de pruebas")
            type("Razon social", "Talleres Ana SL")
            at(0, hasText("Guardar perfil")).tap()
            at(5, "Perfil del taller actualizado.")
            open("Plantillas")
            open("Ajustes")
            at(0, "Talleres Ana SL")

            at(2, hasContentDescription("Alternar recordatorios de atrasos")).tap()
            at(5, "Recordatorios de atrasos activados para el taller.")
            // The value is read from the backend, which shows the switch was saved and not only
            // toggled on screen.
            assertEquals(true, read("notifications/settings", "overdue_email_enabled"))

            at(3, "Version 0.2.0 (2)")
            // Lets the install step run as if installs from this app were allowed. The installer
            // intent checked below is started only after this.
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            at(3, hasText("Descargar e instalar")).tap()
            at(3, "APK verificado.")
            // nextStartedActivity takes the latest intent the app started. It must be a VIEW of an
            // APK served through the app's FileProvider, and the file in the cache must hold the
            // bytes the backend offered.
            val install = shadowOf(context).nextStartedActivity
            assertEquals(
                listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "com.renvivia.mobile.fileprovider"),
                listOf(install.action, install.type, install.data?.authority),
            )
            assertEquals("verified apk", File(context.cacheDir, "update.apk").readText())

            at(0, "Sin logo")
            at(0, hasText("Anadir logo")).tap()
            val logo = Uri.parse("content://pictures/logo.png")
            // The first logo pick answers the picker intent the app started with a stream whose
            // read() throws. The exception's message then shows in item 5.
            scenario.onActivity { // a picture that can't be read is said, and the app stays up
                shadowOf(it.contentResolver).registerInputStream(logo, object : InputStream() { override fun read(): Int = throw IOException("Imagen ilegible") })
                shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(logo))
            }
            at(5, "Imagen ilegible")
            at(0, hasText("Anadir logo")).tap()
            scenario.onActivity {
                shadowOf(it.contentResolver).registerInputStream(logo, ByteArrayInputStream(png()))
                shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(logo))
            }
            at(5, "Logo del taller actualizado.")
            // The stored logo URL ends with the picked file's name.
            assertEquals(true, (read("workshop-settings", "logo_url") as String).endsWith("logo.png"))
            at(0, hasContentDescription("Logo del taller")) // the uploaded picture shows

            // No Play services here: the scanner's failure is what shows, and no TV is authorized.
            at(1, hasText("Escanear QR de TV")).tap()
            at(5, "Google Play Services")
            // The scanner fails, so TV_CODE is still the only pending code and none was
            // authorized.
            assertEquals(setOf(TestBackend.TV_CODE), backend.pendingTvCodes)
        }
    }

    @Test
    fun noUpdateChannelIsSaidAndAnUpdateWhoseSha256DoesNotMatchIsRefused() {
        launchAsAdmin().use {
            open("Ajustes")
            at(3, "No hay canal de actualizaciones configurado para movil.")
            // The APK is announced while the screen is away, so reopening Ajustes shows the
            // version. The bytes are swapped at 379 after that, so the download's SHA-256 no
            // longer matches what was announced.
            backend.apk = "announced apk".toByteArray()
            open("Plantillas")
            open("Ajustes")
            at(3, "Version 0.2.0 (2)")
            backend.apk = "tampered apk".toByteArray()
            at(3, hasText("Descargar e instalar")).tap()
            at(3, "El SHA-256 del APK no coincide. Descarga cancelada.")
            // Null means no installer intent was started after the mismatch.
            assertNull(shadowOf(context).nextStartedActivity)
        }
    }

    @Test
    fun aWorkerIsRenamedGivenANewPasswordAndLogsInWithIt() {
        launchAsAdmin().use {
            open("Ajustes")
            at(4, hasText("Operarios")).tap()
            at(2, hasContentDescription("Editar ${TestBackend.MECHANIC_EMAIL}")).tap()
            type("Nombre", "Mario Ruiz")
            // "corta" is too short, so Guardar datos stays disabled until a valid password is
            // typed.
            type("Nueva contrasena (vacia: sin cambio)", "corta")
            at(2, hasText("Guardar datos")).assertIsNotEnabled()
            type("Nueva contrasena (vacia: sin cambio)", "mario12345")
            at(2, hasText("Guardar datos")).tap()
            at(0, "Mario Ruiz: datos actualizados.")
            at(2, "Mario Ruiz")
            // Logging out and back in with the new password proves the change reached the backend.
            // The session line then shows the new name.
            open("Cerrar sesion")
            waitFor("Iniciar sesion")
            logIn(TestBackend.MECHANIC_EMAIL, "mario12345")
            waitFor("Sesion: Mario Ruiz")
        }
    }

    @Test
    fun aWorkerIsCreatedItsRoleChangedDeactivatedAndActivated() {
        launchAsAdmin().use {
            open("Ajustes")
            at(4, hasText("Operarios")).tap()
            at(2, TestBackend.MECHANIC_EMAIL)
            at(0, hasText("Anadir trabajador")).tap()
            type("Nombre", "Lucia Perez")
            type("Email", "lucia@taller.test")
            type("Contrasena (minimo 8)", "corta")
            at(0, hasText("Guardar")).assertIsNotEnabled()
            type("Contrasena (minimo 8)", "lucia12345")
            at(0, hasText("Guardar")).tap()
            at(0, "Trabajador Lucia Perez creado.")
            at(3, "lucia@taller.test - Activo")
            // Several "Administrador" buttons can match. onLast takes the last one, and the next
            // message confirms it was Lucia Perez's.
            rule.onAllNodes(hasText("Administrador") and hasClickAction()).onLast().tap()
            at(0, "Lucia Perez: rol cambiado.")
            at(3, hasContentDescription("Desactivar lucia@taller.test")).tap()
            at(3, "lucia@taller.test - Inactivo")
            // A lambda, so each call fetches the users again and the later check sees the
            // reactivation. single fails if the email is not there exactly once.
            val lucia = { (backend.call("GET", "users") as List<*>).map { it as Map<*, *> }.single { it["email"] == "lucia@taller.test" } }
            assertEquals(listOf("admin", false), lucia().let { listOf(it["role"], it["active"]) })
            at(3, hasContentDescription("Activar lucia@taller.test")).tap()
            at(3, "lucia@taller.test - Activo")
            assertEquals(true, lucia()["active"])
        }
    }
}
