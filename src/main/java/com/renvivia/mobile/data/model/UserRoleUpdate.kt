/*
 * Wraps one UserRole, which Gson writes as the lowercase name set in UserRole.
 */
package com.renvivia.mobile.data.model

data class UserRoleUpdate(val role: UserRole)
