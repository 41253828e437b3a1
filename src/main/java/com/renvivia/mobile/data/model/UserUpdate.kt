/*
 * Optional user fields, each null by default, so any subset can be given.
 */
package com.renvivia.mobile.data.model

data class UserUpdate(
    val name:     String? = null,
    val email:    String? = null,
    val password: String? = null,
    val role:     UserRole? = null,
    val active:   Boolean?  = null,
)
