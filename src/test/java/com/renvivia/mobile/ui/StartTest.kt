package com.renvivia.mobile.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvivia.mobile.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startsOnLoginOrWithAPairingCodeOnTvAuthorization() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Iniciar sesion").assertIsDisplayed()
            rule.onNodeWithText("Entrar").assertIsDisplayed()
        }
        val pairing = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setData(Uri.parse("https://taller.example/tv/pair?code=TV1234"))
        ActivityScenario.launch<MainActivity>(pairing).use {
            rule.onNodeWithText("Autorizar TV").assertIsDisplayed()
            rule.onNodeWithText("TV1234").assertIsDisplayed()
        }
    }
}
