/*
 * Carries a new client's fields; only name is non-null, and reference may be null.
 */
package com.renvivia.mobile.data.model

data class ClientCreate(
    val reference: String?,
    val name: String,
    val phone: String?,
    val email: String?,
    val notes: String?
)
