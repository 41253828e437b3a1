package com.renvivia.mobile.testing

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvivia.mobile.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

/**
 * Base of the tests that work the app through MainActivity against the backend stand-in (fresh
 * seed per test): launch() starts it (optionally with a TV pairing code), logIn()/logInAs...()
 * work the login screen, waitFor() waits for a text while requests run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppUiTest {
    protected val backend = TestBackend.reset()

    // Retrofit resumes the app's coroutines on OkHttp's threads here (on a device: the main
    // thread); a standard test dispatcher runs them on the test's main thread instead.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    // Lets work still pending when the test ends (a closed activity's requests and recompositions)
    // finish now: left over, it keeps the next test's Compose from getting idle.
    @After
    fun finishPendingWork() {
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected val context: Application get() = ApplicationProvider.getApplicationContext()

    protected fun launch(tvCode: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(context, MainActivity::class.java).apply { tvCode?.let { data = Uri.parse("https://taller.example/tv/pair?code=$it") } },
    )

    protected fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun logIn(email: String, password: String) {
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Contrasena").performTextInput(password)
        rule.onNodeWithText("Entrar").performClick()
    }

    /** Launches the app and logs in; the dashboard is shown. */
    protected fun launchAsAdmin() = launch().also { logInAndWait(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD) }

    protected fun launchAsMechanic() = launch().also { logInAndWait(TestBackend.MECHANIC_EMAIL, TestBackend.MECHANIC_PASSWORD) }

    private fun logInAndWait(email: String, password: String) {
        logIn(email, password)
        waitFor("Diario del taller")
    }

    /** A small real PNG, as a gallery or the file picker hands one over. */
    protected fun png(): ByteArray = ByteArrayOutputStream()
        .also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** The texts the screen shows, top to bottom (not those laid out off screen, as the closed drawer's). */
    protected fun screenText(): String {
        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().filter { node.boundsInRoot.overlaps(root.boundsInRoot) }
                .map { it.text } + node.children.flatMap(::texts)
        return texts(root).joinToString(" | ")
    }
}
