package se.bellelin.bredoren

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent so the first composition already draws behind the system
        // bars.
        enableEdgeToEdge()
        // The MQTT client/hub and module registry live in BredorenApplication, so this
        // Activity can be destroyed and recreated without tearing down the broker connection.
        setContent { AppRoot() }
    }
}
