/*
 * Carries the plate and VIN read from a document, either possibly null.
 */
package com.renvivia.mobile.ocr

data class VehicleDocumentData(
    val licensePlate: String?,
    val vin: String?,
    val documentType: VehicleDocumentType,
)
