/*
 * Holds the outcome of sending a deposit receipt by email.
 */
package com.renvivia.mobile.data.model

data class DepositReceiptEmailResult(
    val channel: String,
    val receipt_id: Int,
    val email: String,
    val status: String
)
