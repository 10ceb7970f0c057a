/*
 * Reusable pieces that give the screens their look: cards, avatars, the main button, the gradient
 * header, icon bubbles, pills, section titles and home tiles. Colour comes either from a Tone's
 * bg/fg pair, from the theme's SageDeep and Line, or from the brand gradient. Sizes of inner parts
 * are derived from one given Dp where they can be, so callers pass a single size. Clickable
 * variants use Surface's onClick overload, which gives ripple and click semantics only where a
 * handler exists.
 */
package com.evsalor.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsalor.app.ui.theme.BrandGradient
import com.evsalor.app.ui.theme.Line
import com.evsalor.app.ui.theme.SageDeep
import com.evsalor.app.ui.theme.Tone

/** White rounded card; clickable when [onClick] is given. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    border: BorderStroke? = BorderStroke(1.dp, Line),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(22.dp)
    // Two Surface overloads: only with a handler does the card get click semantics and a ripple;
    // both force full width.
    if (onClick != null) {
        // fillMaxWidth is appended after the caller's modifier, so the card fills the width
        // whatever the caller passes.
        Surface(onClick, modifier.fillMaxWidth(), shape = shape, color = Color.White, border = border) {
            Column(Modifier.padding(contentPadding), content = content)
        }
    } else {
        Surface(modifier.fillMaxWidth(), shape = shape, color = Color.White, border = border) {
            Column(Modifier.padding(contentPadding), content = content)
        }
    }
}

/** Round initial in the person's tone; a green dot marks someone online. */
@Composable
fun Avatar(name: String, id: Int, size: Dp, online: Boolean = false) {
    // Same id, same colours, so a person looks alike in every list and header.
    val tone = toneFor(id)
    Box(Modifier.size(size)) {
        Box(Modifier.size(size).clip(CircleShape).background(tone.bg), contentAlignment = Alignment.Center) {
            // First letter of the first word, upper-cased; an empty name gives empty text. The
            // font is 40% of the size, so a 40.dp avatar gets 16.sp.
            Text(firstName(name).take(1).uppercase(), color = tone.fg, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
        }
        // A quarter of the avatar (10.dp on 40.dp) at the bottom-end corner, drawn after the
        // circle so it sits on top.
        if (online) Box(Modifier.align(Alignment.BottomEnd).size(size / 4).clip(CircleShape).background(SageDeep))
    }
}

/** The app's main button; shows a spinner instead of the icon while [loading]. */
@Composable
fun BigButton(
    text: String,
    icon: ImageVector?,
    modifier: Modifier = Modifier,
    container: Color = SageDeep,
    onContainer: Color = Color.White,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // Disabled while loading, so repeated taps cannot start an action twice while a Runner is
    // busy.
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = onContainer),
    ) {
        // The spinner takes the icon's 20.dp slot, so the button keeps its width when loading
        // starts.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = onContainer, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, null, Modifier.size(20.dp))
        // The gap appears only when a spinner or an icon precedes the text; a text-only button has
        // none.
        if (loading || icon != null) Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** Screen header on the brand gradient, with an optional back arrow, actions and content below. */
@Composable
fun GradientHeader(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomContent: @Composable ColumnScope.() -> Unit = {},
) {
    // Clip comes before background so the gradient gets rounded bottom corners; statusBarsPadding
    // comes after it, so the gradient reaches under the status bar while the content starts below
    // it.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .background(BrandGradient)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow appears only with onBack and carries "Voltar" for accessibility.
            if (onBack != null) IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Voltar", tint = Color.White)
            }
            // Weight 1 gives the titles all the width left over, pushing the actions to the end.
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                // The subtitle is drawn in white at 90% opacity, a little softer than the title.
                if (subtitle != null) Text(subtitle, color = Color.White.copy(0.9f), style = MaterialTheme.typography.bodyMedium)
            }
            actions()
        }
        // Extra content goes below the title row, still on the gradient.
        bottomContent()
    }
}

/** Icon on a rounded square of the tone's soft colour. */
@Composable
fun IconBubble(image: ImageVector, tone: Tone, size: Dp = 44.dp, iconSize: Dp = 22.dp) {
    // The corner radius is a third of the size: the default 44.dp bubble gets corners of about
    // 14.7.dp.
    Box(Modifier.size(size).clip(RoundedCornerShape(size / 3)).background(tone.bg), contentAlignment = Alignment.Center) {
        // A null description marks the icon as decorative; the text beside it carries the meaning.
        Icon(image, null, Modifier.size(iconSize), tint = tone.fg)
    }
}

/** Small rounded label in a tone. */
@Composable
fun Pill(text: String, tone: Tone, icon: ImageVector? = null) {
    // CircleShape on a wide row gives a stadium outline; padding after background keeps the text
    // inside the colour.
    Row(
        Modifier.clip(CircleShape).background(tone.bg).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 4.dp gap appear together, so a text-only pill has no leading space.
        if (icon != null) {
            Icon(icon, null, Modifier.size(14.dp), tint = tone.fg)
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = tone.fg, style = MaterialTheme.typography.labelMedium)
    }
}

/** Title of a section, with an optional action at its end. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier, action: @Composable () -> Unit = {}) {
    Row(modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text takes the free width, keeping the action at the row's end.
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        action()
    }
}

/** Home shortcut: icon and label, with a count badge when [badge] > 0. */
@Composable
fun ShortcutTile(label: String, icon: ImageVector, tone: Tone, modifier: Modifier = Modifier, badge: Int = 0, onClick: () -> Unit) {
    // Surface's onClick overload makes the whole tile one tap target.
    Surface(onClick, modifier, shape = RoundedCornerShape(20.dp), color = Color.White, border = BorderStroke(1.dp, Line)) {
        // The Box lets the badge overlay the tile's top-end corner without moving the column.
        Box {
            Column(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                IconBubble(icon, tone)
                Spacer(Modifier.height(8.dp))
                // One line only, so a long label cannot make a tile taller than its neighbours.
                Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
            }
            // Shown only for a positive count; zero or negative hides it. Clip, background, then
            // padding draw a tertiary pill around the number.
            if (badge > 0) Text(
                badge.toString(),
                Modifier.align(Alignment.TopEnd).padding(6.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.tertiary).padding(horizontal = 7.dp, vertical = 2.dp),
                color = Color.White, style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
