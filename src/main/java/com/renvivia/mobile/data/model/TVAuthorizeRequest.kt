/*
 * Carries the single code string for a TV authorization request.
 */
package com.renvivia.mobile.data.model

data class TVAuthorizeRequest(
    val code: String
)
