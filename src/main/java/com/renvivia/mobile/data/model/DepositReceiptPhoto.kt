/*
 * Carries the image URL of one deposit receipt photo.
 */
package com.renvivia.mobile.data.model

data class DepositReceiptPhoto(
    val image_url: String
)
