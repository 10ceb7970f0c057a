/*
 * Builds the entry screens shown before and around a session: pointing the app at a server,
 * logging in, registering, and changing a password. Each screen is drawn inside AuthFrame, which
 * stacks a gradient band, the logo, a title and a white card holding the screen's form.
 * LoginScreen fetches the server's public info and family list once, then switches between
 * LoginForm and RegisterForm through one flag that either form can flip through its callback.
 * Every submit goes through a runner from rememberRunner, whose busy flag drives the button's
 * loading state, and passes copies of the field values to the submit functions.
 */
package com.evsalor.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Wifi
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evsalor.app.R
import com.evsalor.app.data.Api
import com.evsalor.app.data.Family
import com.evsalor.app.data.ServerInfo
import com.evsalor.app.data.Session
import com.evsalor.app.ui.components.BigButton
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.components.rememberRunner
import com.evsalor.app.ui.theme.BrandGradient as brandGradient
import com.evsalor.app.ui.theme.Muted as muted
import com.evsalor.app.ui.theme.Tone

import kotlinx.serialization.builtins.ListSerializer

// ====================================================
// Telas de entrada: configurar servidor / login / cadastro.
// ====================================================

@Composable
private fun AuthFrame(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // Box layers its children, so the gradient band is drawn first and the scrolling column is
    // painted over it. This places the logo and the white title on the band's colour.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // faixa de gradiente no topo
        Box(
            Modifier
                .fillMaxWidth()
                .height(300.dp)
                .clip(RoundedCornerShape(bottomStart = 40.dp, bottomEnd = 40.dp))
                .background(brandGradient)
        )
        // imePadding comes before verticalScroll, so the scroll viewport shrinks when the keyboard
        // opens and lower fields can still be scrolled into view. navigationBarsPadding comes
        // after it, so the bottom inset becomes part of the scrolled content rather than of the
        // viewport.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(36.dp))
            Image(
                painterResource(R.drawable.logo),
                null,
                Modifier.size(92.dp).shadow(16.dp, RoundedCornerShape(24.dp))
            )
            Spacer(Modifier.height(14.dp))
            Text(title, style = MaterialTheme.typography.headlineMedium, color = Color.White, textAlign = TextAlign.Center)
            Text(subtitle, color = Color.White.copy(0.92f), modifier = Modifier.padding(top = 4.dp, bottom = 22.dp), textAlign = TextAlign.Center)

            // cartão branco com o formulário
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = Color.White,
                shadowElevation = 6.dp,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // content runs with this ColumnScope as receiver, so callers can use ColumnScope
                // modifiers such as align, as LoginScreen does for its server button.
                Column(Modifier.padding(22.dp), content = content)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
fun ServerSetupScreen() {
    // remember keeps the typed address across recompositions, but it starts empty each time the
    // screen enters composition.
    var address by remember { mutableStateOf("") }
    val run = rememberRunner()
    AuthFrame("Nossa Família", "Vamos conectar ao servidor da família") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Icons.Rounded.Wifi, Tone.SAGE, size = 44.dp, iconSize = 22.dp)
            Spacer(Modifier.width(12.dp))
            Text("Informe o endereço que o administrador passou. Exemplo: 192.168.0.10:8080",
                color = muted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(18.dp))
        AppTextField(address, { address = it }, "Endereço do servidor", Icons.Rounded.Dns,
            keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go)
        Spacer(Modifier.height(18.dp))
        // mutableStateOf(address) wraps a copy of the text at click time in a new state object, so
        // changes made through it do not reach the field above.
        BigButton("Conectar", Icons.Rounded.Wifi, Modifier.fillMaxWidth(),
            enabled = address.isNotBlank(), loading = run.busy) {
            // The address is passed as typed and normalised before the check. The button is enabled
            // for any non-blank text.
            run.run { serverSetupSubmit(mutableStateOf(address)) }
        }
    }
}

