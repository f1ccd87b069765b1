package se.bellelin.bredoren.moduleapi

/** A request to publish a payload to a topic. */
public data class PublishRequest(
    public val topic: String,
    public val payload: ByteArray,
    public val qos: Int = 1,
    public val retain: Boolean = false,
)
