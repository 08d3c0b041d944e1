/*
 * Sets up a fixed dark Material 3 palette and a type scale, and applies both through one
 * composable wrapper. The public color constants feed the private scheme's Material roles. The
 * private Typography overrides five text styles. Content wrapped in SessionTheme then reads these
 * through MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.welvilin.sessionmanager.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Hex values are ARGB, so the leading FF makes every color fully opaque.
 */
val Ink = Color(0xFF101114)
val Panel = Color(0xFF1A1D22)
val Amber = Color(0xFFFFB000)
val Signal = Color(0xFFE23B2F)
val Live = Color(0xFF3DDC97)
val Paper = Color(0xFFF4F1EA)
val Muted = Color(0xFF9AA3AD)
val Line = Color(0xFF343840)

/**
 * Roles not passed here keep the darkColorScheme defaults.
 */
private val scheme =
    darkColorScheme(
        primary = Amber,
        onPrimary = Color(0xFF1A1200),
        secondary = Live,
        onSecondary = Color.Black,
        background = Ink,
        onBackground = Paper,
        surface = Panel,
        onSurface = Paper,
        surfaceVariant = Color(0xFF262A31),
        onSurfaceVariant = Muted,
        error = Signal,
        onError = Color.White,
        outline = Line,
    )

/**
 * Styles not set keep the Material defaults. labelLarge sets no color, so text using it takes the
 * surrounding content color.
 */
private val type =
    Typography(
        headlineSmall = TextStyle(
            color = Paper,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
        ),
        titleMedium = TextStyle(
            color = Paper,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
        ),
        bodyMedium = TextStyle(
            color = Paper,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 20.sp,
        ),
        bodySmall = TextStyle(
            color = Muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 16.sp,
        ),
        labelLarge = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
        ),
    )

@Composable
fun SessionTheme(content: @Composable () -> Unit) {
    // The same scheme is used whatever the system light or dark setting is.
    MaterialTheme(colorScheme = scheme, typography = type, content = content)
}
