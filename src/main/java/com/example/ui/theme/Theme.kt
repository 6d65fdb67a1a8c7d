/*
 * Defines the brand colours as public top-level values, which screens also use directly for status
 * text, and builds one dark Material 3 scheme from them. PortalTheme always applies that dark
 * scheme; nothing here follows the system light or dark setting.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val neonCyan = Color(0xFF00E5FF)
val electricBlue = Color(0xFF2979FF)
val cyberViolet = Color(0xFF7C4DFF)
val mintEmerald = Color(0xFF1DE9B6)
val amberGold = Color(0xFFFFC107)
val coralRed = Color(0xFFFF5252)

/**
 * error reuses coralRed, so the theme's error colour matches the declined and error text that
 * screens colour by hand.
 */
private val PortalColorScheme = darkColorScheme(
    primary = neonCyan,
    onPrimary = Color(0xFF00131A),
    secondary = electricBlue,
    onSecondary = Color.White,
    tertiary = cyberViolet,
    onTertiary = Color.White,
    background = Color(0xFF0B0F1A),
    onBackground = Color(0xFFE6EAF2),
    surface = Color(0xFF141A29),
    onSurface = Color(0xFFE6EAF2),
    surfaceVariant = Color(0xFF1E2638),
    onSurfaceVariant = Color(0xFFAAB4C8),
    outline = Color(0xFF3A4560),
    error = coralRed,
    onError = Color.White
)

/** The portal's Material 3 theme: a dark scheme built from the brand colours above. */
@Composable
fun PortalTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PortalColorScheme, content = content)
}
