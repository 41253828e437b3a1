/*
 * Keeps the access and refresh tokens in a private SharedPreferences file named session. Each
 * getter reads the file anew, and each setter writes asynchronously through apply.
 */
package com.renvivia.mobile.data.api

import android.content.Context

class TokenStore(context: Context) : SessionTokenStore {
  private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

  var accessToken: String?
    get() = preferences.getString("access_token", null)
    set(value) = preferences.edit().putString("access_token", value).apply()

  var refreshToken: String?
    get() = preferences.getString("refresh_token", null)
    set(value) = preferences.edit().putString("refresh_token", value).apply()

  /**
   * Removes every key in the file, so both tokens go at once.
   */
  override fun clear() {
    preferences.edit().clear().apply()
  }
}
