package com.evsalor.app.ui.screens

// Default per-item content type: every item gets the same (null) type.
object MyTasksItemDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, including null, and always answers null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
