package com.evsalor.app.ui.screens

/**
 * Always returns null, so no item gets an explicit key.
 */
private object DefaultItemKey:(Any?) -> Nothing? {override fun invoke(item: Any?): Nothing? = null}