@Composable
fun LoginScreen() {
    var showRegister by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<ServerInfo?>(null) }
    var families by remember { mutableStateOf<List<Family>>(emptyList()) }

    // Keyed on Unit, the effect runs once when LoginScreen enters composition. A failed info
    // request leaves info null and a failed family request leaves an empty list, so the screen
    // still shows with its defaults.
    LaunchedEffect(Unit) {
        info = runCatching { Api.json.decodeFromString(ServerInfo.serializer(), Api.raw("GET", "/api/public/info", null)) }.getOrNull()
        families = runCatching { Api.json.decodeFromString(ListSerializer(Family.serializer()), Api.raw("GET", "/api/public/families", null)) }.getOrDefault(emptyList())
        if (info?.hasUsers == false) showRegister = true  // sem usuários ainda: abre o cadastro
    }

    // Registration is offered unless the server reports selfRegister "off" while it already has
    // users. If info failed to load, info?.selfRegister is null and null != "off" is true, so the
    // link is shown; with selfRegister "off" and hasUsers false it is shown too.
    val canRegister = info?.selfRegister != "off" || info?.hasUsers == false
    AuthFrame(info?.appName ?: "Nossa Família", if (showRegister) "Crie sua conta" else "Que bom ter você aqui!") {
        // AnimatedContent animates between the two forms whenever showRegister flips. The form
        // being replaced leaves composition, so its remembered field values are lost when the user
        // switches away.
        AnimatedContent(showRegister, label = "auth") { registering ->
            if (registering) RegisterForm(info, families) { showRegister = false }
            else LoginForm(canRegister) { showRegister = true }
        }
        Spacer(Modifier.height(6.dp))
        // This button sits outside AnimatedContent, so it stays visible under both the login and
        // register forms.
        TextButton({ Session.clearServer() }, Modifier.align(Alignment.CenterHorizontally)) {
            Text("Mudar servidor", color = muted)
        }
    }
}

/**
 * The create-account link appears only when canRegister is true; tapping it calls onShowRegister
 * so that LoginScreen swaps in RegisterForm.
 */
@Composable
internal fun LoginForm(canRegister: Boolean, onShowRegister: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val run = rememberRunner()
    Column {
        AppTextField(username, { username = it }, "Usuário", Icons.Rounded.Person)
        Spacer(Modifier.height(12.dp))
        AppTextField(password, { password = it }, "Senha", Icons.Rounded.Lock, isPassword = true, imeAction = ImeAction.Done)
        Spacer(Modifier.height(20.dp))
        // The button stays disabled until both fields contain a non-whitespace character, and it
        // shows its loading state while the runner is busy.
        BigButton("Entrar", Icons.AutoMirrored.Rounded.Login, Modifier.fillMaxWidth(),
            enabled = username.isNotBlank() && password.isNotBlank(), loading = run.busy) {
            run.run {
                // Each wrapper is a new state object holding the text at click time, so
                // loginSubmit works on copies and cannot alter the fields.
                loginSubmit(mutableStateOf(username), mutableStateOf(password))
            }
        }
        if (canRegister) {
            Spacer(Modifier.height(8.dp))
            TextButton(onShowRegister, Modifier.fillMaxWidth()) { Text("Novo por aqui? Criar conta") }
        }
    }
}

/**
 * Renders either the success panel or the form, depending on whether registered holds a message.
 */
