package se.bellelin.bredoren.mqtt

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Bridges application lifecycle to MQTT connection behavior.
 *
 * - App foregrounded -> we want to be connected
 * - App backgrounded -> we do not want to be connected
 *
 * Actual state transitions (Connecting / Connected / reconcile) are delegated to [client],
 * this layer is only responsible for user/app intent.
 */
class MqttConnectionManager(
    private val client: MqttClientWrapper
) : DefaultLifecycleObserver {

    /**
     * Lifecycle hooks that only call super; connection intent is driven by start, stop and resume.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    /**
     * App becomes visible/foreground.
     *
     * Signal that the app should be connected.
     *
     * Connection intent follows [onStart] / [onStop] rather than [onResume] / [onPause].
     */
    override fun onStart(owner: LifecycleOwner) {
        // Only records intent; the client decides when and how to connect.
        client.setDesiredConnected(true)
    }

    /**
     * App returns to foreground.
     *
     * We are **NOT** attempting a full connect here. Instead, we only ask the client to
     * re-evaluate the current connection via [MqttClientWrapper.reconcileNow].
     */
    override fun onResume(owner: LifecycleOwner) {
        // Runs after onStart on each return to foreground, so the connected intent is already set
        // before reconciling.
        client.reconcileNow()
    }

    /**
     * App goes to background / screen off.
     * Signal that the app should be disconnected.
     */
    override fun onStop(owner: LifecycleOwner) {
        // Stop rather than pause marks background, so a partly covered but visible app keeps its
        // connection.
        client.setDesiredConnected(false)
    }
}
