/*
 * Draws a card for adding a new worker, where a toggle button shows or hides a form of name, email
 * and password fields and a role picker. A save button launches SaveWorkerAction in the given
 * coroutine scope. All form values, the saving flag, the message texts and the refresh counter are
 * MutableState objects passed in from outside, so the caller owns them and this class only reads
 * and writes them. Message and error texts show at the bottom whenever set, even while the form is
 * hidden.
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

import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkersItemContent(
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val showNewUser: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val role: MutableState<UserRole>,
    private val isSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val refreshKey: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        WorkshopCard {
            SectionLabel("Nuevo trabajador")
            OutlinedButton(
                onClick = { showNewUser.value = showNewUser.value.not() },
                modifier = Modifier.fillMaxWidth(),
                content = NewUserButtonLabel(showNewUser),
            )
            // The fields are only composed while the toggle is on, but their values live in the
            // passed states, so hiding and reopening the form keeps what was typed.
            if (showNewUser.value) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = nameLabel(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = emailLabel(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // This field is flagged as an error only when it is non-blank and shorter than 8
                // characters, so an empty field shows no error: "abc" is flagged and "" is not.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = passwordLabel(),
                    singleLine = true,
                    isError = password.value.isNotBlank() && password.value.length < 8,
                )
                UserRolePicker(selected = role.value, onSelect = { role.value = it })
                // The button is enabled only when nothing is saving, name and email are non-blank
                // and the password has at least 8 characters. For example, a 7-character password
                // keeps it disabled even with name and email filled. Each click starts a new
                // coroutine with a fresh SaveWorkerAction that shares these same state objects.
                Button(
                    onClick = {
                        scope.launch(block = SaveWorkerAction(isSaving, error, message, repository, name, email, password, role , showNewUser, refreshKey))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isSaving.value.not() && name.value.isBlank().not() && email.value.isBlank().not() && password.value.length >= 8,
                    content = SaveButtonLabel(isSaving),
                )
            }
            // The message and error are read independently, so both texts appear together if both
            // are set.
            message.value?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            error.value?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
