/*
 * Vehicle fields without id or status; plate, brand and model cannot be null.
 */
package com.renvivia.mobile.data.model

data class VehicleCreate(
    val client_id: Int?,
    val license_plate: String,
    val brand: String,
    val model: String,
    val year: Int?,
    val vin: String?,
    val customer_name: String?,
)
