/*
 * Holds one vehicle deposit receipt as a fixed record: the workshop issuing it, the customer, the
 * vehicle and its condition on entry (mileage, fuel level, damage, four side photos), the
 * requested service and budget choice, the customer signature, and the data protection clause text
 * and version that was accepted.
 */
package com.renvivia.mobile.data.model

/**
 * Being a data class, equality, hashing and copy cover every property listed here. All timestamps
 * stay as raw strings, unparsed.
 */
data class DepositReceipt(
    val id: Int,
    val vehicle_id: Int,
    val created_by_user_id: Int?,
    val workshop_name: String,
    val workshop_legal_name: String?,
    val workshop_tax_id: String?,
    val workshop_phone: String?,
    val workshop_email: String?,
    val workshop_address: String?,
    val workshop_industrial_registration_number: String?,
    val workshop_logo_url: String?,
    val customer_name: String,
    val customer_document_id: String,
    val customer_phone: String,
    val customer_email: String,
    val vehicle_brand: String,
    val vehicle_model: String,
    val vehicle_license_plate: String,
    val vehicle_vin: String?,
    val entry_mileage: Int,
    val fuel_level: FuelLevel,
    val damage_notes: String?,
    val damage_marks: String?,
    val front_photo_url: String,
    val rear_photo_url: String,
    val left_photo_url: String,
    val right_photo_url: String,
    val service_request: String,
    val budget_choice: DepositBudgetChoice,
    val received_at: String,
    val expected_delivery_at: String?,
    val customer_signature: String,
    val data_protection_clause_version: String,
    val data_protection_clause: String,
    val data_protection_accepted_at: String,
    val created_at: String,
)
