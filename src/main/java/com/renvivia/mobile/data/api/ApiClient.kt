/*
 * Builds the WorkshopApi client on OkHttp with two interceptors: the first adds the stored bearer
 * token and then passes each response code to handleUnauthorizedSession. That function drops the
 * session and calls onUnauthorized when a request that carried a token gets a 401. Gson converts
 * the bodies.
 */
package com.renvivia.mobile.data.api

import com.renvivia.mobile.BuildConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
  fun create(
    tokenStore: TokenStore,
    onUnauthorized: () -> Unit = {},
  ): WorkshopApi {
    val logging = HttpLoggingInterceptor().apply {
      level = HttpLoggingInterceptor.Level.BASIC
    }
    val client = OkHttpClient.Builder()
      .addInterceptor(Interceptor { chain ->
        val requestBuilder = chain.request().newBuilder()
        // The token is read once per request, so the same value decides both the header and the
        // later 401 check.
        val token = tokenStore.accessToken
        if (token != null) {
          requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        val response = chain.proceed(requestBuilder.build())
        handleUnauthorizedSession(
          responseCode = response.code,
          requestToken = token,
          tokenStore = tokenStore,
          onUnauthorized = onUnauthorized,
        )
        response
      })
      .addInterceptor(logging)
      .build()

    return Retrofit.Builder()
      .baseUrl(BuildConfig.API_BASE_URL)
      .client(client)
      .addConverterFactory(GsonConverterFactory.create())
      .build()
      .create(WorkshopApi::class.java)
  }
}

// Drops the stored session only when a request that carried a token is rejected.
fun handleUnauthorizedSession(
  responseCode: Int,
  requestToken: String?,
  tokenStore: SessionTokenStore,
  onUnauthorized: () -> Unit,
) {
  // A 401 on a request sent without a token, such as a failed login with nothing stored, leaves
  // the store untouched.
  if (responseCode != 401 || requestToken == null) return
  tokenStore.clear()
  onUnauthorized()
}