@Composable
internal fun RegisterForm(info: ServerInfo?, families: List<Family>, onBackToLogin: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var family by remember { mutableStateOf(FamilyChoice()) }
    // registeredState is kept as an object, not only as a delegate, so that registerSubmit can
    // receive it and write into it; the delegate registered reads the same state.
    val registeredState = remember { mutableStateOf<String?>(null) }
    var registered by registeredState
    val run = rememberRunner()

    // All remember calls come before this return, so they run in the same order on every
    // composition whichever branch is shown.
    if (registered != null) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            IconBubble(Icons.Rounded.HowToReg, Tone.SAGE, size = 72.dp, iconSize = 36.dp)
            Spacer(Modifier.height(12.dp))
            Text("Cadastro enviado!", style = MaterialTheme.typography.titleLarge)
            Text(registered ?: "", color = muted, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp), textAlign = TextAlign.Center)
            BigButton("Voltar para entrar", null, Modifier.fillMaxWidth()) { onBackToLogin() }
        }
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The first-access banner appears only when info loaded and reported no users; a null info
        // hides it.
        if (info?.hasUsers == false) {
            Surface(shape = RoundedCornerShape(16.dp), color = Tone.BUTTER.bg) {
                Text("Primeiro acesso: quem entra primeiro será o administrador.",
                    Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall, color = Tone.BUTTER.fg)
            }
        }
        AppTextField(name, { name = it }, "Seu nome", Icons.Rounded.Badge)
        // Spaces are removed on every edit, so typing "Ana Maria" stores "AnaMaria". At submit the
        // value is trimmed and lowercased to "anamaria".
        AppTextField(username, { username = it.replace(" ", "") }, "Usuário (para entrar)", Icons.Rounded.Person)
        AppTextField(phone, { phone = it }, "Telefone (opcional)", Icons.Rounded.Phone,
            keyboardType = KeyboardType.Phone)
        AppTextField(password, { password = it }, "Crie uma senha (mín. 6)", Icons.Rounded.Key,
            isPassword = true)

        // ----- Família -----
        FamilyField(family, families) { family = it }

        BigButton("Criar conta", Icons.Rounded.HowToReg, Modifier.fillMaxWidth(),
            enabled = name.isNotBlank() && username.length >= 3 && password.length >= 6, loading = run.busy) {
            run.run {
                // The first user of an empty server is logged in at once; otherwise the server's
                // pending message replaces the form. On failure, registered stays null and the
                // form stays up with its input.
                registerSubmit(mutableStateOf(name), mutableStateOf(username.trim().lowercase()), mutableStateOf(phone),
                    mutableStateOf(password), mutableStateOf(family), registeredState)
            }
        }
        // Returns to the login form without submitting; the form's input is dropped when
        // AnimatedContent swaps it out.
        TextButton(onBackToLogin, Modifier.fillMaxWidth()) { Text("Já tenho conta — entrar") }
    }
}

// ----------------------------------------------------
// Troca de senha: forçada (senha recebida) ou pedida pelo usuário.
// ----------------------------------------------------
@Composable
fun ChangePasswordScreen(forced: Boolean, onDone: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    val run = rememberRunner()
    // In forced mode the labels ask for the received password and the only exit is logout.
    // Otherwise Cancelar calls onDone with nothing saved.
    AuthFrame("Nova senha",
        if (forced) "Crie uma senha só sua para continuar" else "Altere sua senha de acesso") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppTextField(current, { current = it },
                if (forced) "Senha recebida" else "Senha atual", Icons.Rounded.Lock, isPassword = true)
            AppTextField(newPass, { newPass = it }, "Nova senha (mín. 6)", Icons.Rounded.Key,
                isPassword = true)
            AppTextField(repeat, { repeat = it }, "Repita a nova senha", Icons.Rounded.Key,
                isPassword = true, imeAction = ImeAction.Done)
            // The mismatch hint waits until something is typed in the repeat field, so an empty
            // repeat field shows no error even though the button stays disabled. For example,
            // newPass "abc123" with repeat "abc12" shows the hint.
            if (repeat.isNotEmpty() && newPass != repeat)
                Text("As senhas não conferem", color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            BigButton("Salvar senha", Icons.Rounded.Key, Modifier.fillMaxWidth(),
                enabled = current.isNotEmpty() && newPass.length >= 6 && newPass == repeat, loading = run.busy) {
                // The text "Senha alterada!" is handed to the runner together with the block.
                run.run("Senha alterada!") {
                    // onDone is called only after the change request returns without throwing, so a
                    // failed change keeps this screen open.
                    changePasswordSubmit(onDone, mutableStateOf(current), mutableStateOf(newPass))
                }
            }
            if (forced) {
                // Leaving a forced change goes through Session.logout() instead of onDone.
                TextButton({ Session.logout() }, Modifier.fillMaxWidth()) { Text("Sair") }
            } else {
                TextButton(onDone, Modifier.fillMaxWidth()) { Text("Cancelar") }
            }
        }
    }
}
