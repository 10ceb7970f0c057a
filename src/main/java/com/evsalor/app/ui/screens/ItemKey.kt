/*
 * Maps a list index to its item's key using the given function; an out-of-range index throws.
 */
package com.evsalor.app.ui.screens

private class ItemKey(private val key:(Any?) -> Any,private val items:List<Any?>):(Int) -> Any {override fun invoke(index:Int):Any = key(items[index])}
