package se.bellelin.bredoren.dashboard

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Keys the layout does not declare are skipped rather than failing the load. */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Loads the [DashboardLayout] from the bundled `dashboard.json` asset.
 * Assets are read off the main thread.
 */
class DashboardConfigRepository(private val context: Context) {

    suspend fun loadLayout(): DashboardLayout = withContext(Dispatchers.IO) {
        // The reader is closed by use even if readText throws; a missing asset fails at open.
        val text = context.assets.open("dashboard.json").bufferedReader().use { it.readText() }
        json.decodeFromString<DashboardLayout>(text)
    }
}
