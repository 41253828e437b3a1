/*
 * Holds a user account with its role and active flag; no field is nullable.
 */
package com.renvivia.mobile.data.model

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val role: UserRole,
    val active: Boolean,
)
