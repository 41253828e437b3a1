/*
 * Carries the fields for a new user; active defaults to true when the caller omits it.
 */
package com.renvivia.mobile.data.model

data class UserCreate(
    val name: String,
    val email: String,
    val password: String,
    val role: UserRole,
    val active: Boolean = true,
)
