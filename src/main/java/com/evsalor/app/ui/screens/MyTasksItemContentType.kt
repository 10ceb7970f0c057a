/*
 * Turns an item content-type function into a lookup by position in items.
 */
package com.evsalor.app.ui.screens

class MyTasksItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
