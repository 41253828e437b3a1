/*
 * One vehicle record with an id and status; client link, year, VIN and client reference and name
 * may be null.
 */
package com.renvivia.mobile.data.model

data class Vehicle(
    val id: Int,
    val client_id: Int?,
    val license_plate: String,
    val brand: String,
    val model: String,
    val year: Int?,
    val vin: String?,
    val customer_name: String,
    val status: String,
    val client_reference: String?,
    val client_name: String?,
)
