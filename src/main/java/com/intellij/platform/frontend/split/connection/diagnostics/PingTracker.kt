package com.intellij.platform.frontend.split.connection.diagnostics

import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Pings the backend once a period while the connection lasts: the direct ping is the round trip of
 * a call the backend answers, the UI-thread ping the time until the protocol's scheduler runs a
 * queued action. A ping that does not come back within the timeout makes the backend not responding.
 */
class PingTracker(
  lifetime: Lifetime,
  private val protocol: IProtocol,
  private val period: Duration = 1.seconds,
  private val timeout: Duration = 5.seconds,
) {
  private val _pingDirect = Property(0)
  private val _pingUiThread = Property(0)
  /**
   * Stays WireNotConnected until the first ping runs.
   */
  private val _connectionState = Property<ThinClientConnectionState>(ThinClientConnectionState.WireNotConnected)

  val pingDirect: IPropertyView<Int> = _pingDirect
  val pingUiThread: IPropertyView<Int> = _pingUiThread
  val connectionState: IPropertyView<ThinClientConnectionState> = _connectionState

  /**
   * Runs until the lifetime ends. The period counts from the end of a ping, so with both pings
   * timing out one round takes about 5 + 5 + 1 = 11 s.
   */
  init {
    lifetime.launch {
      while (true) {
        ping()
        delay(period)
      }
    }
  }

  private suspend fun ping() {
    // With the wire down no ping is sent, and the last ping values stay as they were.
    if (!protocol.wire.connected.value) {
      _connectionState.value = ThinClientConnectionState.WireNotConnected
      return
    }
    val started = System.nanoTime()
    val queued = CompletableDeferred<Int>()
    // Queued before the call goes out, so both pings count from the same start.
    protocol.scheduler.queue { queued.complete(elapsedMillis(started)) }
    // The direct ping: a call that the backend answers (with its fingerprints), timed from send to answer.
    val direct = withTimeoutOrNull(timeout) { protocol.codeWithMeDiagnosticsModel.getFingerprints.startSuspending(Unit); elapsedMillis(started) }
    // Counts from the start, not from this await. If the scheduler already ran the action, this
    // returns at once.
    val uiThread = withTimeoutOrNull(timeout) { queued.await() }
    // Either timeout makes the backend not responding. The ping properties keep their last good
    // values.
    if (direct == null || uiThread == null) {
      _connectionState.value = ThinClientConnectionState.NotResponding
      return
    }
    _pingDirect.value = direct
    _pingUiThread.value = uiThread
    _connectionState.value = ThinClientConnectionState.Connected(direct, uiThread)
  }

  /**
   * Nanoseconds to whole milliseconds, truncated: 1,999,999 ns gives 1.
   */
  private fun elapsedMillis(started: Long) = ((System.nanoTime() - started) / 1_000_000).toInt()
}
