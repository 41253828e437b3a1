package com.renvivia.mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName strings are the wire values; label is the Spanish text the screens show.
 */
enum class TaskPriority(val label: String) {
    @SerializedName("low") Low("Baja"),
    @SerializedName("medium") Medium("Media"),
    @SerializedName("high") High("Alta"),
    @SerializedName("urgent") Urgent("Urgente");

    fun displayLabel(): String = label
}
