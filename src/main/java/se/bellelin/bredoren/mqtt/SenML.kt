package se.bellelin.bredoren.mqtt

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * One decoded SenML record: [name] is base name + name, [value] the `v`/`vs`/`vb` value as text
 * (empty for a data-only record), [number] the numeric `v`, [data] the `vd`, and
 * [timestampEpochSeconds] the absolute time `bt` + `t`.
 */
data class SenMLReading(
    val name: String,
    val value: String,
    val unit: String?,
    val timestampEpochSeconds: Long?,
    val number: Double?,
    val data: String?,
    val updateTimeSeconds: Double?,
)

/**
 * Decodes a SenML JSON pack. Returns the parsed readings in message order;
 * empty if [payload] is not a SenML JSON array. Numeric values (`v`) are
 * rounded to 3 decimals; string (`vs`), boolean (`vb`) and data (`vd`)
 * values are passed through verbatim.
 */
fun parseSenMLPack(payload: String): List<SenMLReading> {
    // Malformed JSON yields an empty list rather than throwing, so callers fall back to raw text.
    val root = runCatching { senMLJson.parseToJsonElement(payload) }.getOrNull() ?: return emptyList()
    if (root !is JsonArray) return emptyList()
    val readings = mutableListOf<SenMLReading>()
    // Base fields persist across records until a later record overrides them. With no bt, t is
    // read as absolute.
    var baseTime = 0.0
    var baseUnit: String? = null
    var baseName = ""
    for (element in root) {
        // Non-object array entries are skipped instead of failing the whole pack.
        val record = element as? JsonObject ?: continue
        record.primitive("bn")?.contentOrNull?.let { baseName = it }
        record.primitive("bt")?.doubleOrNull?.let { baseTime = it }
        record.primitive("bu")?.contentOrNull?.let { baseUnit = it }
        // A record without n takes just the base name, which may be empty.
        val name = baseName + (record.primitive("n")?.contentOrNull ?: "")
        val unit = record.primitive("u")?.contentOrNull ?: baseUnit
        val number = record.primitive("v")?.doubleOrNull
        val data = record.primitive("vd")?.contentOrNull
        // Precedence is v, then vs, then vb. A data-only record gets an empty value so it is still
        // kept, while decodedValue skips it. Records with none of the four are dropped.
        val value = number?.let(::formatSenMLNumber)
            ?: record.primitive("vs")?.contentOrNull
            ?: record.primitive("vb")?.booleanOrNull?.toString()
            ?: data?.let { "" } ?: continue
        // Base time is added before truncating to whole seconds, e.g. bt 1650000000 and t 5.7 give
        // 1650000005. Fractions of a second are lost.
        val timestamp = record.primitive("t")?.doubleOrNull?.let { (baseTime + it).toLong() }
        val updateTime = record.primitive("ut")?.doubleOrNull
        readings += SenMLReading(name, value, unit, timestamp, number, data, updateTime)
    }
    return readings
}

/** Last reading of a SenML pack, or null if there is none. */
fun parseSenML(payload: String): SenMLReading? = parseSenMLPack(payload).lastOrNull()

/** Builds a single-field command pack, e.g. `buildSenMLFieldCommand("rpm", 3000f)` → `[{"n":"rpm","v":3000}]`. */
fun buildSenMLFieldCommand(name: String, value: Float): String =
    "[{\"n\":${senMLJson.encodeToString(String.serializer(), name)},\"v\":${formatSenMLNumber(value.toDouble())}}]"

/** Builds a single-field boolean command, e.g. `buildSenMLFieldBoolCommand("Enabled", true)` → `[{"n":"Enabled","vb":true}]`. */
fun buildSenMLFieldBoolCommand(name: String, value: Boolean): String =
    "[{\"n\":${senMLJson.encodeToString(String.serializer(), name)},\"vb\":$value}]"

/** Builds a single-value numeric command, e.g. `[{"v":1}]`. */
fun buildSenMLNumberCommand(value: Float): String = "[{\"v\":${formatSenMLNumber(value.toDouble())}}]"

/** Builds a single-value string command, e.g. `[{"vs":"auto"}]`. */
fun buildSenMLStringCommand(value: String): String =
    "[{\"vs\":${senMLJson.encodeToString(String.serializer(), value)}}]"

/** Builds a single-value boolean command, e.g. `[{"vb":true}]`. */
fun buildSenMLBoolCommand(value: Boolean): String = "[{\"vb\":$value}]"

/** Builds a SenML reading with optional unit and timestamp, e.g. `[{"v":1.23,"u":"V","t":1650000000}]`. */
fun buildSenMLReading(
    value: Double,
    unit: String?,
    timestampEpochSeconds: Long?,
): String {
    // A blank unit is omitted entirely rather than sent as an empty u.
    val unitPart = (unit?.takeIf { it.isNotBlank() })
        ?.let { ",\"u\":${senMLJson.encodeToString(String.serializer(), it)}" } ?: ""
    // Epoch seconds are written as an absolute t, with no bt.
    val timePart = timestampEpochSeconds?.let { ",\"t\":$it" }.orEmpty()
    return "[{\"v\":${formatSenMLNumber(value)}$unitPart$timePart}]"
}

/**
 * Translates raw SenML units to their display symbols if known.
 * Unknown units are passed through verbatim.
 */
fun prettySenMLUnit(unit: String): String = PRETTY_SENML_UNITS[unit] ?: unit

/** Rounds to 3 decimals and formats without a spurious `.0` for integral values. */
fun formatSenMLNumber(value: Double): String {
    // For example, 1.23456 becomes 1.235, and 3000.0 prints as "3000" instead of "3000.0".
    val rounded = kotlin.math.round(value * 1000) / 1000.0
    val long = rounded.toLong()
    return if (rounded == long.toDouble()) long.toString() else rounded.toString()
}

private fun JsonObject.primitive(key: String): JsonPrimitive? = this[key]?.jsonPrimitive

private val PRETTY_SENML_UNITS = mapOf(
    "Cel" to "°C",
    "/100" to "%",
    "m2" to "m²",
    "m3" to "m³",
)
private val senMLJson = Json { ignoreUnknownKeys = true }
