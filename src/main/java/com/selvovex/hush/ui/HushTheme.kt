/*
 * The app's Material 3 theme, light or dark with the system, in Hush's indigo.
 */
package com.selvovex.hush.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun HushTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFFC5C0FF))
    } else {
        lightColorScheme(primary = Color(0xFF3F3A6B), background = Color(0xFFF4F1FA))
    }
    MaterialTheme(colorScheme = colors, content = content)
}
