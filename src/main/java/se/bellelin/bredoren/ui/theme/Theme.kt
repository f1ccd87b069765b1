package se.bellelin.bredoren.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Amber for warnings such as a camera's motion alert. */
val amber40 = Color(0xFFB26A00)

private val blue40 = Color(0xFF1F5FA8)
private val blue80 = Color(0xFFA9C7FF)

/** The app's Material 3 theme, light or dark as the system is. */
@Composable
fun BredorenTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = blue80) else lightColorScheme(primary = blue40),
        content = content,
    )
}
