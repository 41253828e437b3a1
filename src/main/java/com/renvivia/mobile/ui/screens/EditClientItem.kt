/*
 * Renders a lazy-list card that opens and closes an inline form for editing a client's reference,
 * name, phone, email and notes. The caller passes in every piece of state, and each field writes
 * to its state on every keystroke, so the caller keeps the draft. The save button launches
 * saveClientEdits in the supplied scope. That function checks the name, calls the repository, and
 * on success replaces the client, closes the form and increments refreshKey. Success and error
 * messages are shared state too, and they stay visible below the form whether it is open or
 * closed.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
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

import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.ClientUpdate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item with the collapsible form for editing the client's details.
internal class EditClientItem(
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val clientId: Int,
    private val showEditClient: MutableState<Boolean>,
    private val editReference: MutableState<String>,
    private val editName: MutableState<String>,
    private val clientError: MutableState<String?>,
    private val editPhone: MutableState<String>,
    private val editEmail: MutableState<String>,
    private val editNotes: MutableState<String>,
    private val isSavingClient: MutableState<Boolean>,
    private val clientMessage: MutableState<String?>,
    private val client: MutableState<Client?>,
    private val refreshKey: MutableIntState
) {

    /**
     * As an operator invoke, an instance is called like a composable function from an item block.
     * Reading each state's value here makes the card recompose when that state changes.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        WorkshopCard {
            SectionLabel("Editar cliente")
    
            // Closing the form does not reset the edit fields, so reopening it shows the last
            // values typed rather than the stored client.
            OutlinedButton(
                onClick = { showEditClient.value = !showEditClient.value },
                modifier = Modifier.fillMaxWidth()
            ) {
                EditClientButtonLabel(showEditClient)
            }
    
            // The fields and the save button are composed only while the form is open.
            if (showEditClient.value) {
                OutlinedTextField(
                    value = editReference.value,
                    onValueChange = { editReference.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { EditReferenceLabel() },
                    singleLine = true
                )
    
                // The name is the only field marked required, and it is the only one checked
                // before saving.
                OutlinedTextField(
                    value = editName.value,
                    onValueChange = {
                        editName.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { EditNameLabel() },
                    isError = clientError.value != null && editName.value.isBlank(),
                    supportingText = {
                        EditNameSupportingText(clientError, editName)
                    },
                    singleLine = true
                )
    
                OutlinedTextField(
                    value = editPhone.value,
                    onValueChange = { editPhone.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { EditPhoneLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
    
                OutlinedTextField(
                    value = editEmail.value,
                    onValueChange = { editEmail.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { EditEmailLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )
    
                OutlinedTextField(
                    value = editNotes.value,
                    onValueChange = { editNotes.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { EditNotesLabel() },
                    singleLine = false,
                    minLines = 2
                )
    
                // The button is disabled while isSavingClient is true, which stops a second tap
                // from starting another update during the request.
                Button(
                    onClick = {
                        scope.launch {
                            saveClientEdits(
                                editName,
                                clientError,
                                clientMessage,
                                isSavingClient,
                                repository,
                                clientId,
                                editReference,
                                editPhone,
                                editEmail,
                                editNotes,
                                client,
                                showEditClient,
                                refreshKey
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSavingClient.value
                ) {
                    SaveClientButtonLabel(isSavingClient)
                }
            }
    
            // Both messages sit outside the open-form branch, so "Cliente guardado" stays visible
            // after a successful save closes the form.
            clientMessage.value?.let { Text(it) }
            clientError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun EditClientButtonLabel(showEditClient: MutableState<Boolean>) {
    Text(if (showEditClient.value) "Cancelar" else "Editar datos")
}

@Composable
private fun EditReferenceLabel() = Text("Referencia")

@Composable
private fun EditNameLabel() = Text("Nombre *")

@Composable
private fun EditNameSupportingText(clientError: MutableState<String?>, editName: MutableState<String>) {
    // Uses the same condition as the field's isError flag, so the hint and the red outline appear
    // and clear together.
    if (clientError.value != null && editName.value.isBlank()) Text("El nombre es obligatorio")
}

@Composable
private fun EditPhoneLabel() = Text("Telefono")

@Composable
private fun EditEmailLabel() = Text("Email")

@Composable
private fun EditNotesLabel() = Text("Notas")

@Composable
private fun SaveClientButtonLabel(isSavingClient: MutableState<Boolean>) {
    Text(if (isSavingClient.value) "Guardando..." else "Guardar cliente")
}

// Writes the edited fields to the client, stores the returned client and bumps refreshKey to reload.
private suspend fun saveClientEdits(
    editName: MutableState<String>,
    clientError: MutableState<String?>,
    clientMessage: MutableState<String?>,
    isSavingClient: MutableState<Boolean>,
    repository: WorkshopRepository,
    clientId: Int,
    editReference: MutableState<String>,
    editPhone: MutableState<String>,
    editEmail: MutableState<String>,
    editNotes: MutableState<String>,
    client: MutableState<Client?>,
    showEditClient: MutableState<Boolean>,
    refreshKey: MutableIntState
) {
    // Clears the previous success message so it is not shown alongside a new error.
    clientMessage.value = null
    // Blank or whitespace-only names stop the save before any network call, and isSavingClient is
    // never set on this path. Other fields are sent as they are, even when empty.
    if (editName.value.isBlank()) {
        clientError.value = "Revisa los datos del cliente"
        return
    }
    clientError.value = null
    isSavingClient.value = true
    // Any exception thrown by updateClient becomes a failure. Its message, or a fixed fallback
    // when the message is null, is shown as clientError.
    runCatching {
        repository.updateClient(
            clientId,
            ClientUpdate(editReference.value, editName.value, editPhone.value, editEmail.value, editNotes.value)
        )
    }.onSuccess {
        // The client returned by the repository replaces the local one, rather than the typed
        // values being copied into it.
        client.value = it
        clientMessage.value = "Cliente guardado"
        showEditClient.value = false
        // Incrementing refreshKey changes its value for anything keyed on it, which triggers the
        // reload.
        refreshKey.intValue += 1
    }.onFailure { clientError.value = it.message ?: "No se pudo guardar el cliente." }
    // Runs after both success and failure, so the save button is re-enabled either way.
    isSavingClient.value = false
}
