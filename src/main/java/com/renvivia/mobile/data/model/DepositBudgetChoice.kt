/*
 * Lists two budget choices, which Gson writes and reads by their @SerializedName strings.
 */
package com.renvivia.mobile.data.model

import com.google.gson.annotations.SerializedName

enum class DepositBudgetChoice {
    @SerializedName("written_estimate") WrittenEstimate,
    @SerializedName("repair_authorized") RepairAuthorized,
}
