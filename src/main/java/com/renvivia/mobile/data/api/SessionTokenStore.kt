/*
 * The single hook handleUnauthorizedSession needs to drop a session.
 */
package com.renvivia.mobile.data.api

interface SessionTokenStore {
  fun clear()
}
