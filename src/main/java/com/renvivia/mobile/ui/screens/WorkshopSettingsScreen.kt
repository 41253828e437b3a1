/*
 * Renders the workshop settings screen and drives every request it makes through the repository.
 * On first composition it loads the workshop profile, then the notification settings, then starts
 * an update check. After that, user actions edit and save the profile, upload a logo picked from
 * storage, authorize a TV from a scanned QR code, and download, verify and install an app update.
 * All actions report through the shared message and error states shown by StatusSection at the end
 * of the list, and each one clears both before its request. The private helpers at the bottom
 * normalize text, parse the QR payload, hash the download and hand the APK to the system
 * installer.
 */
package com.renvivia.mobile.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renvivia.mobile.R
import com.renvivia.mobile.data.model.AppUpdateManifest
import com.renvivia.mobile.data.model.NotificationSettings
import com.renvivia.mobile.data.model.NotificationSettingsUpdate
import com.renvivia.mobile.data.model.WorkshopSettings
import com.renvivia.mobile.data.model.WorkshopSettingsUpdate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.Section
import com.renvivia.mobile.ui.components.StatusSection
import com.renvivia.mobile.ui.components.UpdateSection
import com.renvivia.mobile.ui.components.WorkshopLogo
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Composes the screen. onWorkers is called unchanged by the team button, so navigation to the
 * workers list is left to the caller.
 */
