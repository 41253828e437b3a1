/*
 * Shows the TV pairing code and, when the button is pressed, asks the repository to authorize that
 * code inside a coroutine. On success it sets a confirmation and calls onDone; on failure it shows
 * the exception message.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen

import kotlinx.coroutines.launch

@Composable
fun TvAuthorizeScreen(repository: WorkshopRepository, code: String, onDone: () -> Unit) {
    // This scope is tied to the composition, so a request still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    WorkshopScreen("Autorizar TV", "Vincula esta pantalla al taller") {
        WorkshopCard {
            SectionLabel("Codigo")
            Text(code, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                    scope.launch {
                        // runCatching routes anything thrown by authorizeTv to onFailure instead
                        // of letting it escape the coroutine.
                        runCatching { repository.authorizeTv(code) }
                            .onSuccess {
                                message = "TV autorizada"
                                // Called right after the message is set, so the caller may
                                // navigate away before the confirmation is seen.
                                onDone()
                            }
                            .onFailure { message = it.message }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Autorizar dispositivo") }
            // Nothing shows while message is null, including after a failure whose exception has
            // no message.
            message?.let { Text(it) }
        }
    }
}
