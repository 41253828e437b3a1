/*
 * Defines five fuel levels, each read and written by Gson under its lowercase serialized name.
 */
package com.renvivia.mobile.data.model

import com.google.gson.annotations.SerializedName

enum class FuelLevel {
    @SerializedName("reserve") Reserve,
    @SerializedName("quarter") Quarter,
    @SerializedName("half") Half,
    @SerializedName("three_quarters") ThreeQuarters,
    @SerializedName("full") Full,
}
