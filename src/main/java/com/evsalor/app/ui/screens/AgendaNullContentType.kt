package com.evsalor.app.ui.screens

// contentType padrão dos itens: sempre nulo
object AgendaNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
