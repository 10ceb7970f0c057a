/*
 * Builds the account area: a profile screen of menu rows, a form for editing name, phone and
 * family, and a read-only list of the group's families. Each screen reads the signed-in user from
 * Session; the first two draw nothing when there is none. Family lists are fetched as raw JSON
 * from /api/families and decoded into Family objects. Saving edits may first create a new family,
 * then updates the user through Api and writes the returned user back to Session. Moving between
 * screens uses NavController route strings and popBackStack.
 */
package com.evsalor.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evsalor.app.data.Api
import com.evsalor.app.data.Family
import com.evsalor.app.data.Session
import com.evsalor.app.ui.components.AppCard
import com.evsalor.app.ui.components.Avatar
import com.evsalor.app.ui.components.BigButton
import com.evsalor.app.ui.components.GradientHeader
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.components.rememberLoader
import com.evsalor.app.ui.components.rememberRunner
import com.evsalor.app.ui.theme.CoralDeep
import com.evsalor.app.ui.theme.LavDeep
import com.evsalor.app.ui.theme.LavSoft
import com.evsalor.app.ui.theme.Lavender
import com.evsalor.app.ui.theme.Tone
import com.evsalor.app.ui.theme.Line as line
import com.evsalor.app.ui.theme.Muted as muted

/** Perfil do usuário. */
@Composable
fun ProfileScreen(nav: NavController) {
    // With no signed-in user the composable returns at once and leaves the screen empty, so every
    // later line can use me without null checks.
    val me = Session.user ?: return
    val context = LocalContext.current
    // Only this flag controls the logout dialog at the end of the function; the menu row sets it
    // and each dialog button clears it.
    var confirmLogout by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GradientHeader("Meu perfil") {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 3.dp padding inside the 3.dp white border leaves a gap between the ring and
                // the 64.dp avatar.
                Box(Modifier.border(3.dp, Color.White.copy(0.7f), CircleShape).padding(3.dp)) {
                    Avatar(me.name, me.id, 64.dp)
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(me.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                    Text("@${me.login}", color = Color.White.copy(0.9f))
                    // The badge is drawn only for admin users; other users see just the name and
                    // login.
                    if (me.isAdmin) {
                        Spacer(Modifier.height(4.dp))
                        Row(
                            Modifier.clip(CircleShape).background(Color.White.copy(0.25f))
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Rounded.AdminPanelSettings, null,
                                Modifier.size(14.dp), tint = Color.White,
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("Administrador", color = Color.White, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }

        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A blank family name shows the fallback text "Não informada" instead of an empty
            // subtitle.
            MenuRow(
                Icons.Rounded.FamilyRestroom, Tone.LAV, "Minha família",
                me.familyName.ifBlank { "Não informada" },
            ) { nav.navigate("families") }
            MenuRow(
                Icons.Rounded.Edit, Tone.SAGE, "Meus dados",
                "Nome, telefone e família",
            ) { nav.navigate("edit-profile") }
            MenuRow(
                Icons.Rounded.Key, Tone.BUTTER, "Trocar senha",
                "Altere sua senha de acesso",
            ) { nav.navigate("password") }

            if (me.isAdmin) {
                MenuRow(
                    Icons.Rounded.AdminPanelSettings, Tone.SAGE, "Painel do administrador",
                    "Abre no navegador: agenda, escala, itens, amigo secreto",
                ) {
                    // The URL is Session.server with "/admin/" appended, sent as an ACTION_VIEW
                    // intent so the system opens it in an outside app such as a browser.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("${Session.server}/admin/")),
                    )
                }
            }
            // No onClick is passed here, so MenuRow draws no chevron and the row only shows the
            // server, or an empty subtitle when Session.server is null.
            MenuRow(Icons.Rounded.Dns, Tone.PEACH, "Servidor", Session.server ?: "")
            MenuRow(
                Icons.AutoMirrored.Rounded.Logout, Tone.CORAL, "Sair", "Desconectar deste aparelho",
            ) { confirmLogout = true }

            Text(
                "Nossa Família · versão 1.0.0",
                Modifier.fillMaxWidth().padding(top = 10.dp),
                color = muted, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The confirm button clears the flag before calling Session.logout, so the dialog is already
    // closed when the session ends.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = { TextButton(onClick = { confirmLogout = false; Session.logout() }) { Text("Sair") } },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("Não") } },
            title = { Text("Sair da conta?") },
            text = { Text("Você terá que fazer login novamente para acessar o app.") },
            containerColor = Color.White,
        )
    }
}

/**
 * When onClick is null it is passed to AppCard unchanged, and the trailing chevron is left out.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    tone: Tone,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)? = null,
) {
    AppCard(onClick = onClick, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(icon, tone, size = 44.dp, iconSize = 22.dp)
            Spacer(Modifier.width(14.dp))
            // The weight(1f) column takes the space the bubble leaves, which keeps the chevron at
            // the right edge; subtitles are cut off after two lines.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(subtitle, color = muted, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
            if (onClick != null) Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = line)
        }
    }
}

/** Editar meus dados (nome, telefone, família). */
@Composable
fun EditProfileScreen(nav: NavController) {
    val me = Session.user ?: return
    // These fields are seeded from the current user once, when the screen first composes; later
    // changes to Session.user do not reset what the user has typed.
    var name by remember { mutableStateOf(me.name) }
    var phone by remember { mutableStateOf(me.phone) }
    var choice by remember {
        mutableStateOf(FamilyChoice(me.familyId, label = me.familyName))
    }
    var families by remember { mutableStateOf<List<Family>>(emptyList()) }
    val runner = rememberRunner()

    // With a Unit key this runs once when the screen enters composition. Any network or decoding
    // failure is swallowed into an empty list, so FamilyField then offers no existing families.
    LaunchedEffect(Unit) {
        families = runCatching {
            Api.json.decodeFromString<List<Family>>(Api.raw("GET", "/api/families", null))
        }.getOrDefault(emptyList())
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GradientHeader("Meus dados", "Mantenha suas informações atualizadas", { nav.popBackStack() })
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppCard {
                AppTextField(name, { name = it }, "Nome", Icons.Rounded.Badge)
                Spacer(Modifier.height(12.dp))
                AppTextField(
                    phone, { phone = it }, "Telefone", Icons.Rounded.Phone,
                    keyboardType = KeyboardType.Phone,
                )
                Spacer(Modifier.height(8.dp))
                FamilyField(choice, families) { choice = it }
            }
            Text(
                "A família é usada no amigo secreto: você nunca tira alguém da sua própria família.",
                Modifier.padding(horizontal = 6.dp),
                color = muted, style = MaterialTheme.typography.bodySmall,
            )
            // Save stays disabled while the name is blank. runner.busy drives the button's loading
            // state.
            BigButton(
                "Salvar", Icons.Rounded.Save,
                modifier = Modifier.fillMaxWidth(),
                loading = runner.busy,
                enabled = name.isNotBlank(),
            ) {
                // The block runs through runner with "Dados salvos" as its message; the steps
                // inside run in order, so any family is created before the profile update.
                runner.run("Dados salvos") {
                    // A new family is created only when no existing id is chosen and a non-blank
                    // name was typed; its returned id is used. Otherwise choice.id is sent as is,
                    // which may be null. For example, id null with newName "  " sends familyId
                    // null and creates nothing.
                    val familyId = when {
                        choice.id == null && choice.newName.isNotBlank() -> Api.createFamily(choice.newName.trim()).id
                        else -> choice.id
                    }
                    // Name and phone are trimmed before sending, so " Ana " is saved as "Ana".
                    val user = Api.updateMe(name.trim(), phone.trim(), familyId)
                    // The user returned by the server replaces the one in Session before the
                    // screen is popped, so the profile screen shows the saved values.
                    Session.updateUser(user)
                    nav.popBackStack()
                }
            }
        }
    }
}

/** Famílias cadastradas. */
@Composable
fun FamiliesScreen(nav: NavController) {
    // The loader runs the same fetch-and-decode as the edit screen; its data stays null until a
    // result arrives.
    val loader = rememberLoader {
        Api.json.decodeFromString<List<Family>>(Api.raw("GET", "/api/families", null))
    }
    // mineId is null when no one is signed in, and then no row is marked as the user's family.
    val mineId = Session.user?.familyId
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            GradientHeader("Famílias", "Relação das famílias do grupo", { nav.popBackStack() })
        }
        item {
            Text(
                "Famílias cadastradas",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = muted, style = MaterialTheme.typography.labelLarge,
            )
        }
        // A null result shows one centered spinner item. fillParentMaxSize sizes it to the list's
        // viewport, not the full content.
        when (val data = loader.data) {
            null -> item {
                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CoralDeep)
                }
            }
            else -> items(data, key = { it.id }) { family ->
                val mine = family.id == mineId
                Surface(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 5.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = if (mine) LavSoft else Color.White,
                    border = BorderStroke(1.dp, if (mine) Lavender else line),
                ) {
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.FamilyRestroom, null,
                            tint = if (mine) LavDeep else muted)
                        Spacer(Modifier.width(12.dp))
                        // The weighted name takes the remaining width, which pushes the "Minha"
                        // tag to the row's end.
                        Text(family.name, Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge)
                        if (mine) Text("Minha", style = MaterialTheme.typography.labelMedium,
                            color = LavDeep)
                    }
                }
            }
        }
    }
}
