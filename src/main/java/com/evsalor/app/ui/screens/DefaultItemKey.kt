/*
 * Item-key function that returns null for any item it receives.
 */
package com.evsalor.app.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
