/*
 * Maps a list index to the content type of that list item.
 */
package com.renvivia.mobile.ui.screens

class WorkerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