@Composable
fun WorkshopSettingsScreen(repository: WorkshopRepository, onWorkers: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context so the scanner client is rebuilt only when the context changes. It is
    // restricted to QR codes so other barcode formats are not reported.
    val scanner = remember(context) {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(context, options)
    }
    // Profile fields are held as plain strings with "" for absent values. applySettings maps nulls
    // to "" on the way in, and the save button maps blanks back to null on the way out.
    var workshopName by remember { mutableStateOf("") }
    var legalName by remember { mutableStateOf("") }
    var taxId by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var addressLine by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var province by remember { mutableStateOf("") }
    var postalCode by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }
    var industrialRegistrationNumber by remember { mutableStateOf("") }
    // A null logoUrl means there is no logo; the logo button then reads as adding rather than
    // changing.
    var logoUrl by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    var isLogoUploading by remember { mutableStateOf(false) }
    // The message and error states are kept as MutableState objects, not only as delegated vars.
    // This lets the objects themselves go to WorkshopSettingsItem while this screen reads and
    // writes the same values through message and error.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The notification state is kept as bare MutableState objects for the same sharing reason.
    // Loading starts true, so the first frame shows the notification settings as loading until the
    // LaunchedEffect below finishes that request.
    val notificationSettings = remember { mutableStateOf<NotificationSettings?>(null) }
    val areNotificationSettingsLoading = remember { mutableStateOf(true) }
    val isNotificationSaving = remember { mutableStateOf(false) }
    // Update-check state. A null manifest means nothing to install, either because no check has
    // finished yet or because the last check failed.
    var updateManifest by remember { mutableStateOf<AppUpdateManifest?>(null) }
    var isUpdateCheckLoading by remember { mutableStateOf(false) }
    var updateMessage by remember { mutableStateOf<String?>(null) }
    var isUpdateDownloading by remember { mutableStateOf(false) }

    // Copies a server response into every field, so any unsaved edits in the text fields are
    // replaced. It runs after the initial load, after a logo upload and after a profile save, so
    // the screen always shows what the server returned last.
    fun applySettings(settings: WorkshopSettings) {
        workshopName = settings.workshop_name
        legalName = settings.legal_name.orEmpty()
        taxId = settings.tax_id.orEmpty()
        phone = settings.phone.orEmpty()
        email = settings.email.orEmpty()
        addressLine = settings.address_line.orEmpty()
        city = settings.city.orEmpty()
        province = settings.province.orEmpty()
        postalCode = settings.postal_code.orEmpty()
        country = settings.country.orEmpty()
        industrialRegistrationNumber = settings.industrial_registration_number.orEmpty()
        logoUrl = settings.logo_url
    }

    // GetContent yields a null uri when the picker is dismissed, and then nothing happens. The
    // whole file is read into memory before any coroutine starts.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // If openInputStream returns null, the ?.use chain gives null bytes and the pick is
            // dropped without an error. Only a thrown exception sets error.
            val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                .onFailure { error = it.message ?: "No se pudo abrir el logo." }.getOrNull()
            if (bytes != null) {
                // If the resolver reports no type, the upload is treated as PNG. logoExtension
                // then maps the type to the file extension that is sent along with it.
                val mimeType = context.contentResolver.getType(uri) ?: "image/png"
                // Uploading sets isLogoUploading, which disables the logo button and changes its
                // label. For a jpeg the file name becomes "logo.jpg", and for an unknown type it
                // becomes "logo.png".
                scope.launch {
                    isLogoUploading = true
                    error = null
                    message = null
                    val result = runCatching {
                        repository.uploadWorkshopLogo(bytes, "logo.${mimeType.logoExtension()}", mimeType)
                    }
                    result.onSuccess {
                        applySettings(it)
                        message = "Logo del taller actualizado."
                    }
                    // exceptionOrNull is non-null only on failure, so only one of the success and
                    // error texts is set.
                    result.exceptionOrNull()?.let { throwable ->
                        error = throwable.message ?: "No se pudo subir el logo."
                    }
                    // Reset after either outcome so the logo button becomes usable again.
                    isLogoUploading = false
                }
            }
        }
    }

    // Called with the scanner's raw value. A null value, or one with no recognizable code, sets an
    // error and returns before any request is made.
    fun authorizeTv(rawValue: String?) {
        val code = rawValue?.extractTvCode()
        if (code == null) {
            error = "No encontre un codigo de TV valido en el QR."
            message = null
            return
        }
        // No busy flag is set here, so the scan button stays enabled while authorization is
        // pending.
        scope.launch {
            error = null
            message = null
            runCatching { repository.authorizeTv(code) }
                .onSuccess {
                    message = "TV sincronizada con este taller."
                }
                .onFailure {
                    error = it.message ?: "No se pudo sincronizar la TV."
                }
        }
    }

    // Asks for the manifest of the "android-mobile" channel. isUpdateCheckLoading brackets the
    // request so UpdateSection can show progress.
    fun checkMobileUpdate() {
        scope.launch {
            isUpdateCheckLoading = true
            updateMessage = null
            runCatching { repository.appUpdateManifest("android-mobile") }
                .onSuccess {
                    updateManifest = it
                    updateMessage = null
                }
                .onFailure { throwable ->
                    updateManifest = null
                    // A 404 from the server is read as "no mobile channel configured" and gets its
                    // own text. Any other failure shows the exception message or a generic
                    // fallback.
                    updateMessage = if (throwable is HttpException && throwable.code() == 404) {
                        "No hay canal de actualizaciones configurado para movil."
                    } else {
                        throwable.message ?: "No se pudo comprobar la version."
                    }
                }
            isUpdateCheckLoading = false
        }
    }

    // Downloads the APK named by the manifest, checks its hash, writes it to the cache and opens
    // the installer. Any step that throws ends up as updateMessage.
    fun downloadAndInstallUpdate(manifest: AppUpdateManifest) {
        scope.launch {
            isUpdateDownloading = true
            updateMessage = null
            runCatching {
                val bytes = repository.downloadApk(manifest.apk_url)
                val actualSha256 = bytes.sha256Hex()
                // The comparison ignores case and trims the manifest value. For example, an
                // uppercase digest with a trailing newline still matches the lowercase hex from
                // sha256Hex. On a mismatch the file is never written.
                if (!actualSha256.equals(manifest.sha256.trim(), ignoreCase = true)) {
                    throw IllegalStateException("El SHA-256 del APK no coincide. Descarga cancelada.")
                }
                // The write runs on the IO dispatcher. The fixed name means each download
                // overwrites the previous update.apk in the cache directory.
                val apkFile = withContext(Dispatchers.IO) {
                    File(context.cacheDir, "update.apk").apply { writeBytes(bytes) }
                }
                // This throws when installs from this app are not yet allowed, so that case is
                // reported through onFailure and not as success.
                context.openApkInstaller(apkFile)
            }
                .onSuccess {
                    updateMessage = "APK verificado. Android abrira el instalador si tiene permisos."
                }
                .onFailure { throwable ->
                    updateMessage = throwable.message ?: "No se pudo preparar la actualizacion."
                }
            // Reset after either outcome so the install action becomes available again.
            isUpdateDownloading = false
        }
    }

    // Runs once when the screen enters composition. The two loads run one after the other inside
    // this coroutine.
    LaunchedEffect(Unit) {
        isLoading = true
        runCatching { repository.workshopSettings() }
            .onSuccess { applySettings(it) }
            .onFailure { error = it.message }
        isLoading = false
        areNotificationSettingsLoading.value = true
        runCatching { repository.notificationSettings() }
            .onSuccess { notificationSettings.value = it }
            .onFailure { error = it.message ?: "No se pudo cargar el estado de recordatorios." }
        areNotificationSettingsLoading.value = false
        // This starts its own coroutine, so the effect ends without waiting for the update check.
        checkMobileUpdate()
    }

    WorkshopScreen("Ajustes", "Taller, equipo y TV", content = {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Section("Perfil del taller") {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Card {
                            WorkshopLogo(logoUrl = logoUrl, modifier = Modifier.size(76.dp))
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Logo del taller", fontWeight = FontWeight.Bold)
                            Text("Se usa en avisos internos y documentos generados desde el backend.", color = colorResource(R.color.text_secondary))
                            Button(
                                onClick = { logoPicker.launch("image/*") },
                                enabled = !isLogoUploading && !isSaving,
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text(if (isLogoUploading) "Subiendo" else if (logoUrl == null) "Anadir logo" else "Cambiar logo")
                            }
                        }
                    }

                    // Every profile field is disabled while loading or saving, so no edit can be
                    // made while a response is about to overwrite the fields through
                    // applySettings.
                    TextField(
                        value = workshopName,
                        onValueChange = { workshopName = it },
                        label = { Text("Nombre") },
                        enabled = !isLoading && !isSaving,
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    TextField(
                        value = legalName,
                        onValueChange = { legalName = it },
                        label = { Text("Razon social") },
                        enabled = !isLoading && !isSaving,
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    TextField(
                        value = taxId,
                        onValueChange = { taxId = it },
                        label = { Text("CIF/NIF") },
                        enabled = !isLoading && !isSaving,
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    TextField(
                        value = industrialRegistrationNumber,
                        onValueChange = { industrialRegistrationNumber = it },
                        label = { Text("Registro municipal") },
                        enabled = !isLoading && !isSaving,
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    TextField(
                        value = addressLine,
                        onValueChange = { addressLine = it },
                        label = { Text("Direccion") },
                        enabled = !isLoading && !isSaving,
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    // City and postal code share a row; the postal code gets a fixed width and the
                    // city takes the rest.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        TextField(
                            value = city,
                            onValueChange = { city = it },
                            label = { Text("Ciudad") },
                            enabled = !isLoading && !isSaving,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.weight(1f)
                        )
                        TextField(
                            value = postalCode,
                            onValueChange = { postalCode = it },
                            label = { Text("CP") },
                            enabled = !isLoading && !isSaving,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.width(112.dp)
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        TextField(
                            value = province,
                            onValueChange = { province = it },
                            label = { Text("Provincia") },
                            enabled = !isLoading && !isSaving,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.weight(1f)
                        )
                        TextField(
                            value = country,
                            onValueChange = { country = it },
                            label = { Text("Pais") },
                            enabled = !isLoading && !isSaving,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        TextField(
                            value = phone,
                            onValueChange = { phone = it },
                            label = { Text("Telefono") },
                            enabled = !isLoading && !isSaving,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.weight(1f)
                        )
                        TextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("Email") },
                            enabled = !isLoading && !isSaving,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Sends every field on each save. workshop_name goes as typed, even if empty.
                    // The others are trimmed, and blanks become null. For example, "  Calle 1 " is
                    // sent as "Calle 1", and "   " is sent as null.
                    Button(
                        onClick = {
                            scope.launch {
                                isSaving = true
                                error = null
                                message = null
                                val result = runCatching {
                                    repository.updateWorkshopSettings(
                                        WorkshopSettingsUpdate(
                                            workshop_name = workshopName,
                                            legal_name = legalName.blankToNull(),
                                            tax_id = taxId.blankToNull(),
                                            phone = phone.blankToNull(),
                                            email = email.blankToNull(),
                                            address_line = addressLine.blankToNull(),
                                            city = city.blankToNull(),
                                            province = province.blankToNull(),
                                            postal_code = postalCode.blankToNull(),
                                            country = country.blankToNull(),
                                            industrial_registration_number = industrialRegistrationNumber.blankToNull()
                                        )
                                    )
                                }
                                result.onSuccess {
                                    // The server's copy replaces the local fields, so any
                                    // normalization the server applies shows up at once.
                                    applySettings(it)
                                    message = "Perfil del taller actualizado."
                                }
                                result.onFailure { throwable ->
                                    error = throwable.message ?: "No se pudo actualizar el perfil."
                                }
                                isSaving = false
                            }
                        },
                        enabled = !isLoading && !isSaving,
                        modifier = Modifier.padding(vertical = 8.dp)
                    ) { Text(if (isSaving) "Guardando..." else "Guardar perfil") }
                }
            }
            item {
                Section("TV del taller") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Status is cleared before scanning starts. startScan returns a Play
                        // services task whose listeners route a scanned value to authorizeTv and a
                        // scanner failure to error.
                        Button(
                            onClick = {
                                error = null
                                message = null
                                scanner.startScan()
                                    .addOnSuccessListener { barcode -> authorizeTv(barcode.rawValue) }
                                    .addOnFailureListener { throwable ->
                                        error = throwable.message ?: "No se pudo abrir la camara QR."
                                    }
                            },
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text("Escanear QR de TV")
                        }
                    }
                    Text("Abre la URL de emparejamiento en la TV y escanea el QR con esta app.")
                }
            }
            // Receives the shared state objects and scope, so notification changes made there show
            // up in this screen's status and loading state.
            item { WorkshopSettingsItem(areNotificationSettingsLoading, notificationSettings, scope, repository, isNotificationSaving, errorState, messageState) }
            item {
                // Passes function references. onInstall receives the manifest the section was
                // given, so an install always uses the manifest from the latest successful check.
                UpdateSection(
                    title = "Actualizaciones",
                    manifest = updateManifest,
                    message = updateMessage,
                    isLoading = isUpdateCheckLoading,
                    isDownloading = isUpdateDownloading,
                    onCheck = ::checkMobileUpdate,
                    onInstall = ::downloadAndInstallUpdate
                )
            }
            item {
                Section("Equipo") {
                    Button(onClick = onWorkers, shape = RoundedCornerShape(12.dp)) { Text("Operarios") }
                }
            }
            // Last in the list; shows whichever message or error the most recent action set.
            item { StatusSection(message, error) }
        }
    })
}

