/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package org.renlero.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RenleRoTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
