/*
 * Passes content straight to MaterialTheme, so any change to the theme belongs in this one call.
 */
package com.beldelor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Material 3 theme, with the library's default colours and type. */
@Composable
fun BeldeLorTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
