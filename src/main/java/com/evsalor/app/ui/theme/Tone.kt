/*
 * Pairs a soft background with a stronger foreground color, mostly from the theme palette.
 */
package com.evsalor.app.ui.theme

import androidx.compose.ui.graphics.Color

enum class Tone(val bg: Color, val fg: Color) {
    SAGE(SageSoft, SageDeep), LAV(LavSoft, LavDeep), CORAL(CoralSoft, CoralDeep),
    BUTTER(ButterSoft, ButterInk), PEACH(Peach, Color(0xFFC0704E)),
}
