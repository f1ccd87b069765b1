package se.bellelin.bredoren.dashboard

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Optional fields have defaults, so serialized input may omit label, maxAgeSeconds and config;
 * config becomes an empty object.
 */
@Serializable
data class ModuleInstanceConfig(
    val id: String,
    val typeId: String,
    val label: String? = null,
    /** Maximum value age for this instance, in seconds. */
    val maxAgeSeconds: Long? = null,
    val config: JsonObject = JsonObject(emptyMap()),
)
