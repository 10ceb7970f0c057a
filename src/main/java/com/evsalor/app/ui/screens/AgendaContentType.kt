package com.evsalor.app.ui.screens

// Tipo de conteúdo do item na posição indicada
class AgendaContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The index must be below items.size, or get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
