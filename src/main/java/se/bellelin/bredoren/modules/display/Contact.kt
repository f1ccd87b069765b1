package se.bellelin.bredoren.modules.display

/** Whether a device is still reporting. */
data class Contact(
    /** When the device was last heard, in epoch millis. */
    val heardAtMillis: Long,
    /** The device's declared heartbeat interval, if any. */
    val heartbeatSeconds: Double?,
    val live: Boolean,
)
