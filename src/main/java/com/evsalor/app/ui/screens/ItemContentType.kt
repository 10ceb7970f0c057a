/*
 * Maps a list index to its item's content type using the given function.
 */
package com.evsalor.app.ui.screens

private class ItemContentType(private val contentType:(Any?) -> Any?,private val items:List<Any?>):(Int) -> Any? {override fun invoke(index:Int):Any? = contentType(items[index])}
