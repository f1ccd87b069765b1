/*
 * Each test builds DashboardLayout, DashboardPage or GatewayConfig values directly, or decodes the
 * bundled assets/dashboard.json, and asserts on their derived properties. No Android runtime or
 * broker is used. The last test also resolves every bundled instance against
 * buildModuleRegistry(), so it ties the asset file to the registered module types.
 */
package se.bellelin.bredoren.dashboard

import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.bellelin.bredoren.moduleapi.buildModuleRegistry

/** The rules the dashboard's pages, module look-ups and gateway topics rest on (plain JUnit). */
class DashboardLayoutTest {
    private fun instance(id: String, typeId: String = "display.text") = ModuleInstanceConfig(id, typeId)

    @Test
    fun effectivePagesAndDetail() {
        // A layout with no pages gets one page with id "main", the layout's title and its flat
        // modules; even an empty layout yields that one page.
        val flat = DashboardLayout(title = "T", modules = listOf(instance("a")))
        assertEquals(listOf(DashboardPage("main", "T", modules = listOf(instance("a")))), flat.effectivePages)
        assertEquals(1, DashboardLayout().effectivePages.size)

        val summaryOnly = DashboardPage("s", "S", summary = listOf(instance("a")))
        // Once pages exist, the flat modules list is ignored, so "hidden" appears on no effective
        // page.
        val tree = DashboardLayout(modules = listOf(instance("hidden")), pages = listOf(summaryOnly))
        assertEquals(listOf(summaryOnly), tree.effectivePages)

        // Summary tiles alone give no detail view; modules or child pages do.
        assertFalse(summaryOnly.hasDetail)
        assertTrue(DashboardPage("m", "M", modules = listOf(instance("a"))).hasDetail)
        assertTrue(DashboardPage("c", "C", children = listOf(summaryOnly)).hasDetail)
    }

    @Test
    fun allModulesSpanTheTreeAndComputeInstancesKeepTheFirstOfEachId() {
        val grandchild = DashboardPage("g", "G", modules = listOf(instance("x", "compute.average")))
        val child = DashboardPage("c", "C", summary = listOf(instance("b")), children = listOf(grandchild))
        val top = DashboardPage("p", "P", summary = listOf(instance("a")), modules = listOf(instance("x")), children = listOf(child))
        val layout = DashboardLayout(pages = listOf(top))
        // allModules takes each page's summary, then its modules, then its children depth-first,
        // keeping duplicates: a and x from the top page, b from the child, x from the grandchild.
        assertEquals(listOf("a", "x", "b", "x"), layout.allModules.map { it.id })
        // The first instance per id wins, so the grandchild's compute.average "x" is dropped and
        // the top page's display.text "x" stays, as the next line checks.
        assertEquals(listOf("a", "x", "b"), layout.computeInstances.map { it.id })
        assertEquals("display.text", layout.computeInstances[1].typeId)
    }

    @Test
    fun gatewayTopics() {
        // Trailing slashes on the base topic are trimmed before a point is appended ("home/gw//"
        // gives "home/gw/Availability"); a blank statusPoint gives no status topic, and topics
        // lists only the points that exist.
        val gateway = GatewayConfig(topic = "home/gw//", statusPoint = "", versionPoint = "Plugins")
        assertEquals("home/gw/Availability", gateway.availabilityTopic)
        assertNull(gateway.statusTopic)
        assertEquals(listOf("home/gw/Availability", "home/gw/Plugins"), gateway.topics)
        // An empty base topic still gets the separator, so the default status point becomes
        // "/Status".
        assertEquals("/Status", GatewayConfig(topic = "").statusTopic)
    }

    /** The bundled layout holds a resolvable instance of every registered module type. */
    @Test
    fun bundledLayoutResolvesEveryModuleType() {
        // ignoreUnknownKeys lets the file carry fields the model does not declare; the path is
        // relative, so the test must run from the module directory.
        val layout = Json { ignoreUnknownKeys = true }
            .decodeFromString<DashboardLayout>(File("src/main/assets/dashboard.json").readText())
        val registry = buildModuleRegistry()
        layout.allModules.forEach {
            val resolution = resolveModule(registry, it)
            assertFalse("${it.id}: $resolution", resolution is ModuleResolution.Error)
        }
        // The set of types used must match this list exactly, so adding a type to the bundled
        // layout or dropping one from it means updating the list.
        val types = listOf("text", "gauge", "led", "average", "weatherNow", "weatherForecast", "weatherRadar", "camera",
            "houseOverview", "electricityPrice").map { "display.$it" } +
            listOf("switch", "slider", "multiSlider", "numberPicker", "roomClimate", "roomLights", "cover", "mower",
                "heatingPlan").map { "control.$it" } + listOf("compute.thresholdAlert", "compute.average")
        assertEquals(types.toSet(), layout.allModules.map { it.typeId }.toSet())
        // The bundled layout must also configure a gateway and have at least one page with both
        // summary tiles and child pages.
        assertTrue(layout.gateway != null && layout.pages.any { it.summary.isNotEmpty() && it.children.isNotEmpty() })
    }
}
