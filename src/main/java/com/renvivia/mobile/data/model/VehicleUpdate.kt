/*
 * Optional vehicle fields, each null by default; unlike VehicleCreate it also carries status, but
 * no id.
 */
package com.renvivia.mobile.data.model

data class VehicleUpdate(
    val client_id: Int? = null,
    val license_plate: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val vin: String? = null,
    val customer_name: String? = null,
    val status: String? = null,
)
