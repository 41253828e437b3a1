/*
 * Workshop profile record in which only id and workshop_name are non-null, while every contact,
 * address and registration field, and logo_url, may be null.
 */
package com.renvivia.mobile.data.model

data class WorkshopSettings(
    val id: Int,
    val workshop_name: String,
    val legal_name: String?,
    val tax_id: String?,
    val phone: String?,
    val email: String?,
    val address_line: String?,
    val city: String?,
    val province: String?,
    val postal_code: String?,
    val country: String?,
    val industrial_registration_number: String?,
    val logo_url: String?
)
