/*
 * Every field defaults to null, so a caller can name just the fields it sets.
 */
package com.renvivia.mobile.data.model

data class ClientUpdate(
    val reference: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null
)
