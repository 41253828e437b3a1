/*
 * Gathers a vehicle's deposit receipt: customer contacts, entry mileage, fuel level, damage notes,
 * four photo URLs, service request, budget choice, signature and data protection acceptance.
 */
package com.renvivia.mobile.data.model

/**
 * Only received_at has a default (null), so every other argument, nullable or not, must be passed.
 */
data class DepositReceiptCreate(
    val vehicle_id: Int,
    val customer_name: String,
    val customer_document_id: String,
    val customer_phone: String,
    val customer_email: String,
    val entry_mileage: Int?,
    val fuel_level: FuelLevel,
    val damage_notes: String?,
    val damage_marks: String?,
    val front_photo_url: String,
    val rear_photo_url: String,
    val left_photo_url: String,
    val right_photo_url: String,
    val service_request: String,
    val budget_choice: DepositBudgetChoice,
    val received_at: String? = null,
    val expected_delivery_at: String?,
    val customer_signature: String,
    val data_protection_accepted: Boolean
)
