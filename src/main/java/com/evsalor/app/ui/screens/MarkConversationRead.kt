/*
 * Private suspend wrapper that passes the conversation id straight to markRead.
 */
package com.evsalor.app.ui.screens

private suspend fun markConversationRead(id: Int) = markRead(id)
