package com.renvivia.mobile.testing

import com.renvivia.mobile.BuildConfig
import com.renvivia.stub.WorkshopBackend

/**
 * The backend stand-in (stubs/backend) for tests: started once on a free localhost port, with the
 * workshop.api.url system property (BuildConfig.API_BASE_URL) set to it. BuildConfig reads the
 * property once, when the app's classes load, so call reset() before anything reads it, e.g. in a
 * field initialiser above the compose rule (the rule starts MainActivity before @Before):
 *
 *   private val backend = TestBackend.reset()          // fresh seed for every test
 *   @get:Rule val rule = createAndroidComposeRule<MainActivity>()
 *
 * Seed more data in-process as the admin: TestBackend.post("clients", "name" to "Ana")["id"], or
 * backend.call(method, path, body); the backend also holds outbox, requests, pendingTvCodes,
 * authorizedTvCodes, apk (the APK offered) and clock. Robolectric loads this class per sandbox
 * class loader, so "once" means once per sandbox (in practice once per JVM).
 */
object TestBackend {
  const val ADMIN_EMAIL = WorkshopBackend.ADMIN_EMAIL
  const val ADMIN_PASSWORD = WorkshopBackend.ADMIN_PASSWORD
  const val MECHANIC_EMAIL = WorkshopBackend.MECHANIC_EMAIL
  const val MECHANIC_PASSWORD = WorkshopBackend.MECHANIC_PASSWORD
  /** Pending after every reset(). */
  const val TV_CODE = "TV1234AB"

  val backend: WorkshopBackend by lazy {
    WorkshopBackend(tvCodes = listOf(TV_CODE)).also { System.setProperty("workshop.api.url", it.start()) }
  }

  /** The stand-in back at its seed (the two users, TV_CODE pending, no APK, system clock). */
  fun reset(): WorkshopBackend = backend.also {
    it.reset()
    check(BuildConfig.API_BASE_URL == it.url) { "BuildConfig was read before TestBackend: ${BuildConfig.API_BASE_URL}" }
  }

  /** POSTs a JSON object as the admin and returns the answer, e.g. post("vehicles", "license_plate" to "1234ABC", ...). */
  fun post(path: String, vararg fields: Pair<String, Any?>): Map<*, *> = backend.call("POST", path, mapOf(*fields)) as Map<*, *>
}
