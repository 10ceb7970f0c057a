/*
 * A content-type function mapping every item, null included, to null, so all list items share one
 * type.
 */
package com.evsalor.app.ui.screens

// Default per-item content type: every item gets the same (null) type.
object MyTasksItemDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, including null, and always answers null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
