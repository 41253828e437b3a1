/*
 * Signs a user in with email and password and hands the returned User to onLogin. The field
 * values, the error text and the loading flag live in remembered local state. The button launches
 * repository.login in the composition's coroutine scope and shows progress through isLoading.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopError
import com.renvivia.mobile.ui.components.WorkshopScreen
import kotlinx.coroutines.launch
import retrofit2.HttpException

@Composable
fun LoginScreen(repository: WorkshopRepository, onLogin: (User) -> Unit) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    WorkshopScreen("Iniciar sesion", "Accede con tu cuenta del taller") {
        WorkshopCard {
            OutlinedTextField(
                email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Contrasena") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // Shown above the button until the next attempt clears it.
            error?.let { WorkshopError(it) }
            // Enabled only while both fields hold non-blank text and no login is running. The
            // email is trimmed before sending, but the password goes as typed.
            Button(
                onClick = {
                    scope.launch {
                        // Setting isLoading first disables the button, so a repeated tap cannot
                        // start a second login while this one runs.
                        isLoading = true
                        error = null
                        // A failure keeps this screen, with what was typed, and shows why.
                        runCatching { repository.login(email.trim(), password) }
                            .onSuccess(onLogin)
                            .onFailure {
                                // HTTP 400 and 401 both count as bad credentials. Any other HTTP
                                // status or network failure shows the exception's message, or the
                                // generic text when it has none.
                                error = if (it is HttpException && it.code() in 400..401) "Email o contrasena incorrectos"
                                else it.message ?: "No se pudo iniciar sesion"
                            }
                        // Reset on both paths; on success onLogin has already run by this point.
                        isLoading = false
                    }
                },
                enabled = !isLoading && email.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (isLoading) "Entrando..." else "Entrar") }
        }
    }
}
