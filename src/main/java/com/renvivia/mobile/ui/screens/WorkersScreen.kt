/*
 * Team administration: the screen lists the workshop's users, adds one, and changes a user's role,
 * active flag, name, e-mail or password. WorkersScreen owns all state as MutableState holders and
 * passes the holders themselves down, so WorkerRow and SaveWorkerAction write the shared error and
 * message directly. Each successful change or creation bumps refreshKey, which restarts the load
 * effect and replaces the list with the server's copy. No row edits the list locally.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserCreate
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.model.UserUpdate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.navigation.readableRole
import com.renvivia.mobile.ui.theme.workshopMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun WorkersScreen(repository: WorkshopRepository, onBack: () -> Unit) {
    // Coroutines started here live as long as the screen, not as long as a single row.
    val scope = rememberCoroutineScope()
    // These are plain holders rather than by-delegates, so the same objects can be passed to
    // children and written there.
    val users = remember { mutableStateOf<List<User>>(emptyList()) }
    val showNewUser = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(UserRole.Mechanic) }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val refreshKey = remember { mutableIntStateOf(0) }

    // Every change bumps refreshKey, so the list is read again from the server.
    LaunchedEffect(refreshKey.intValue) {
        // Success replaces the whole list; a failure leaves the previous list in place and shows
        // the error.
        runCatching { repository.users() }
            .onFailure { if (it is CancellationException) throw it } // a newer load replaced this one
            .onSuccess { users.value = it }
            .onFailure { error.value = it.message ?: "No se pudo cargar el equipo." }
    }

    WorkshopScreen(title = "Equipo", subtitle = "Usuarios y roles del taller", onBack = onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The header item gets the same state holders as the rows, so the form and the rows
            // share one error, one message and one refreshKey.
            item { WorkersItemContent(scope, repository, showNewUser, name, email, password, role, isSaving, error, message, refreshKey)(this) }
            // The list is read once, so count, keys and rows all index the same snapshot.
            val list = users.value
            items(
                count = list.size,
                key = WorkerItemKey({ (it as User).id }, list),
                contentType = WorkerItemContentType(NullContentType, list),
            ) { index -> WorkerRow(list[index], scope, repository, error, message, refreshKey) }
        }
    }
}

@Composable
private fun WorkerRow(
    user: User,
    scope: CoroutineScope,
    repository: WorkshopRepository,
    error: MutableState<String?>,
    message: MutableState<String?>,
    refreshKey: MutableIntState,
) {
    // Runs one change of this user; the list reloads after it succeeds.
    fun change(done: String, block: suspend () -> User) {
        // Launched in the screen's scope, so a change keeps running if its row scrolls out of the
        // LazyColumn.
        scope.launch {
            // Both texts are cleared first, so only the outcome of the latest change is shown.
            error.value = null
            message.value = null
            // On success the message uses the name from the server's answer, so a role change
            // shows that user's name followed by rol cambiado. The reload follows.
            runCatching { block() }
                .onSuccess { message.value = "${it.name}: $done"; refreshKey.intValue++ }
                .onFailure { error.value = it.message ?: "No se pudo actualizar el trabajador." }
        }
    }
    WorkshopCard {
        Text(user.name, fontWeight = FontWeight.SemiBold)
        Text("${user.email} - ${if (user.active) "Activo" else "Inactivo"}", color = workshopMuted)
        // UserRolePicker calls back only for a different role, so tapping the current one sends
        // nothing.
        UserRolePicker(selected = user.role) { change("rol cambiado.") { repository.updateUserRole(user.id, it) } }
        // Sends the opposite of the active flag this row shows; the button label and the
        // accessibility text come from the same flag.
        OutlinedButton(
            onClick = { change(if (user.active) "desactivado." else "activado.") { repository.updateUserActive(user.id, !user.active) } },
            modifier = Modifier.semantics { contentDescription = "${if (user.active) "Desactivar" else "Activar"} ${user.email}" },
        ) { Text(if (user.active) "Desactivar" else "Activar") }
        // Name, e-mail or a new password (blank keeps it; else 8+ as on creation); only what changed is sent.
        val editing = remember { mutableStateOf(false) }
        // Keyed on user, so when a reload brings a user not equal to the previous one, the fields
        // reset to the server's values and the password empties.
        val name = remember(user) { mutableStateOf(user.name) }
        val email = remember(user) { mutableStateOf(user.email) }
        val password = remember(user) { mutableStateOf("") }
        // A blank password means no change, so an empty field passes; abc is too short, and any 8
        // characters pass.
        val passwordTooShort = password.value.isNotBlank() && password.value.length < 8
        OutlinedButton(
            onClick = { editing.value = !editing.value },
            modifier = Modifier.semantics { contentDescription = "Editar ${user.email}" },
        ) { Text(if (editing.value) "Cerrar edicion" else "Editar datos") }
        if (editing.value) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = nameLabel(), singleLine = true)
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = emailLabel(), singleLine = true)
            OutlinedTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Nueva contrasena (vacia: sin cambio)") },
                singleLine = true, isError = passwordTooShort,
            )
            // Trimmed fields equal to the current value become null, so a name that only gained
            // spaces is not sent. The password is sent untrimmed, and a whitespace-only one counts
            // as blank. The form closes only after updateUser returns, so on failure it stays open
            // with the typed values. Saving with nothing changed sends an update with all three
            // fields null.
            Button(
                onClick = {
                    val update = UserUpdate(
                        name = name.value.trim().takeIf { it != user.name },
                        email = email.value.trim().takeIf { it != user.email },
                        password = password.value.ifBlank { null },
                    )
                    change("datos actualizados.") { repository.updateUser(user.id, update).also { editing.value = false } }
                },
                enabled = name.value.isNotBlank() && email.value.isNotBlank() && !passwordTooShort,
            ) { Text("Guardar datos") }
        }
    }
}

@Composable
internal fun UserRolePicker(selected: UserRole, onSelect: (UserRole) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        UserRole.entries.forEach { option ->
            FilterChip(selected = option == selected, onClick = { if (option != selected) onSelect(option) }, label = { Text(option.readableRole()) })
        }
    }
}

/**
 * The lambda reads showNewUser during composition, so the label follows each toggle without
 * building a new lambda.
 */
internal fun NewUserButtonLabel(showNewUser: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { Text(if (showNewUser.value) "Cerrar formulario" else "Anadir trabajador") }

internal fun nameLabel(): @Composable () -> Unit = { Text("Nombre") }

internal fun emailLabel(): @Composable () -> Unit = { Text("Email") }

internal fun passwordLabel(): @Composable () -> Unit = { Text("Contrasena (minimo 8)") }

/**
 * A suspend function object that the form calls from a coroutine. It reads the form's holders when
 * invoked, so it sends whatever was typed at that moment.
 */
internal class SaveWorkerAction(
    private val isSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val repository: WorkshopRepository,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val role: MutableState<UserRole>,
    private val showNewUser: MutableState<Boolean>,
    private val refreshKey: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // isSaving is set before the request and cleared after either outcome.
        isSaving.value = true
        error.value = null
        message.value = null
        // Name and e-mail are trimmed; the password goes as typed.
        runCatching { repository.createUser(UserCreate(name.value.trim(), email.value.trim(), password.value, role.value)) }
            .onSuccess {
                message.value = "Trabajador ${it.name} creado."
                name.value = ""
                email.value = ""
                password.value = ""
                showNewUser.value = false
                refreshKey.intValue++
            }
            .onFailure { error.value = it.message ?: "No se pudo crear el trabajador." }
        isSaving.value = false
    }
}
