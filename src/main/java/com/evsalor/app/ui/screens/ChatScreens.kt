/*
 * Screens for the family's internal messaging: a list of conversations, one conversation's thread
 * with a composer, and a people picker that starts a direct chat or a group. Each screen loads its
 * data through Api.raw and decodes it with Api.json. The list reloads on resume and on every
 * "message" realtime event, and writes the sum of unread counts to Session.unread. The thread
 * keeps its own message list per id, which fills from three sources: fetchNew, realtime events and
 * sends. Duplicates are skipped by message id, and markRead then sets Session.unread from the
 * server's total. The formatters read dates and times from fixed character positions of the
 * server's timestamp strings.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evsalor.app.data.Api
import com.evsalor.app.data.Conversation
import com.evsalor.app.data.DirUser
import com.evsalor.app.data.Message
import com.evsalor.app.data.ReadResult
import com.evsalor.app.data.Session
import com.evsalor.app.ui.components.Avatar
import com.evsalor.app.ui.components.BigButton
import com.evsalor.app.ui.components.GradientHeader
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.components.LoaderContent
import com.evsalor.app.ui.components.OnRealtime
import com.evsalor.app.ui.components.OnResume
import com.evsalor.app.ui.components.firstName
import com.evsalor.app.ui.components.parseDate
import com.evsalor.app.ui.components.rememberLoader
import com.evsalor.app.ui.components.rememberRunner
import com.evsalor.app.ui.components.toneFor
import com.evsalor.app.ui.theme.Tone
import com.evsalor.app.ui.theme.Line as line
import com.evsalor.app.ui.theme.Muted as muted
import com.evsalor.app.ui.theme.SageDeep as sageDeep

import java.time.LocalDate
import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.putJsonArray

// ════════════════════════════════════════════════════════════════════════
//  Mensagens internas da família
// ════════════════════════════════════════════════════════════════════════

private fun conversationTitle(conversation: Conversation): String {
    // The broadcast channel of kind "all" always gets a fixed title, whatever the server sends.
    // Other kinds show the server's title as it is.
    return when (conversation.kind) {
        "all" -> "Todos da família"
        else -> conversation.title
    }
}

/**
 * Builds the grey second line of a conversation row from its last message, or a placeholder when
 * there is none.
 */
private fun conversationPreview(conversation: Conversation): String {
    val last = conversation.lastMessage
    // With no message yet, only the "all" channel gets its own placeholder text.
    if (last == null) {
        return when (conversation.kind) {
            "all" -> "Mensagens para todos os cadastrados"
            else -> "Nenhuma mensagem ainda"
        }
    }
    // The signed-in user's own last message gets the "Você:" prefix. When no user is in Session,
    // the left side is null.
    val mine = Session.user?.id == last.senderId
    if (mine) return "Você: ${last.body}"
    // Direct chats show the body alone. Groups and the "all" channel put the sender's firstName in
    // front, since there are several possible senders.
    return if (conversation.kind == "direct") last.body else "${firstName(last.senderName)}: ${last.body}"
}

/**
 * Expects a timestamp in the form YYYY-MM-DDTHH:MM…, so shorter strings give an empty label.
 */
private fun messageTimeLabel(value: String): String {
    if (value.length < 16) return ""
    // Characters 11 to 15 hold HH:MM. For "YYYY-MM-DDT14:05:00" this gives "14:05".
    val time = value.substring(11, 16)
    // If the first ten characters don't parse as a date, the bare time is shown.
    val date = parseDate(value.take(10)) ?: return time
    // Compares against the device's current date. The timestamp's own date is used as it stands,
    // with no zone conversion.
    val today = LocalDate.now()
    // A message from today shows its time, one from yesterday shows "ontem", and older ones show
    // day/month, e.g. "07/03".
    return when (date) {
        today -> time
        today.minusDays(1) -> "ontem"
        else -> "%02d/%02d".format(date.dayOfMonth, date.monthValue)
    }
}

