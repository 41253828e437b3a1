/*
 * Holds an access and refresh token pair with its type; no field is nullable.
 */
package com.renvivia.mobile.data.model

data class TokenResponse(
    val access_token: String,
    val refresh_token: String,
    val token_type: String,
)
