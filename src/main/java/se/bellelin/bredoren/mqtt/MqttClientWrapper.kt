package se.bellelin.bredoren.mqtt

import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.suspendCancellableCoroutine

internal val RECONCILE_INTERVAL = 30.toDuration(DurationUnit.SECONDS)

internal val DISCONNECT_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)

private const val TAG = "MqttClientWrapper"

private const val MAX_RECONNECT_DELAY_MS = 30_000L

/**
 * Bridges a CompletableFuture into a coroutine: failures are rethrown at the suspension point,
 * success resumes with the result.
 */
internal suspend fun <T> CompletableFuture<T>.awaitSuspend(): T = suspendCancellableCoroutine { cont ->
    whenComplete { result, error ->
        if (error != null) {
            cont.resumeWithException(error)
        } else {
            cont.resume(result)
        }
    }

    // Cancelling the coroutine also cancels the underlying future.
    cont.invokeOnCancellation { cancel(true) }
}
