/*
 * Update form of the workshop settings fields, each optional with a null default; it has no id or
 * logo_url, so neither can be set through it.
 */
package com.renvivia.mobile.data.model

data class WorkshopSettingsUpdate(
    val workshop_name: String? = null,
    val legal_name: String? = null,
    val tax_id: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val address_line: String? = null,
    val city: String? = null,
    val province: String? = null,
    val postal_code: String? = null,
    val country: String? = null,
    val industrial_registration_number: String? = null
)
