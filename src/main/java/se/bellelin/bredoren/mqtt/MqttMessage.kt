package se.bellelin.bredoren.mqtt

/**
 * A single MQTT publish received from a subscribed topic.
 *
 * The raw [payload] is preserved alongside helpers that interpret it as
 * UTF-8 text or as a SenML JSON pack.
 */
data class MqttMessage(
    val topic: String,
    val payload: ByteArray,
    val qos: Int,
    val retained: Boolean,
    val receivedAtMillis: Long = System.currentTimeMillis(),
) {
    /** UTF-8 decoded body. */
    val payloadAsString: String get() = String(payload, Charsets.UTF_8)

    /**
     * Parsed once on first access and cached, so later changes to the payload array are not
     * reflected in readings. Unparseable payloads give an empty list.
     */
    private val senmlReadings: List<SenMLReading> by lazy { parseSenMLPack(payloadAsString) }

    /** Every reading in the payload, if it was a SenML pack. */
    val readings: List<SenMLReading> get() = senmlReadings

    /** Value of the last reading that carries a non-empty value, else the raw payload text unless it is blank. */
    val decodedValue: String?
        get() = senmlReadings.lastOrNull { it.value.isNotEmpty() }?.value ?: payloadAsString.ifBlank { null }

    /** Data (`vd`) of the last reading that carries data. */
    val decodedData: String?
        get() = senmlReadings.lastOrNull { it.data != null }?.data

    /** Unit of the last reading in the pack. */
    val decodedUnit: String? get() = senmlReadings.lastOrNull()?.unit

    /**
     * Epoch-second timestamp of the freshest reading in the pack.
     * Returns null if no reading carries a timestamp.
     */
    val timestampEpochSeconds: Long?
        get() = senmlReadings.mapNotNull { it.timestampEpochSeconds }.maxOrNull()

    /**
     * Largest update time (`ut`) in the pack, or null if no reading carries one.
     */
    val updateTimeSeconds: Double?
        get() = senmlReadings.mapNotNull { it.updateTimeSeconds }.maxOrNull()

    /**
     * Look up the value of the last reading with the given SenML name (base name + name concatenated).
     */
    fun senmlField(name: String): String? = senmlReadings.lastOrNull { it.name == name }?.value

    /** Look up the unit of the last reading with the given SenML name. */
    fun senmlFieldUnit(name: String): String? = senmlReadings.lastOrNull { it.name == name }?.unit

    /** Look up the numeric value of the last reading with the given SenML name. */
    fun senmlFieldNumber(name: String): Double? = senmlReadings.lastOrNull { it.name == name }?.number

    /** All readings sharing a SenML name, in message order. */
    fun senmlSeries(name: String): List<SenMLReading> = senmlReadings.filter { it.name == name }

    /**
     * Overridden because the generated data-class toString would print the array's identity
     * instead of its bytes.
     */
    override fun toString(): String =
        "MqttMessage(topic=$topic, payload=${payload.contentToString()}, qos=$qos, retained=$retained, receivedAtMillis=$receivedAtMillis)"
}
