/*
 * Runs the clients screens without AppUiTest. Its own compose rule launches MainActivity, so the
 * backend reset has to sit in a field above the rule. Each test seeds data, logs in as the admin,
 * and then works lists, forms and document reading. It covers vehicle counts, creating a client
 * from the list card and from the create menu, editing, vehicle validation, and document reading
 * failing when no scanner module is present or the picked image cannot be read.
 */
package com.renvivia.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renvivia.mobile.MainActivity
import com.renvivia.mobile.testing.TestBackend
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 13-15: the clients list, a new client, a client's vehicles. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ClientsTest {
  /**
   * Must run before the rule launches the activity, because BuildConfig reads the API URL when the
   * app's classes load. reset() checks this.
   */
  private val backend = TestBackend.reset()
  // Effects run on the main looper, as in the app: Retrofit resumes them from OkHttp's threads
  @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, effectContext = Dispatchers.Main)

  private fun seedAna() {
    // The new client's id links the vehicle to it, which gives Ana one vehicle.
    val id = TestBackend.post("clients", "reference" to "C-7", "name" to "Ana Lopez")["id"]
    TestBackend.post("vehicles", "client_id" to id, "license_plate" to "1234BCD", "brand" to "Seat", "model" to "Ibiza")
  }

  /**
   * Waits at most five seconds and fails the test if the text never appears.
   */
  private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 5_000)

  /**
   * Scrolls the node into view inside its scrollable container before clicking it.
   */
  private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

  private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

  private fun logInAsAdmin() {
    rule.onNodeWithText("Email").performTextInput(TestBackend.ADMIN_EMAIL)
    rule.onNodeWithText("Contrasena").performTextInput(TestBackend.ADMIN_PASSWORD)
    rule.onNodeWithText("Entrar").performClick()
    waitFor("Ficha y coches")
  }

  @Test
  fun clientsListedWithVehicleCountsAndOneCreatedFromTheCard() {
    // The data is seeded before logging in, so the lists fetched after login include it.
    seedAna()
    TestBackend.post("clients", "name" to "Luis Gil")
    logInAsAdmin()
    rule.onNodeWithText("Ficha y coches").performClick()
    waitFor("Luis Gil")
    // Ana has one vehicle and Luis none, each shown on that client's card.
    rule.onNodeWithText("Vehiculos: 1").assertIsDisplayed()
    rule.onNodeWithText("Vehiculos: 0").assertIsDisplayed()

    click("Agregar cliente")
    // Stays disabled until the required name is filled in.
    rule.onNodeWithText("Crear cliente").assertIsNotEnabled()
    type("Nombre *", "Marta Ruiz")
    click("Crear cliente")
    waitFor("Marta Ruiz")
    // The form collapses as the list grows: wait until the message has settled in view.
    rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Cliente creado").performScrollTo().assertIsDisplayed() }.isSuccess }

    click("Ana Lopez")
    waitFor("1234BCD")
  }

  @Test
  fun aClientCreatedFromTheMenuOpensItsVehicles() {
    logInAsAdmin()
    rule.onNodeWithContentDescription("Crear registro").performClick()
    rule.onNodeWithText("Cliente").performClick()
    click("Guardar")
    // Saving with an empty name is refused with this message.
    waitFor("El nombre es obligatorio")
    type("Nombre", "Pedro Sanz")
    type("Telefono", "600111222")
    click("Guardar")
    waitFor("Este cliente no tiene vehiculos.")
    // The create form fades out while the vehicles screen comes in: wait for the new screen's phone.
    rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("600111222").assertIsDisplayed() }.isSuccess }
  }

  @Test
  fun aClientEditedAVehicleAddedAndTheDocumentReadersFailAsWithoutThem() {
    seedAna()
    logInAsAdmin()
    rule.onNodeWithText("Ficha y coches").performClick()
    waitFor("Ana Lopez")
    click("Ana Lopez")
    waitFor("1234BCD")

    click("Editar datos")
    rule.onNodeWithText("Telefono").performTextReplacement("611222333")
    click("Guardar cliente")
    waitFor("Cliente guardado")
    rule.onNodeWithText("611222333").assertIsDisplayed()

    click("Agregar vehiculo")
    type("Matricula *", " 5678FGH ")
    type("Marca *", "Renault")
    // The year later shows as 2019, so the letter typed here is not kept. The button stays
    // disabled only because Modelo is still empty.
    type("Ano", "20a19")
    rule.onNodeWithText("Guardar vehiculo").assertIsNotEnabled()
    type("Modelo *", "Clio")
    rule.onNodeWithText("Guardar vehiculo").assertIsEnabled()
    click("Guardar vehiculo")
    waitFor("Renault Clio 2019")
    rule.onNodeWithText("5678FGH").assertExists() // stored and shown without the typed spaces

    click("Agregar vehiculo")
    click("Escanear documento")
    // No document scanner module is present in the test, so the message points to taking a photo
    // or picking an image.
    waitFor("Escaner de documentos no disponible (Document scanner module not available). Usa Tomar foto documento o Elegir imagen.")
    click("Elegir imagen")
    val activity = shadowOf(rule.activity)
    // Answers the picker with a content URI that has no stream registered, so reading fails and
    // the "No se pudo leer el documento" message shows.
    activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/permiso.jpg")))
    rule.waitUntilAtLeastOneExists(hasText("No se pudo leer el documento", substring = true), 5_000)
  }
}
