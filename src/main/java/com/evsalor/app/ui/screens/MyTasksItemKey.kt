/*
 * Turns an item key function into a lookup by position in items.
 */
package com.evsalor.app.ui.screens

class MyTasksItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
