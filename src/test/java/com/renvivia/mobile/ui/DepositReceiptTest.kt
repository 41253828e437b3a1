/*
 * Drives the real MainActivity under Robolectric through the deposit-receipt flow. One test picks
 * a vehicle from the receipts entry screen, the other fills, signs, saves and e-mails a receipt.
 * Each test gets a fresh instance, which takes its backend from TestBackend.reset(); openEntry
 * seeds a client with two vehicles, logs in as admin and opens "Resguardos" from the drawer. UI
 * steps wait on text through waitFor before acting. Results are checked on screen and also by
 * reading the saved receipt and the outbox back from the backend.
 */
package com.renvivia.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.renvivia.mobile.MainActivity
import com.renvivia.mobile.testing.TestBackend
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A fixed phone-sized screen (411 by 891 dp) keeps the same parts of the long receipt form below
 * the fold on every run, which is why later steps reach them through scrollTo first.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DepositReceiptTest {
  /**
   * JUnit builds a new instance for every test, so this runs before each test; the value is kept
   * to read records and the outbox back after the UI steps.
   */
  private val backend = TestBackend.reset()
  // Effects run on the main looper, as in the app, not on the OkHttp thread that resumes them.
  @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, effectContext = Dispatchers.Main)

  /**
   * Polls for up to 10 seconds until any node has the text as a substring of its text or as its
   * content description, so it also matches icons and longer labels; on timeout waitUntil throws,
   * and no count of matches is checked.
   */
  private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
  /**
   * onNode needs exactly one scrollable container on screen; it scrolls that container until a
   * node containing the text is composed, which a lazy list needs before onNodeWithText can find
   * that node.
   */
  private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

  /** Seeds Ana with two cars, logs in as the admin and opens "Resguardos" from the drawer. */
  private fun openEntry() {
    // The client id is read from the POST answer so that both vehicles belong to this client; the
    // receipt later shows this client's name and is mailed to this client's e-mail.
    val ana = TestBackend.post("clients", "name" to "Ana Lopez", "phone" to "600111222", "email" to "ana@example.com")["id"]
    TestBackend.post("vehicles", "client_id" to ana, "license_plate" to "1234ABC", "brand" to "Seat", "model" to "Ibiza")
    TestBackend.post("vehicles", "client_id" to ana, "license_plate" to "5678DEF", "brand" to "Renault", "model" to "Clio")
    rule.onNodeWithText("Email").performTextInput(TestBackend.ADMIN_EMAIL)
    rule.onNodeWithText("Contrasena").performTextInput(TestBackend.ADMIN_PASSWORD)
    rule.onNodeWithText("Entrar").performClick()
    // Login is asynchronous, so the menu button is only waited for once the home screen has
    // loaded.
    waitFor("Abrir menu")
    rule.onNodeWithContentDescription("Abrir menu").performClick()
    rule.onNodeWithText("Resguardos").performClick()
    // Waiting for the second plate shows that the vehicle list has loaded, not just the screen
    // title.
    waitFor("5678DEF")
  }

  @Test
  fun entryFindsAVehicleAndOpensItsReceipts() {
    openEntry()
    rule.onNodeWithText("Buscar por matricula, VIN, marca o modelo").performTextInput("ibiza")
    // Waiting for the other plate to vanish confirms that the typed search has been applied.
    rule.waitUntil { rule.onAllNodes(hasText("5678DEF")).fetchSemanticsNodes().isEmpty() }
    // onNodeWithText needs a single match, so this click only works once the search has left one
    // vehicle card.
    rule.onNodeWithText("Crear o ver resguardo").performClick()
    waitFor("1234ABC - Seat Ibiza")
    waitFor("Todavia no hay resguardos para este vehiculo.")
  }

  @Test
  fun receiptIsFilledSignedCreatedListedAndSent() {
    openEntry()
    rule.onNodeWithText("1234ABC").performClick()
    waitFor("Todavia no hay resguardos")
    rule.onNodeWithText("Nueva recepcion").performClick()
    // With a substring match off, the holder's full name must be a node's whole text.
    rule.onNodeWithText("Ana Lopez").assertExists() // the holder comes from the vehicle's client
    rule.onNodeWithText("Kilometraje de entrada").performTextInput("45210")
    scrollTo("Combustible: ")
    // The fuel selector's label carries its current value after the colon, hence the substring
    // match; picking "Lleno" sets the value that the saved receipt later shows.
    rule.onNodeWithText("Combustible: ", substring = true).performClick()
    rule.onNodeWithText("Lleno").performClick()
    scrollTo("Toca el esquema")
    // Each tap at a distinct point inside the vehicle diagram adds one damage mark, so two taps
    // give the counter of 2 awaited below.
    rule.onNodeWithContentDescription("Esquema visual del vehiculo").performTouchInput { click(Offset(100f, 120f)) }
    rule.onNodeWithContentDescription("Esquema visual del vehiculo").performTouchInput { click(Offset(300f, 200f)) }
    waitFor("2 marca(s) registradas")
    val activity = rule.activity
    scrollTo("foto frontal") // a photo that can't be read is said, and the app stays up
    // The button may sit under the bottom bar, so its click action is invoked directly instead of
    // a simulated touch.
    rule.onNodeWithText("Adjuntar foto frontal").performSemanticsAction(SemanticsActions.OnClick)
    // A stream whose read() throws IOException makes this URI unreadable when the app opens it.
    shadowOf(activity.contentResolver).registerInputStream(Uri.parse("content://photos/bad"), object : InputStream() { override fun read(): Int = throw IOException() })
    // Robolectric recorded the picker intent the app launched; answering it with RESULT_OK and the
    // URI plays back a chosen photo.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/bad")))
    scrollTo("No se pudo abrir la foto.")
    // The loop gives each of the four slots its own URI and a 4-byte stream whose last byte is the
    // index. It waits for each confirmation before starting the next picker, and each
    // nextStartedActivityForResult call takes the next recorded launch.
    listOf("frontal", "trasera", "lateral izquierda", "lateral derecha").forEachIndexed { i, slot ->
      scrollTo("foto $slot")
      rule.onNodeWithText("Adjuntar foto $slot").performSemanticsAction(SemanticsActions.OnClick)
      val uri = Uri.parse("content://photos/$i")
      shadowOf(activity.contentResolver).registerInputStream(uri, byteArrayOf(1, 2, 3, i.toByte()).inputStream())
      shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
      waitFor("Foto $slot adjuntada")
    }
    scrollTo("Firma directamente")
    // The swipes start below the label's own bounds (height plus an offset), so they land on the
    // signature pad under it; two separate swipes make two strokes.
    rule.onNodeWithText("Firma del cliente").performTouchInput { swipe(Offset(20f, height + 120f), Offset(400f, height + 200f)) }
    rule.onNodeWithText("Firma del cliente").performTouchInput { swipe(Offset(60f, height + 250f), Offset(500f, height + 150f)) }
    scrollTo("Guardar")
    // Guardar stays disabled here even though every other field is filled.
    rule.onNodeWithText("Guardar").assertIsNotEnabled() // refused until data protection is accepted
    // onNode needs exactly one match, so the consent checkbox must be the only toggleable node on
    // screen.
    rule.onNode(isToggleable()).performClick()
    rule.onNodeWithText("Guardar").assertIsEnabled().performClick()
    waitFor("Resguardo #1")
    rule.onNodeWithText("Resguardo emitido y registrado en el vehiculo.").assertExists()
    rule.onNodeWithText("Combustible: Lleno", substring = true).assertExists()
    rule.onNodeWithText("Marcas visuales: 2 marca(s)").assertExists()
    rule.onNodeWithText("45210 km", substring = true).assertExists()
    // vehicle_id=1 relies on this vehicle being the first one created after the reset; single()
    // fails unless exactly one receipt exists for it.
    val receipt = (backend.call("GET", "deposit-receipts?vehicle_id=1") as List<*>).single() as Map<*, *>
    // The assertion below requires the signature to be the strokes joined by '|', with each
    // stroke's points joined by ';'.
    val strokes = (receipt["customer_signature"] as String).split("|")
    assert(strokes.size == 2 && strokes.all { it.contains(";") }) { "both drawn strokes, each of several points: $strokes" }
    assert((receipt["front_photo_url"] as String).contains("front.jpg"))
    rule.onNodeWithText("Enviar por correo").performClick()
    waitFor("Resguardo enviado.")
    // Exactly one message may be in the outbox, addressed to the e-mail of the client seeded in
    // openEntry.
    assertEquals("ana@example.com", backend.outbox.single()["to"])
  }
}