@Composable
fun ChatListScreen(nav: NavController) {
    // Decodes the whole list of conversations each time the loader runs.
    val conversationsLoader = rememberLoader {
        Api.json.decodeFromString<List<Conversation>>(Api.raw("GET", "/api/conversations", null))
    }
    OnResume { conversationsLoader.reload() }
    // Any "message" event reloads the whole list, whichever conversation it belongs to, so
    // previews and unread counts stay current.
    OnRealtime { type, _ -> if (type == "message") conversationsLoader.reload() }
    val data = conversationsLoader.data
    // Keyed on the loaded list, so each reload recomputes the global unread badge as the sum over
    // all conversations.
    LaunchedEffect(data) {
        conversationsLoader.data?.let { list ->
            Session.unread = list.sumOf { it.unread }
        }
    }
    Box(Modifier.fillMaxSize()) {
        // The 96dp bottom padding keeps the last row from sitting under the floating button.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
            item { Spacer(Modifier.height(8.dp)) }
            val list = conversationsLoader.data
            if (list == null) {
                // While nothing is loaded, LoaderContent gets an empty content lambda.
                item { LoaderContent(conversationsLoader) {} }
            } else {
                item {
                    SmallLabelRow("Canais")
                }
                // Keys by conversation id so rows keep their identity across reloads.
                // ConversationListItem returns a lambda that is invoked with the item scope and
                // index.
                items(list.size, key = { list[it].id }) { i -> ConversationListItem(list, nav)(this, i) }
                // The hint appears while there are at most one conversation, so a list holding
                // only the shared channel still invites the user to start a chat.
                if (list.size <= 1) {
                    item {
                        EmptyState("Nenhuma conversa ainda", "Toque em Novo para começar a conversar com alguém da família")
                    }
                }
            }
        }
        ExtendedFloatingActionButton(
            onClick = { nav.navigate("newchat") },
            icon = { Icon(Icons.Rounded.Chat, null) },
            text = { Text("Novo") },
            containerColor = sageDeep,
            contentColor = Color.White,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.align(Alignment.BottomEnd).padding(18.dp),
        )
    }
}

