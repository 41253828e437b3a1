package com.renvivia.mobile.data.model

import com.google.gson.annotations.SerializedName

// Разрешённые роли бэкенда. String-сереализация: нейминг admin/mechanic/tv.
enum class UserRole {
    /**
     * Constants can be renamed freely, but changing these strings breaks matching with the
     * backend.
     */
    @SerializedName("admin")    Admin,
    @SerializedName("mechanic") Mechanic,
    @SerializedName("tv")       Tv,
}
