package se.bellelin.bredoren.modules.display

import androidx.compose.ui.graphics.Color
import se.bellelin.bredoren.gateway.HealthDownColor
import se.bellelin.bredoren.gateway.HealthOkColor
import se.bellelin.bredoren.ui.theme.amber40

/** The connection state of one camera. */
enum class CameraState { CONNECTED, CONNECTING, DISCONNECTED, UNKNOWN }

/** Colour of the state dot in the camera tile's header. */
fun CameraState.color(): Color = when (this) {
    CameraState.CONNECTED -> HealthOkColor
    CameraState.CONNECTING -> amber40
    CameraState.DISCONNECTED -> HealthDownColor
    CameraState.UNKNOWN -> Color(0xFF9E9E9E)
}

/** Text beside the state dot. */
fun CameraState.label(): String = when (this) {
    CameraState.CONNECTED -> "Ansluten"
    CameraState.CONNECTING -> "Ansluter…"
    CameraState.DISCONNECTED -> "Frånkopplad"
    CameraState.UNKNOWN -> "Okänd status"
}
