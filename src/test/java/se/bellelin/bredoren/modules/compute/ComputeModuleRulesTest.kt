/*
 * Exercises two compute modules as plain functions, with no UI. Each test first checks that
 * parseConfig rejects bad JSON with a message naming the offending key, then compares the parsed
 * config with its data class. It then feeds compute a map from input topic to message, or to null
 * for no message. Results are compared through summary, which flattens the display text,
 * description, bar fraction and publish into one list.
 */
package se.bellelin.bredoren.modules.compute

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.bellelin.bredoren.moduleapi.ComputeResult
import se.bellelin.bredoren.mqtt.MqttMessage

class ComputeModuleRulesTest {
    /**
     * The cast throws unless the text is a JSON object, so every config given here is one.
     */
    private fun json(text: String) = Json.parseToJsonElement(text) as JsonObject
    /**
     * The message topic is always "t"; compute finds a message under its map key, not under this
     * topic.
     */
    private fun message(payload: String) = MqttMessage("t", payload.toByteArray(), 1, false)
    /**
     * Gives "" when the block does not throw, so a contains check on a key fails whenever
     * parseConfig accepts the input.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message.orEmpty()

    /** Display value, description, bar, and the publish as "topic payload retain". */
    private fun ComputeResult.summary() =
        listOf(displayValue, description, barFraction, publish?.let { "${it.topic} ${it.payload.decodeToString()} ${it.retain}" })

    @Test
    fun thresholdAlertIsStrictlyAboveAndAlwaysRetained() {
        val module = ThresholdAlertComputeModule()
        assertTrue(failure { module.parseConfig(json("""{"threshold":25}""")) }.contains("inputTopic"))
        assertTrue(failure { module.parseConfig(json("""{"inputTopic":"in","threshold":"high"}""")) }.contains("threshold"))
        // A numeric string for threshold is accepted and read as 25.0.
        val config = module.parseConfig(json("""{"inputTopic":"in","alertTopic":"in/alert","threshold":"25"}"""))
        assertEquals(ThresholdAlertConfig("in", "in/alert", 25.0), config)
        assertEquals(listOf("in"), module.inputTopics(config))

        assertEquals(ComputeResult(), module.compute(config, mapOf("in" to null)))
        assertEquals(ComputeResult(), module.compute(config, mapOf("in" to message("warm"))))
        // 25 is not above 25, so the module reports ok and still publishes "false", retained.
        assertEquals(listOf("ok (25.0)", null, null, "in/alert false true"), module.compute(config, mapOf("in" to message("25"))).summary())
        assertEquals(
            listOf("ALERT: 30.5 > 25.0", null, null, "in/alert true true"),
            module.compute(config, mapOf("in" to message("""[{"v":30.5,"u":"Cel"}]"""))).summary(),
        )
        // A blank alertTopic counts as none, so nothing is published.
        val silent = module.parseConfig(json("""{"inputTopic":"in","alertTopic":" ","threshold":25}"""))
        assertNull(module.compute(silent, mapOf("in" to message("30"))).publish)
    }

    @Test
    fun averageTakesTheNumericInputsWithUnitBarAndOldestTime() {
        val module = AverageComputeModule()
        assertTrue(failure { module.parseConfig(json("""{"topics":[]}""")) }.contains("topics"))
        assertTrue(failure { module.parseConfig(json("""{"topics":["a"],"min":10,"max":10}""")) }.contains("max"))
        // A blank field reads as null and retain "yes" reads as true.
        val config = module.parseConfig(
            json("""{"topics":["a","b","c","d"],"field":" ","unit":"kWh","min":0,"max":40,"outputTopic":"out","retain":"yes"}"""),
        )
        assertEquals(AverageComputeConfig(listOf("a", "b", "c", "d"), null, "kWh", 0.0, 40.0, "out", true), config)

        assertEquals(listOf("—", "no current message", null, null), module.compute(config, emptyMap()).summary())
        // c is not numeric and e is not a configured topic, so only a (20) and b (22) count.
        val inputs = mapOf(
            "a" to message("""[{"v":20,"u":"Cel","t":300}]"""),
            "b" to message("22"),
            "c" to message("n/a"),
            "e" to message("99"),
        )
        // (20 + 22) / 2 = 21 on the bar 0..40 gives 0.525; the published record keeps the input
        // unit Cel and a's time 300.
        assertEquals(
            listOf("${"%.2f".format(21.0)} °C", "avg of 2/4", 0.525f, "out [{\"v\":21,\"u\":\"Cel\",\"t\":300}] true"),
            module.compute(config, inputs).summary(),
        )
        // Without an input unit the configured one is used; the bar is clamped to 0..1.
        assertEquals(
            listOf("${"%.2f".format(50.0)} kWh", "avg of 1/4", 1f, "out [{\"v\":50,\"u\":\"kWh\"}] true"),
            module.compute(config, mapOf("b" to message("50"))).summary(),
        )

        // SenML mode: the named field, else the decoded value; no bar without min/max, no publish without a topic.
        val byField = module.parseConfig(json("""{"topics":["a","b"],"field":"temp","min":5,"retain":false}"""))
        // a's "temp" record gives 10 and b's plain payload gives 30, so the mean is 20; the °C
        // comes from that record's Cel.
        assertEquals(
            listOf("${"%.2f".format(20.0)} °C", "avg of 2/2", null, null),
            module.compute(
                byField,
                mapOf("a" to message("""[{"n":"temp","v":10,"u":"Cel"},{"n":"hum","v":50,"u":"%"}]"""), "b" to message("30")),
            ).summary(),
        )
    }
}
