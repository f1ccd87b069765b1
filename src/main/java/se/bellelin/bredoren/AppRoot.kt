package se.bellelin.bredoren

import androidx.compose.runtime.Composable
import se.bellelin.bredoren.ui.navigation.BredorenNavGraph
import se.bellelin.bredoren.ui.theme.BredorenTheme

/** The whole UI: the app's theme around its navigation graph. */
@Composable
fun AppRoot() {
    BredorenTheme { BredorenNavGraph() }
}
