/*
 * Renders an editable company profile form for a workshop and saves it through the repository.
 * Each field's current text lives in caller-owned MutableState holders: typing writes straight
 * into them, and saving reads them back. The Save button starts a coroutine in the supplied scope
 * that runs saveWorkshopSettings. That function builds one WorkshopSettingsUpdate, sends it, and
 * on success overwrites every holder with the server's values, including the logo URL, which the
 * form never sends. Picking a logo only launches the supplied picker, and the busy flags are read
 * here to disable buttons and change their captions.
 */
package com.renvivia.mobile.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.WorkshopSettingsUpdate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.theme.workshopMuted
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Form content for a ColumnScope host such as a card. It keeps no state of its own and reads and
 * writes the MutableState holders passed in, so the caller owns those holders and their lifetime.
 */
private class WorkshopSettingsCardContent(
    private val logoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val workshopName: MutableState<String>,
    private val legalName: MutableState<String>,
    private val taxId: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val addressLine: MutableState<String>,
    private val city: MutableState<String>,
    private val postalCode: MutableState<String>,
    private val province: MutableState<String>,
    private val country: MutableState<String>,
    private val industrialRegistrationNumber: MutableState<String>,
    private val logoUrl: MutableState<String>,
    private val isLogoUploading: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>
) {
    /**
     * Draws the fields in a fixed order directly into the caller's column. The columnScope
     * argument is not read. The weight modifiers inside each Row resolve against that Row's own
     * scope, so each paired field takes half of the width left after the 8.dp gap.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        SectionLabel("Datos de empresa")
        // The name is the only field flagged as invalid when blank. This uses the same isBlank
        // test that keeps the Save button disabled, so a name of only spaces both shows the error
        // and blocks saving.
        OutlinedTextField(
            value = workshopName.value,
            onValueChange = { workshopName.value = it },
            label = { NameLabel() },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            isError = workshopName.value.isBlank()
        )
        OutlinedTextField(
            value = legalName.value,
            onValueChange = { legalName.value = it },
            label = { LegalNameLabel() },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every edit is uppercased with Locale.ROOT so the result does not depend on the
            // device language. For example, typing "b1234567x" stores "B1234567X", and that
            // uppercased text is what gets saved.
            OutlinedTextField(
                value = taxId.value,
                onValueChange = { taxId.value = it.uppercase(Locale.ROOT) },
                label = { TaxIdLabel() },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // KeyboardType.Phone only picks the on-screen keyboard. Any text, including letters
            // pasted in, is still stored unchanged.
            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it },
                label = { PhoneLabel() },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.weight(1f)
            )
        }
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { EmailLabel() },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = addressLine.value,
            onValueChange = { addressLine.value = it },
            label = { AddressLabel() },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = city.value,
                onValueChange = { city.value = it },
                label = { CityLabel() },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = postalCode.value,
                onValueChange = { postalCode.value = it },
                label = { PostalCodeLabel() },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = province.value,
                onValueChange = { province.value = it },
                label = { ProvinceLabel() },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = country.value,
                onValueChange = { country.value = it },
                label = { CountryLabel() },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }
        OutlinedTextField(
            value = industrialRegistrationNumber.value,
            onValueChange = { industrialRegistrationNumber.value = it },
            label = { IndustrialRegistrationLabel() },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // An empty or whitespace-only URL counts as no logo and shows the "not configured" text.
        // Any other value is shown raw after "Logo: ".
        logoUrl.value.takeIf { value -> value.isNotBlank() }?.let { value ->
            Text("Logo: $value", color = workshopMuted)
        } ?: Text("Logo sin configurar.", color = workshopMuted)
        OutlinedButton(
            enabled = !isLogoUploading.value,
            onClick = { logoPicker.launch("image/*") },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The caption reads the same flag that disables the button, so the text and the
            // enabled state change together.
            WorkshopSettingsLogoUploadContent(isLogoUploading)
        }
        // Saving needs three things at once: loading has finished, no save is running, and the
        // name is not blank. For example, if isLoading is false, isSaving is false and the name is
        // "  ", the button stays disabled because the trimmed name is empty.
        Button(
            enabled = !isLoading.value && !isSaving.value && workshopName.value.isNotBlank(),
            onClick = {
                scope.launch {
                    // Arguments are positional, and province comes before postalCode to match the
                    // function's parameter order. Both have the same type, so swapping them would
                    // still compile but save each value into the other field.
                    saveWorkshopSettings(
                        isSaving,
                        error,
                        message,
                        repository,
                        workshopName,
                        legalName,
                        taxId,
                        phone,
                        email,
                        addressLine,
                        city,
                        province,
                        postalCode,
                        country,
                        industrialRegistrationNumber,
                        logoUrl
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The caption switches to the in-progress text while isSaving is true. That is the
            // same window in which the button is disabled.
            WorkshopSettingsSaveContent(isSaving)
        }
    }
}

/**
 * Fixed Spanish captions, one for each field label.
 */
@Composable private fun NameLabel() = Text("Nombre")
@Composable private fun LegalNameLabel() = Text("Razon social")
@Composable private fun TaxIdLabel() = Text("CIF/NIF")
@Composable private fun PhoneLabel() = Text("Telefono")
@Composable private fun EmailLabel() = Text("Email")
@Composable private fun AddressLabel() = Text("Direccion")
@Composable private fun CityLabel() = Text("Ciudad")
@Composable private fun PostalCodeLabel() = Text("CP")
@Composable private fun ProvinceLabel() = Text("Provincia")
@Composable private fun CountryLabel() = Text("Pais")
@Composable private fun IndustrialRegistrationLabel() = Text("Registro municipal")

/**
 * Takes the state holder rather than a Boolean, so the caption reads the value while composing and
 * updates when the flag changes.
 */
@Composable
private fun WorkshopSettingsLogoUploadContent(isLogoUploading: MutableState<Boolean>) {
    Text(if (isLogoUploading.value) "Subiendo" else "Cambiar logo")
}

@Composable
private fun WorkshopSettingsSaveContent(isSaving: MutableState<Boolean>) {
    Text(if (isSaving.value) "Guardando..." else "Guardar perfil")
}

// Blank optional fields are sent as null; the form is refilled from the server's answer.
private suspend fun saveWorkshopSettings(
    isSaving: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    repository: WorkshopRepository,
    workshopName: MutableState<String>,
    legalName: MutableState<String>,
    taxId: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    addressLine: MutableState<String>,
    city: MutableState<String>,
    province: MutableState<String>,
    postalCode: MutableState<String>,
    country: MutableState<String>,
    industrialRegistrationNumber: MutableState<String>,
    logoUrl: MutableState<String>,
) {
    // Both the error and the success message are cleared before the request, so after a save only
    // the outcome of that save is shown. isSaving is set first so the Save button disables for the
    // whole call.
    isSaving.value = true
    error.value = null
    message.value = null
    // runCatching turns any exception from the repository call into the onFailure branch, so the
    // function itself does not throw.
    runCatching {
        // The name is sent as typed, without blank conversion; the Save button only allows this
        // call when it is not blank. The logo URL is not part of the update.
        repository.updateWorkshopSettings(
            WorkshopSettingsUpdate(
                workshop_name = workshopName.value,
                legal_name = legalName.value.blankToNull(),
                tax_id = taxId.value.blankToNull(),
                phone = phone.value.blankToNull(),
                email = email.value.blankToNull(),
                address_line = addressLine.value.blankToNull(),
                city = city.value.blankToNull(),
                province = province.value.blankToNull(),
                postal_code = postalCode.value.blankToNull(),
                country = country.value.blankToNull(),
                industrial_registration_number = industrialRegistrationNumber.value.blankToNull(),
            )
        )
    }.onSuccess {
        // The server's response, not the typed text, becomes the form's content. Null optional
        // fields come back as empty strings, so a field cleared and saved shows as empty, not
        // "null".
        workshopName.value = it.workshop_name
        legalName.value = it.legal_name.orEmpty()
        taxId.value = it.tax_id.orEmpty()
        phone.value = it.phone.orEmpty()
        email.value = it.email.orEmpty()
        addressLine.value = it.address_line.orEmpty()
        city.value = it.city.orEmpty()
        province.value = it.province.orEmpty()
        postalCode.value = it.postal_code.orEmpty()
        country.value = it.country.orEmpty()
        industrialRegistrationNumber.value = it.industrial_registration_number.orEmpty()
        // The logo URL is refreshed from the response even though it was not sent. A logo changed
        // on the server in the meantime therefore appears after any successful save.
        logoUrl.value = it.logo_url.orEmpty()
        message.value = "Perfil del taller actualizado."
    }.onFailure { error.value = it.message ?: "No se pudo actualizar el perfil." }
    // This runs after either branch, so the Save button and its caption return to normal whether
    // the save succeeded or failed.
    isSaving.value = false
}
