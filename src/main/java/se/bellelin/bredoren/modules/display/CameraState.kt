package se.bellelin.bredoren.modules.display

/** The connection state of one camera. */
enum class CameraState { CONNECTED, CONNECTING, DISCONNECTED, UNKNOWN }
