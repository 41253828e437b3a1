/*
 * Renders a client creation form whose field values, error message and saving flag all live in
 * MutableState objects the caller passes in, so the caller owns that state and it outlives
 * recomposition. Each text field writes straight back into its own state. The button launches
 * saveClient in the given coroutine scope, which checks the name, builds a ClientCreate, calls the
 * repository, and then either hands the new id to onCreated or stores a message that appears under
 * the button.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.renvivia.mobile.data.model.ClientCreate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress(
    "FunctionNaming",
    "LongParameterList",
    "TooManyFunctions",
)
/**
 * Holds no state of its own, only references to the caller's states, so two instances built from
 * the same states show and edit the same form.
 */
internal class ClientCreateFieldsContent(
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val onCreated: (Int) -> Unit,
    private val reference: MutableState<String>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val notes: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
) {
    /**
     * As a member extension on ColumnScope, it can only be called inside a column, and the fields
     * stack in that column in the order written.
     */
    @Composable
    fun ColumnScope.Content() {
        SectionLabel("Cliente")
        // Reference is optional: saveClient sends a blank value as null.
        OutlinedTextField(
            value = reference.value,
            onValueChange = { reference.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Referencia") },
            singleLine = true,
        )
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nombre") },
            singleLine = true,
            // Flags the name field while an error is shown and the name is still blank.
            isError = error.value != null && name.value.isBlank(),
        )
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Telefono") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notas") },
            minLines = 2,
        )
        // The button is off while isSaving is true. That flag is set only after the name passes
        // the check, so a second tap cannot start another request until the first one ends.
        Button(
            onClick = {
                scope.launch {
                    saveClient(
                        name = name,
                        error = error,
                        isSaving = isSaving,
                        repository = repository,
                        reference = reference,
                        phone = phone,
                        email = email,
                        notes = notes,
                        onCreated = onCreated,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving.value,
            content = SaveButtonLabel(isSaving = isSaving),
        )
        // One slot serves both a blank name and a failed request; the next save that passes the
        // name check clears it.
        error.value?.let { text ->
            Text(
                text = text,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

// A blank name sets the error, which also flags the name field; nothing is sent then.
private suspend fun saveClient(
    name: MutableState<String>,
    error: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    repository: WorkshopRepository,
    reference: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    notes: MutableState<String>,
    onCreated: (Int) -> Unit,
) {
    // isBlank also counts whitespace, so a name of "   " is rejected just like an empty one.
    if (name.value.isBlank()) {
        error.value = "El nombre es obligatorio"
        return
    }
    // Clearing the error here removes the old message and the name field's error flag before the
    // request starts.
    error.value = null
    isSaving.value = true
    // Any exception from createClient is caught. Its message becomes the error, with a fixed
    // Spanish fallback when the message is null.
    runCatching {
        // Each optional field is sent as null when blank, so a phone of "  " becomes null, while
        // the name is sent exactly as typed, spaces included.
        repository.createClient(
            ClientCreate(reference.value.ifBlank { null }, name.value, phone.value.ifBlank { null }, email.value.ifBlank { null }, notes.value.ifBlank { null })
        )
    }.onSuccess { onCreated(it.id) }
        .onFailure { error.value = it.message ?: "No se pudo crear el cliente." }
    // Runs after success or failure, turning the button back on. On success, this happens after
    // onCreated has already run.
    isSaving.value = false
}