/**
 * Trims first, then returns null if nothing is left. For example, "  " gives null and " a " gives
 * "a".
 */
internal fun String.blankToNull(): String? = trim().takeIf { it.isNotBlank() }

/**
 * The checks run in order, so the first matching reason wins. A ready state is reported before any
 * disabled flag. With every flag true but send_email_ready false, the label falls through to "No
 * disponible".
 */
internal fun NotificationSettings?.emailStatusLabel(): String = when {
    this == null -> "No disponible"
    send_email_ready -> "Listo para enviar"
    !overdue_email_enabled -> "Desactivado por taller"
    !email_enabled -> "Servidor desactivado"
    !smtp_configured -> "SMTP pendiente"
    else -> "No disponible"
}

/**
 * Only jpeg and webp get their own extensions. Every other type, including the "image/png"
 * default, maps to "png".
 */
private fun String.logoExtension(): String = when (this) {
    "image/jpeg" -> "jpg"
    "image/webp" -> "webp"
    else -> "png"
}

// Prefers the "code" query parameter of a pairing URL, otherwise the first code-like token.
private fun String.extractTvCode(): String? {
    // The code query parameter is tried first. getQueryParameter throws on opaque URIs, and
    // runCatching turns that into null so the regex fallback still runs.
    val value = trim()
    return runCatching { Uri.parse(value).getQueryParameter("code") }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: Regex("[A-Z0-9]{6,12}").find(value.uppercase())?.value
}