@Composable
internal fun ConversationRow(conv: Conversation, onClick: () -> Unit) {
    // The whole row is the click target, padding included.
    Row(Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only direct chats get a person's avatar. The "all" channel and groups get fixed icon
        // bubbles in their own tones.
        when (conv.kind) {
            "all" -> IconBubble(Icons.Rounded.Campaign, Tone.CORAL, 50.dp, 26.dp)
            "group" -> IconBubble(Icons.Rounded.Groups, Tone.LAV, 50.dp, 26.dp)
            else -> {
                // Picks the first member who isn't the signed-in user. If there is none, for
                // example when only the user is listed, the conversation id seeds the avatar
                // instead.
                val otherId = conv.members.firstOrNull { it.id != Session.user?.id }?.id ?: conv.id
                Avatar(conv.title, otherId, 50.dp)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    conversationTitle(conv),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The time label is shown only when there is a last message, and it turns green
                // while unread messages exist.
                conv.lastMessage?.let {
                    Text(
                        messageTimeLabel(it.createdAt),
                        color = if (conv.unread > 0) sageDeep else muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    conversationPreview(conv),
                    color = muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (conv.unread > 0) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The unread count badge is drawn only for a positive count.
                if (conv.unread > 0) {
                    Box(
                        Modifier.padding(start = 8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.tertiary)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) {
                        Text(conv.unread.toString(), color = Color.White, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}

// Marks the conversation as read and refreshes the global unread counter.
internal suspend fun markRead(id: Int) {
    // Network and decoding failures are swallowed here. Session.unread then keeps its previous
    // value.
    val unread = runCatching {
        Api.json.decodeFromString<ReadResult>(
            Api.raw("POST", "/api/conversations/$id/read", null),
        )
    }.getOrNull()
    if (unread != null) Session.unread = unread.unreadTotal
}

/** Loads the messages after the last one held (all of them at first), then marks them read. */
internal suspend fun fetchNew(messages: SnapshotStateList<Message>, id: Int, loaded: MutableState<Boolean>) {
    // The last item is taken as the newest message, so `after` asks only for later ids. Until a
    // fetch has succeeded, messages that came live or from a send may be listed without the
    // history before them: an id of 0 then requests the full list instead.
    val lastId = if (loaded.value) messages.lastOrNull()?.id ?: 0L else 0L
    val path = if (lastId > 0L) "/api/conversations/$id/messages?after=$lastId"
    else "/api/conversations/$id/messages"
    // On failure the function returns before markRead, and loaded keeps its value. If no fetch has
    // succeeded yet, the next call asks for the full history again.
    val added = runCatching {
        Api.json.decodeFromString<List<Message>>(Api.raw("GET", path, null))
    }.getOrNull() ?: return
    // Ids already held, from a live event or a send, are skipped so no message appears twice.
    val known = messages.map { it.id }.toSet()
    messages.addAll(added.filter { it.id !in known })
    // The history then goes ahead of those earlier-listed messages.
    if (!loaded.value) messages.sortBy { it.id }
    loaded.value = true
    markRead(id)
}

@Composable
fun ConversationScreen(nav: NavController, id: Int) {
    // Keyed on id, so opening another conversation loads its header data afresh.
    val conversationLoader = rememberLoader(id) {
        Api.json.decodeFromString<Conversation>(Api.raw("GET", "/api/conversations/$id", null))
    }
    // The message list and the loaded flag are remembered per id, so switching conversations
    // starts from an empty thread.
    val messages = remember(id) { mutableStateListOf<Message>() }
    val loaded = remember(id) { mutableStateOf(false) }
    val loadedOnce by loaded
    // The draft is not keyed on id, so typed text stays if the same composable shows another
    // conversation.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val runner = rememberRunner()
    val myId = Session.user?.id

    // The first fetch for this id runs when the screen enters composition or the id changes.
    LaunchedEffect(id) { fetchNew(messages, id, loaded) }

    // Runs each time the message count changes, including the first load, and scrolls to the last
    // message. The empty-state item exists only when there are no messages, so the index always
    // points at the last message.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }
    // Session.openConversationId is set while this thread is on screen. The effect's cleanup comes
    // from ConversationDisposeEffect for the same id.
    DisposableEffect(id) {
        Session.openConversationId = id
        ConversationDisposeEffect(id)
    }
    // On resume, fetchNew asks only for messages after the last one held, or for everything if no
    // fetch has succeeded.
    OnResume { scope.launch { fetchNew(messages, id, loaded) } }

    OnRealtime { type, payload ->
        if (type != "message") return@OnRealtime
        // A payload without a "message" key makes the !! throw. runCatching catches that, and the
        // event is ignored together with any undecodable one.
        val msg = runCatching {
            Api.json.decodeFromJsonElement<Message>(payload["message"]!!)
        }.getOrNull() ?: return@OnRealtime
        // Only messages for this conversation that aren't already listed are appended, and each
        // one is then marked read straight away.
        if (msg.conversationId == id && messages.none { it.id == msg.id }) {
            messages.add(msg)
            scope.launch { markRead(id) }
        }
    }

    val data = conversationLoader.data
    Column(Modifier.fillMaxSize().imePadding()) {
        GradientHeader(
            title = if (data == null) "Conversa" else conversationTitle(data),
            subtitle = when {
                data == null -> null
                data.kind == "all" -> "Todos os cadastrados recebem"
                data.kind == "group" -> data.members.joinToString(", ") { firstName(it.name) }
                else -> "Conversa privada"
            },
            onBack = { nav.popBackStack() },
        )

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The empty state waits for the first successful fetch, so it doesn't flash while the
            // history is still loading.
            if (loadedOnce && messages.isEmpty()) {
                item { EmptyState("Comece a conversa", "Envie a primeira mensagem") }
            }
            // MessageItem gets the whole list, the user id and the conversation, which may still
            // be null, for each index.
            items(messages.size, key = { messages[it].id }) { i -> MessageItem(messages, myId, data)(this, i) }
        }

        Surface(color = Color.White, shadowElevation = 8.dp) {
            Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Grows up to five lines before it scrolls and capitalises the start of each
                // sentence.
                OutlinedTextField(
                    value = draft, onValueChange = { draft = it }, modifier = Modifier.weight(1f),
                    placeholder = { Text("Mensagem…") },
                    maxLines = 5,
                    shape = RoundedCornerShape(24.dp),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.background,
                        unfocusedContainerColor = MaterialTheme.colorScheme.background, focusedBorderColor = sageDeep,
                        unfocusedBorderColor = line,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                FilledIconButton(
                    onClick = {
                        val text = draft.trim()
                        if (text.isNotEmpty()) {
                            // The field is cleared before the send is handed to runner, so the
                            // text is not re-sent by a second tap.
                            draft = ""
                            // The realtime event for this message may arrive before the POST
                            // response; sendMessage adds it only once.
                            runner.run { sendMessage(id, text, messages) }
                        }
                    },
                    enabled = draft.isNotBlank(),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = sageDeep, contentColor = Color.White),
                    modifier = Modifier.size(52.dp),
                ) { Icon(Icons.AutoMirrored.Rounded.Send, null) }
            }
        }
    }
}

@Composable
internal fun DayDivider(date: String) {
    // Today shows "Hoje", yesterday shows "Ontem", and other days show day/month/year. If the date
    // can't be parsed, the raw string is shown instead.
    val local = parseDate(date)?.let {
        val today = LocalDate.now()
        when (it) {
            today -> "Hoje"
            today.minusDays(1) -> "Ontem"
            else -> "%02d/%02d/%d".format(it.dayOfMonth, it.monthValue, it.year)
        }
    } ?: date
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(local, color = muted, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.clip(CircleShape).background(Color.White).padding(horizontal = 12.dp, vertical = 4.dp))
    }
}

@Composable
internal fun Bubble(message: Message, isMine: Boolean, showSender: Boolean) {
    // Own messages align to the end and others to the start.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The 6dp corner forms the bubble's tail on the sender's side: bottom-end for own messages
        // and bottom-start for others.
        Column(
            Modifier.widthIn(max = 300.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = if (isMine) 6.dp else 20.dp, bottomStart = if (isMine) 20.dp else 6.dp))
                .background(if (isMine) sageDeep else Color.White)
                .padding(horizontal = 14.dp, vertical = 9.dp),
        ) {
            // The sender name is coloured by toneFor the sender's id, so each person keeps the
            // same colour.
            if (showSender) {
                Text(message.senderName, color = toneFor(message.senderId).fg, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium)
            }
            Text(message.body, color = if (isMine) Color.White else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge)
            // Takes HH:MM from position 11. Unlike messageTimeLabel there is no length check, so a
            // short string just gives shorter or empty text.
            Text(message.createdAt.drop(11).take(5), style = MaterialTheme.typography.bodySmall,
                color = if (isMine) Color.White.copy(alpha = .75f) else muted, modifier = Modifier.align(Alignment.End))
        }
    }
}

@Composable
fun NewChatScreen(nav: NavController) {
    // Loads the user directory. Filtering and grouping happen in NewChatUserList.
    val usersLoader = rememberLoader { Api.json.decodeFromString<List<DirUser>>(Api.raw("GET", "/api/users", null)) }
    // Holds the ids of the chosen people. Its size decides between a direct chat and a group.
    val selected = remember { mutableStateListOf<Int>() }
    // The query is kept as a MutableState so NewChatUserList can read it, while search delegates
    // to the same state for this screen's field.
    val query = remember { mutableStateOf("") }
    var search by query
    var groupName by remember { mutableStateOf("") }
    val runner = rememberRunner()
    val myId = Session.user?.id

    Column(Modifier.fillMaxSize()) {
        GradientHeader(
            "Nova conversa",
            "Escolha uma pessoa ou várias para um grupo",
            onBack = { nav.popBackStack() },
        )

        Column(Modifier.padding(16.dp, 12.dp)) {
            AppTextField(search, { search = it }, "Buscar pessoa", Icons.Rounded.Search)
            // The group-name field appears only once two or more people are chosen.
            if (selected.size > 1) {
                Spacer(Modifier.height(10.dp))
                AppTextField(groupName, { groupName = it }, "Nome do grupo", Icons.Rounded.Groups)
            }
        }

        Box(Modifier.weight(1f)) {
            // People grouped by family, me left out, filtered by the search.
            LoaderContent(usersLoader) { allUsers -> NewChatUserList(myId, query, selected)(allUsers) }
        }

        Surface(color = Color.White, shadowElevation = 8.dp) {
            // With one person the button reads "Conversar". With three people it reads "Criar
            // grupo com 3 pessoas".
            val label = when {
                selected.isEmpty() -> "Selecione alguém"
                selected.size == 1 -> "Conversar"
                else -> "Criar grupo com ${selected.size} pessoas"
            }
            BigButton(
                label,
                if (selected.size > 1) Icons.Rounded.Groups else Icons.AutoMirrored.Rounded.Send,
                Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                enabled = selected.isNotEmpty() && (selected.size == 1 || groupName.isNotBlank()),
                loading = runner.busy,
            ) {
                // One person opens the direct conversation, several a new group; Back from it
                // returns to the list.
                runner.run { createConversation(selected, nav, groupName) }
            }
        }
    }
}

@Composable
internal fun SmallLabelRow(text: String) {
    // Locale.ROOT makes the uppercase result independent of the device language, which matters for
    // letters such as i in Turkish.
    Text(
        text.uppercase(Locale.ROOT),
        modifier = Modifier.padding(start = 18.dp, top = 12.dp, bottom = 4.dp),
        color = muted,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}
