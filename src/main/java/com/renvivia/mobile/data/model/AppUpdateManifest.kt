/*
 * Holds one release's version, APK location, SHA-256 digest, mandatory flag and optional
 * release-notes URL.
 */
package com.renvivia.mobile.data.model

data class AppUpdateManifest(
    val channel: String,
    val platform: String,
    val version_code: Int,
    val version_name: String,
    val apk_url: String,
    val sha256: String,
    val mandatory: Boolean,
    val release_notes_url: String?,
)