/**
 * Each digest byte is formatted as two lowercase hex digits; Formatter treats negative bytes as
 * unsigned. A SHA-256 digest always gives 64 characters.
 */
private fun ByteArray.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

/**
 * Requires that the app may request package installs. If it may not, it opens this package's
 * "unknown sources" settings page and throws, so the user has to allow it and retry.
 */
private fun Context.openApkInstaller(apkFile: File) {
    if (!packageManager.canRequestPackageInstalls()) {
        val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(settingsIntent)
        throw IllegalStateException("Activa 'Instalar apps desconocidas' para MotorDesk y vuelve a intentarlo.")
    }
    // The authority is the package name plus ".fileprovider", and it must match a FileProvider
    // declared for that authority; otherwise getUriForFile throws.
    val apkUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
    // The read-URI grant lets the installer open the cached file through the content URI.
    // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a Context that is not an Activity.
    val installIntent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(apkUri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(installIntent)
}

/**
 * A callable object that sets the workshop's overdue-email flag. It writes the same scope, status
 * and notification state objects the screen created, so its results appear in the shared status
 * area.
 */
internal class OverdueEmailToggle(
    private val scope: CoroutineScope,
    private val isNotificationSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val repository: WorkshopRepository,
    private val notificationSettings: MutableState<NotificationSettings?>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Each call launches its own request and sends only overdue_email_enabled.
        // isNotificationSaving brackets the request.
        scope.launch {
            isNotificationSaving.value = true
            error.value = null
            message.value = null
            runCatching { repository.updateNotificationSettings(NotificationSettingsUpdate(overdue_email_enabled = enabled)) }
                .onSuccess {
                    // The whole settings object is replaced with the server's response, so other
                    // notification flags also refresh.
                    notificationSettings.value = it
                    // The text follows the flag the server returned, not the value requested, so
                    // it reports what actually took effect.
                    message.value = if (it.overdue_email_enabled) {
                        "Recordatorios de atrasos activados para el taller."
                    } else {
                        "Recordatorios de atrasos desactivados para el taller."
                    }
                }
                .onFailure {
                    error.value = it.message ?: "No se pudo actualizar recordatorios."
                }
            // Reset after either outcome so the toggle can be used again.
            isNotificationSaving.value = false
        }
    }
}
