/*
 * Checks that handleUnauthorizedSession acts only on a 401 for a request that carried a token,
 * clearing the store and running the callback once. JUnit builds a new instance for each test, so
 * both counters start at zero.
 */
package com.renvivia.mobile.data.api

import org.junit.Assert.assertEquals
import org.junit.Test

class HandleUnauthorizedSessionTest {
    private var cleared = 0
    private var calls = 0
    private val store = object : SessionTokenStore {
        override fun clear() { cleared++ }
    }

    @Test
    fun a401OnARequestWithATokenClearsTheStoreAndCallsBack() {
        handleUnauthorizedSession(401, "token", store) { calls++ }
        assertEquals(1, cleared)
        assertEquals(1, calls)
    }

    @Test
    fun a401WithoutATokenOrAnotherCodeDoesNothing() {
        handleUnauthorizedSession(401, null, store) { calls++ }
        // A 403 with a token must be ignored as well, so the status and the token are both part of
        // the check.
        handleUnauthorizedSession(403, "token", store) { calls++ }
        assertEquals(0, cleared)
        assertEquals(0, calls)
    }
}
