/*
 * Robolectric tests that build the real repository over ApiClient with a TokenStore on the test
 * application, counting each call of the session-expiry callback in expiries. They cover login
 * storing both tokens, a session cleared after the backend restarts, and which host downloadApk
 * sends the bearer token to.
 */
package com.renvivia.mobile.data

import com.renvivia.mobile.data.api.ApiClient
import com.renvivia.mobile.data.api.TokenStore
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import java.net.URI

// The data layer as WorkshopMobileApp builds it, against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class WorkshopRepositoryTest {
  /**
   * JUnit builds a new instance per test, so each test starts with a freshly reset backend and
   * expiries at zero.
   */
  private val backend = TestBackend.reset()
  private val tokenStore = TokenStore(RuntimeEnvironment.getApplication())
  private var expiries = 0
  private val repository = WorkshopRepository(ApiClient.create(tokenStore) { expiries++ }, tokenStore)

  @Test
  fun loginStoresBothTokensAndReturnsTheUser() = runBlocking {
    val user = repository.login(TestBackend.MECHANIC_EMAIL, TestBackend.MECHANIC_PASSWORD)

    // Comparing pairs checks e-mail and role in one assertion.
    assertEquals(TestBackend.MECHANIC_EMAIL to UserRole.Mechanic, user.email to user.role)
    // auth/me went out with the stored access token; the refresh token is stored beside it.
    assertEquals("GET /auth/me" to "Bearer ${tokenStore.accessToken}", backend.requests.last())
    assertTrue(tokenStore.refreshToken!!.isNotEmpty())
  }

  @Test
  fun aTokenFromBeforeARestartClearsTheSession() = runBlocking {
    repository.login(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD)
    // Restarting on the same port keeps the client's base URL valid while the restarted backend no
    // longer accepts the earlier tokens.
    val port = URI(backend.url).port
    backend.stop()
    backend.start(port)

    val error = runCatching { repository.me() }.exceptionOrNull()

    // The 401 reaches the caller as an HttpException; both tokens are gone, and the expiry
    // callback ran exactly once.
    assertEquals(401, (error as HttpException).code())
    assertNull(tokenStore.accessToken)
    assertNull(tokenStore.refreshToken)
    assertEquals(1, expiries)
  }

  @Test
  fun downloadApkSendsTheTokenOnlyToTheApiHost() = runBlocking {
    backend.apk = byteArrayOf(1, 2, 3)
    repository.login(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD)
    val apkUrl = repository.appUpdateManifest("android-mobile").apk_url

    assertArrayEquals(byteArrayOf(1, 2, 3), repository.downloadApk(apkUrl))
    assertEquals("Bearer ${tokenStore.accessToken}", backend.requests.last().second)
    // The same stand-in under another host name is another host to the app.
    assertArrayEquals(byteArrayOf(1, 2, 3), repository.downloadApk(apkUrl.replace("127.0.0.1", "localhost")))
    // No Authorization header reached the backend for the other host name.
    assertNull(backend.requests.last().second)
  }
}
