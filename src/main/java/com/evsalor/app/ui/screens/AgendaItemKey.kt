package com.evsalor.app.ui.screens

// Chave do item na posição indicada
class AgendaItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * The index must be below items.size, and keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
