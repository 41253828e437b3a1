/*
 * Renders a collapsible form for creating a client inside a column. A toggle button shows or hides
 * four text fields, and a submit button sends them to the repository in a coroutine on the given
 * scope. All state is passed in as MutableState owned by the caller, so typed values survive
 * hiding the form and the caller can read the results. On success the fields are cleared, the form
 * closes and refreshKey is incremented; on failure the exception message goes into error.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.renvivia.mobile.data.model.ClientCreate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.NewClientCardContent(
    scope: CoroutineScope,
    repository: WorkshopRepository,
    showNewClient: MutableState<Boolean>,
    reference: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    refreshKey: MutableIntState,
) {
    SectionLabel("Nuevo cliente")
    // Hiding the form does not clear the fields, because their state lives with the caller.
    OutlinedButton(onClick = { showNewClient.value = !showNewClient.value }, modifier = Modifier.fillMaxWidth()) {
        NewClientButtonLabel(showNewClient.value)
    }
    if (showNewClient.value) {
        OutlinedTextField(
            value = reference.value,
            onValueChange = { reference.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { ReferenceLabel() }
        )
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { NameLabel() }
        )
        // The keyboard type only changes the on-screen keyboard; the typed text is not checked.
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { PhoneLabel() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { EmailLabel() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        // The button is enabled only while name is not blank, so a name of "  " keeps it disabled.
        Button(
            onClick = {
                scope.launch {
                    // Earlier feedback is cleared before each attempt so an old message never
                    // shows next to a new result.
                    error.value = null
                    message.value = null
                    runCatching {
                        // Blank optional fields are sent as null, while name is sent exactly as
                        // typed; the fifth argument is always null.
                        repository.createClient(
                            ClientCreate(
                                reference = reference.value.ifBlank { null },
                                name = name.value,
                                phone = phone.value.ifBlank { null },
                                email = email.value.ifBlank { null },
                                null,
                            )
                        )
                    }.onSuccess { client ->
                        message.value = "Cliente creado"
                        // The fields are emptied only after success, so a failed attempt keeps the
                        // input for a retry.
                        reference.value = ""
                        name.value = ""
                        phone.value = ""
                        email.value = ""
                        showNewClient.value = false
                        // Incrementing gives anything observing refreshKey a new value, for
                        // example 3 becomes 4.
                        refreshKey.intValue += 1
                    }.onFailure { throwable ->
                        error.value = throwable.message
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = name.value.isNotBlank()
        ) {
            SubmitLabel()
        }
        message.value?.let { Text(it) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    } else {
        // Feedback is also shown while the form is closed, so "Cliente creado" stays visible after
        // a successful submit closes it.
        message.value?.let { Text(it) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun NewClientButtonLabel(showNewClient: Boolean) {
    // The label follows the toggle state: "Cancelar" while the form is open, "Agregar cliente"
    // while it is closed.
    Text(if (showNewClient) "Cancelar" else "Agregar cliente")
}

@Composable
private fun ReferenceLabel() = Text("Referencia")

@Composable
private fun NameLabel() = Text("Nombre *")

@Composable
private fun PhoneLabel() = Text("Telefono")

@Composable
private fun EmailLabel() = Text("Email")

@Composable
private fun SubmitLabel() = Text("Crear cliente")
