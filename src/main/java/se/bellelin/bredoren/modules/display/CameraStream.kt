package se.bellelin.bredoren.modules.display

/** Which Protect stream to play, and the plain `rtsp://` URL at that quality. */
data class CameraStream(val quality: String, val url: String)
