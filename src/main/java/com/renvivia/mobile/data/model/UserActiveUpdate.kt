/*
 * Wraps one non-null active flag as its own single-field type.
 */
package com.renvivia.mobile.data.model

data class UserActiveUpdate(val active: Boolean)
