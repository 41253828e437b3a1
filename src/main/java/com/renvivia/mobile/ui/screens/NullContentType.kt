/*
 * Returns null for any item, whatever is passed in.
 */
package com.renvivia.mobile.ui.screens

object NullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
