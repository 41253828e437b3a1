/*
 * Defines the four task states, which Gson reads and writes as the lowercase snake_case strings
 * given in SerializedName.
 */
package com.renvivia.mobile.data.model

import com.google.gson.annotations.SerializedName

enum class TaskStatus {
    @SerializedName("pending")
    Pending,

    @SerializedName("in_progress")
    InProgress,

    @SerializedName("paused")
    Paused,

    @SerializedName("completed")
    Completed
}
