/*
 * Document kinds the OCR can detect, each with a display label.
 */
package com.renvivia.mobile.ocr

enum class VehicleDocumentType(val label: String) {
    Auto("Documento sin clasificar"),
    RegistrationCertificate("Permiso de circulacion"),
    TechnicalSheet("Ficha tecnica"),
}
