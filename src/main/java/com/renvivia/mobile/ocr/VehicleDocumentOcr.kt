/*
 * Turns raw OCR text into vehicle data. The text is first normalized to uppercase unaccented
 * letters, digits and single spaces, and every later pattern relies on that form. It is then
 * classified by keyword phrases, and that type decides which labels the VIN search trusts.
 */
package com.renvivia.mobile.ocr

import java.text.Normalizer
import java.util.Locale

fun extractVehicleDocumentData(text: String): VehicleDocumentData {
    val normalized = normalizeOcrText(text)
    val documentType = detectDocumentType(normalized)

    return VehicleDocumentData(
        licensePlate = findLicensePlate(normalized),
        vin = findVin(normalized, documentType),
        documentType = documentType
    )
}

/**
 * NFD splits accented letters, so removing combining marks turns "INSPECCIÓN" into "INSPECCION".
 * Punctuation becomes spaces, so "N.I.V." reads as "N I V", which the VIN labels accept.
 */
private fun normalizeOcrText(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .uppercase(Locale.ROOT)
        .replace(Regex("[\\t\\r\\n]+"), " ")
        .replace(Regex("[^A-Z0-9\\s]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

private fun detectDocumentType(normalized: String): VehicleDocumentType =
    when {
        // Technical-sheet phrases are checked first, so text holding both kinds of phrase counts
        // as TechnicalSheet.
        normalized.contains("TARJETA INSPECCION TECNICA") ||
            normalized.contains("FICHA TECNICA") ||
            normalized.contains("INSPECCION TECNICA DE VEHICULOS") -> VehicleDocumentType.TechnicalSheet
        normalized.contains("PERMISO DE CIRCULACION") ||
            normalized.contains("CERTIFICADO DE MATRICULACION") ||
            normalized.contains("DIRECCION GENERAL DE TRAFICO") -> VehicleDocumentType.RegistrationCertificate
        else -> VehicleDocumentType.Auto
    }

private fun findLicensePlate(normalized: String): String? {
    // Four digits then three letters with vowels excluded; the older letter-digit-letter form is
    // accepted only after a label.
    val currentPlate = "[0-9]{4}\\s?[B-DF-HJ-NP-TV-Z]{3}"
    val legacyPlate = "[A-Z]{1,2}\\s?[0-9]{4}\\s?[A-Z]{1,2}"
    // A labeled match wins, then the first standalone current-style plate, spaces dropped; e.g.
    // "MATRICULA 1234 BCD" gives "1234BCD".
    val labeledPlate = Regex("(?:MATRICULA|NUMERO DE MATRICULA|N MATRICULA|PLACA)\\s+($currentPlate|$legacyPlate)")
        .find(normalized)
        ?.groupValues
        ?.get(1)

    // The last fallback rejoins a plate split by spaces, e.g. "12 34 BCD" becomes "1234BCD".
    return (labeledPlate ?: Regex("\\b$currentPlate\\b").find(normalized)?.value)
        ?.replace(" ", "")
        ?: Regex("\\b[0-9]( ?[0-9]){3} ?[B-DF-HJ-NP-TV-Z]( ?[B-DF-HJ-NP-TV-Z]){2}\\b").find(normalized)?.value?.replace(" ", "")
}

private fun findVin(
    normalized: String,
    documentType: VehicleDocumentType,
): String? {
    // Seventeen characters with no I, O or Q.
    val vinPattern = "[A-HJ-NPR-Z0-9]{17}"
    val labelPattern = when (documentType) {
        VehicleDocumentType.TechnicalSheet ->
            "(?:BASTIDOR|NUMERO DE BASTIDOR|N\\s*I\\s*V|V\\s*I\\s*N|IDENTIFICACION DEL VEHICULO)"
        // A lone "E" also counts as a label here.
        VehicleDocumentType.RegistrationCertificate ->
            "(?:E\\s+NUMERO DE IDENTIFICACION|\\bE\\b|NUMERO DE IDENTIFICACION|BASTIDOR|N\\s*I\\s*V|V\\s*I\\s*N)"
        VehicleDocumentType.Auto ->
            "(?:BASTIDOR|NUMERO DE BASTIDOR|NUMERO DE IDENTIFICACION|N\\s*I\\s*V|V\\s*I\\s*N)"
    }

    // Takes up to 34 characters after the label, strips spaces and keeps the first 17, e.g. "VIN
    // WVWZZZ 1JZ3W386752 KM" gives "WVWZZZ1JZ3W386752". If fewer than 17 remain, it falls back to
    // the first unlabeled 17-character run.
    return Regex("$labelPattern\\s+([A-HJ-NPR-Z0-9\\s]{17,34})")
        .find(normalized)
        ?.groupValues
        ?.get(1)
        ?.replace(Regex("\\s+"), "")
        ?.let { Regex("^$vinPattern").find(it)?.value }
        ?: Regex("\\b$vinPattern\\b").find(normalized)?.value
}
