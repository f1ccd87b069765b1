/*
 * Unit tests for the SenML helpers: pack parsing with base fields carried forward, how a message
 * picks its value, data and time from a pack, fallbacks for malformed or plain payloads, and
 * builders whose output parses back.
 */
package se.bellelin.bredoren.mqtt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SenMLTest {
    private fun message(payload: String) = MqttMessage("t", payload.toByteArray(), 1, false)

    @Test
    fun packInheritsBaseNameTimeAndUnitAndKeepsValuePrecedence() {
        // Trace: "dev/" plus "a" gives "dev/a"; bt 1650000000 plus t 5.7 gives 1650000005,
        // dropping the fraction; 1.23456 shows as "1.235". Base name and unit carry on until
        // overridden, "vs" beats "vb", and "v" beats "vs". The name-only record, 3 and "text" give
        // no reading.
        val readings = parseSenMLPack(
            """[{"bn":"dev/","bt":1650000000,"bu":"Cel","n":"a","v":1.23456,"t":5.7},
                {"n":"b","vs":"x","vb":true},
                {"n":"c","u":"%","vb":false},
                {"bn":"other/","n":"d","vd":"ZGF0YQ=="},
                {"n":"nothing"}, 3, "text",
                {"n":"e","v":2,"vs":"ignored","ut":30}]""",
        )
        assertEquals(
            listOf(
                SenMLReading("dev/a", "1.235", "Cel", 1650000005, 1.23456, null, null),
                SenMLReading("dev/b", "x", "Cel", null, null, null, null),
                SenMLReading("dev/c", "false", "%", null, null, null, null),
                SenMLReading("other/d", "", "Cel", null, null, "ZGF0YQ==", null),
                SenMLReading("other/e", "2", "Cel", null, 2.0, null, 30.0),
            ),
            readings,
        )
        // Without bt, t is absolute.
        assertEquals(1700000000L, parseSenML("""[{"v":1,"t":1700000000}]""")?.timestampEpochSeconds)

        // The time here is 200, the last one given in the pack, though the chosen value comes from
        // a record without one.
        val pack = message("""[{"n":"a","v":3000.0,"t":100},{"n":"b","vd":"blob","t":200},{"n":"a","vs":"late"}]""")
        assertEquals("late", pack.decodedValue) // the data-only record is skipped
        assertEquals("blob", pack.decodedData)
        assertEquals(200L, pack.timestampEpochSeconds)
        assertNull(pack.senmlFieldNumber("a")) // the last "a" wins, and it has no number
        // The series keeps every "a" in order, and 3000.0 prints without its fraction.
        assertEquals(listOf("3000", "late"), pack.senmlSeries("a").map { it.value })
    }

    @Test
    fun malformedInputGivesNoReadingsAndFallsBackToText() {
        // A non-array, a lone object and a truncated array all give an empty list.
        assertTrue(parseSenMLPack("not json").isEmpty())
        assertTrue(parseSenMLPack("""{"v":1}""").isEmpty())
        assertTrue(parseSenMLPack("""[{"v":1}""").isEmpty())
        assertNull(parseSenML("[]"))
        // Text that is not SenML is shown as is, blank text has no value, and a bare number
        // carries no time.
        assertEquals("hello", message("hello").decodedValue)
        assertNull(message("  ").decodedValue)
        assertNull(message("21.5").timestampEpochSeconds)
    }

    @Test
    fun buildersWriteSenMLThatParsesBack() {
        assertEquals("""[{"n":"rpm","v":3000}]""", buildSenMLFieldCommand("rpm", 3000f))
        assertEquals("""[{"n":"a\"b","vb":true}]""", buildSenMLFieldBoolCommand("a\"b", true))
        assertEquals("""[{"v":0.5}]""", buildSenMLNumberCommand(0.5f))
        assertEquals("""[{"vs":"auto \"x\""}]""", buildSenMLStringCommand("auto \"x\""))
        assertEquals("""[{"vb":false}]""", buildSenMLBoolCommand(false))
        // Values are rounded to three decimals; a blank unit and a null time are left out, and
        // whole numbers print without a fraction.
        assertEquals("""[{"v":1.235,"u":"V","t":1650000000}]""", buildSenMLReading(1.23456, "V", 1650000000))
        assertEquals("""[{"v":-2}]""", buildSenMLReading(-2.0, " ", null))
        assertEquals(
            SenMLReading("", "21.5", "Cel", 1650000000, 21.5, null, null),
            parseSenML(buildSenMLReading(21.5, "Cel", 1650000000)),
        )
        assertEquals("°C", prettySenMLUnit("Cel"))
        assertEquals("kWh", prettySenMLUnit("kWh"))
    }
}
