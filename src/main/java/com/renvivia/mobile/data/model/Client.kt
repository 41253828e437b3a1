/*
 * Holds a client record, with nullable phone, email and notes.
 */
package com.renvivia.mobile.data.model

data class Client(
    val id: Int,
    val reference: String,
    val name: String,
    val phone: String?,
    val email: String?,
    val notes: String?,
    val vehicle_count: Int
)
