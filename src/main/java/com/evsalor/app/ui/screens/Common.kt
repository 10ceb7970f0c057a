/*
 * Shared Compose form pieces: a styled outlined text field with an optional show/hide toggle for
 * passwords, and a family picker made of a tappable summary row that opens a dialog. The text
 * field holds no text of its own; callers own the value and receive edits through onValueChange.
 * The picker row keeps an open flag, and the dialog either lists existing families or switches to
 * a creation mode with a name field. Both paths report a FamilyChoice through onPick, which the
 * row forwards to onChange before closing. An existing family carries its id and name, while a new
 * one carries only the trimmed typed name.
 */
package com.evsalor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.evsalor.app.data.Family
import com.evsalor.app.ui.components.IconBubble
import com.evsalor.app.ui.theme.Tone
import com.evsalor.app.ui.theme.Line as line
import com.evsalor.app.ui.theme.Muted as muted
import com.evsalor.app.ui.theme.SageDeep as sageDeep

// -------------------------------------------------------------------
// Campo de texto padrão (com suporte a senha + ver/ocultar)
// -------------------------------------------------------------------
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    imeAction: ImeAction = ImeAction.Next,
) {
    // Visibility flag remembered per field instance, starting hidden; it is flipped only by the
    // trailing button, which exists only when isPassword is true.
    var show by remember { mutableStateOf(false) }
    // Masking applies only while isPassword is true and show is false. Password fields always use
    // KeyboardType.Password, whatever keyboardType was passed. fillMaxWidth is always chained
    // after the caller's modifier.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = icon?.let { { Icon(it, null, tint = muted) } },
        trailingIcon = if (isPassword) {
            { IconButton(onClick = { show = !show }) { passwordToggleIcon(show) } }
        } else null,
        singleLine = singleLine,
        visualTransformation = if (isPassword && !show) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType, imeAction = imeAction),
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = sageDeep,
            unfocusedBorderColor = line,
            focusedLabelColor = sageDeep,
        )
    )
}

// -------------------------------------------------------------------
// Seletor de Família — lista + criação simples
// -------------------------------------------------------------------
@Composable
fun FamilyField(
    choice: FamilyChoice,
    families: List<Family>,
    onChange: (FamilyChoice) -> Unit
) {
    // Controls whether the dialog is shown; tapping the row or the button sets it, and dismissing
    // or picking clears it.
    var open by remember { mutableStateOf(false) }

    // The 2dp padding sits outside the clickable and the 6dp padding inside it, so the touch area
    // includes the inner 6dp but not the outer 2dp.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable { open = true }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconBubble(Icons.Rounded.FamilyRestroom, Tone.LAV, size = 44.dp, iconSize = 22.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Família", color = muted, style = MaterialTheme.typography.bodySmall)
            // A blank label, such as when nothing has been chosen yet, is replaced by the tap
            // prompt.
            Text(choice.label.ifBlank { "Toque para escolher sua família" }, style = MaterialTheme.typography.titleSmall)
        }
        // Does the same as tapping the row; both only set open.
        TextButton(onClick = { open = true }) { ActionLabel("Escolher") }
    }

    if (open) {
        // onChange runs before open is cleared. Removing the dialog from composition drops its
        // remembered creating and newName state, so the next opening starts fresh.
        FamilyDialog(
            families = families,
            onDismiss = { open = false },
            onPick = { onChange(it); open = false }
        )
    }
}

@Composable
fun FamilyDialog(
    families: List<Family>,
    onDismiss: () -> Unit,
    onPick: (FamilyChoice) -> Unit
) {
    // Computed once when the dialog enters composition. With an empty list the dialog opens
    // straight into creation mode. No control leads back from creation mode to the list; closing
    // the dialog is the only way out.
    var creating by remember { mutableStateOf(families.isEmpty()) } // se vazio -> já abre criando
    var newName by remember { mutableStateOf("") }

    // Back presses and taps outside the dialog call onDismiss, the same as the Fechar button.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { EmojiText("👪", Modifier.size(28.dp)) },
        title = { Title("Família") },
        text = {
            Column {
                if (!creating) {
                    // List height is capped at 320dp, and longer lists scroll inside the dialog.
                    LazyColumn(
                        Modifier.heightIn(max = 320.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Items are keyed by id, so ids must be unique, because LazyColumn rejects
                        // duplicate keys.
                        items(families, key = { it.id }) { f ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(FamilyChoice(id = f.id, label = f.name)) }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                IconBubble(Icons.Rounded.FamilyRestroom, Tone.CORAL, size = 40.dp, iconSize = 18.dp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(f.name, style = MaterialTheme.typography.titleSmall)
                                    // Member names are joined with commas, so a people list of "A"
                                    // and "B" shows "A, B".
                                    Text(f.people.joinToString(", "), color = muted, style = MaterialTheme.typography.bodySmall)
                                }
                                ActionLabel("Usar")
                            }
                        }
                    }
                    // Switches to creation view without clearing newName.
                    TextButton(onClick = { creating = true }) { ActionLabel("Criar nova família") }
                } else {
                    Text("Digite o nome da sua família. Ex.: Família Oliveira", color = muted, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.padding(4.dp))
                    AppTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = "Nome da família",
                        icon = Icons.Rounded.FamilyRestroom,
                        imeAction = ImeAction.Done
                    )
                }
            }
        },
        confirmButton = {
            if (creating) {
                // Rendered only in creation mode; in list mode a family is picked by tapping its
                // row. The button is disabled for blank input such as "   ". Both newName and
                // label get the trimmed text, so "  Família X " becomes "Família X", and id is
                // left to FamilyChoice's default.
                TextButton(
                    enabled = newName.isNotBlank(),
                    onClick = {
                        // nova família: sem id, apenas o nome digitado
                        onPick(FamilyChoice(newName = newName.trim(), label = newName.trim()))
                    }
                ) { ActionLabel("Criar e usar") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { ActionLabel("Fechar") } },
        containerColor = Color.White
    )
}
