/*
 * Wraps a single refresh token string for a token request.
 */
package com.renvivia.mobile.data.model

data class RefreshTokenRequest(val refresh_token: String)
