/*
 * Defines the app's palette and the Material 3 theme built from it. The named colors feed a light
 * color scheme, and custom typography and corner shapes are added on top. EvsaLorTheme installs
 * all three through MaterialTheme, so composables inside it read them from MaterialTheme.
 * Everything here is immutable and built once at class load.
 */
package com.evsalor.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Public palette entries, reused below in Colors and by Tone as its background and foreground
 * pairs.
 */
val Bg = Color(0xFFF6F4F0)
val Cream = Color(0xFFFFF8F0)
val Coral = Color(0xFFF2958A)
val CoralDeep = Color(0xFFD9695C)
val CoralSoft = Color(0xFFFDEBE8)
val Butter = Color(0xFFFFD58A)
val ButterSoft = Color(0xFFFFF4DD)
val ButterInk = Color(0xFF9A6F14)
val Lavender = Color(0xFFA3ACDB)
val LavDeep = Color(0xFF6E78B8)
val LavSoft = Color(0xFFECEEF8)
val Sage = Color(0xFF7FB3A6)
val SageDeep = Color(0xFF4F8A7B)
val SageSoft = Color(0xFFE4F0EC)
val Peach = Color(0xFFFFE1D2)
val Ink = Color(0xFF2E3A39)
val Muted = Color(0xFF6F7B7A)
val Line = Color(0xFFE9E5DE)

/**
 * With no start or end given, linearGradient runs from the top-left corner to the bottom-right
 * corner of whatever area it fills.
 */
val BrandGradient = Brush.linearGradient(listOf(Sage, Lavender))

/**
 * Only a light scheme exists, and roles not set here keep the lightColorScheme defaults. error
 * reuses CoralDeep, the same value as tertiary.
 */
private val Colors = lightColorScheme(
    primary = SageDeep,
    onPrimary = Color.White,
    primaryContainer = SageSoft,
    onPrimaryContainer = Color(0xFF1F4D42),
    secondary = LavDeep,
    onSecondary = Color.White,
    secondaryContainer = LavSoft,
    onSecondaryContainer = Color(0xFF2E3570),
    tertiary = CoralDeep,
    onTertiary = Color.White,
    tertiaryContainer = CoralSoft,
    onTertiaryContainer = Color(0xFF7A2B22),
    background = Bg,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF1EEE8),
    onSurfaceVariant = Muted,
    error = CoralDeep,
    outline = Color(0xFFD9D3CA),
    outlineVariant = Line,
    surfaceContainer = Bg,
    surfaceContainerHigh = Color(0xFFF1EEE8),
    surfaceContainerHighest = Color(0xFFECE8E1),
    surfaceContainerLow = Color(0xFFFBFAF7),
    surfaceContainerLowest = Color.White,
)

/**
 * Only these ten styles are overridden, and the rest keep Material 3 defaults. The two label
 * styles set no lineHeight, so theirs stays unspecified.
 */
private val Type = Typography(
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
)

/**
 * Corner radii grow step by step from 8dp to 30dp, and components pick a size by role.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp),
)

@Composable
fun EvsaLorTheme(content: @Composable () -> Unit) {
    // Composables outside content keep whatever theme surrounds this call.
    MaterialTheme(colorScheme = Colors, shapes = AppShapes, typography = Type, content = content)
}
