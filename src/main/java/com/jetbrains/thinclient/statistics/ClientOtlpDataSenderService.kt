/*
 * Exports host-supplied span bytes to the configured OTLP trace endpoint on background coroutines
 * and tracks each running export so shutdown can wait for it. sendBackendData launches and
 * registers jobs; awaitPendingJobs joins whatever remains, bounded by a timeout.
 */
package com.jetbrains.thinclient.statistics

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.platform.diagnostic.telemetry.OtlpConfiguration
import com.intellij.platform.diagnostic.telemetry.exporters.OtlpSpanExporter
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Service
internal class ClientOtlpDataSenderService(private val coroutineScope: CoroutineScope) {
  /**
   * Read once at construction; null disables both isEnabled and sending.
   */
  private val traceEndpoint: String? = OtlpConfiguration.getTraceEndpoint()
  private val jobs: ConcurrentHashMap.KeySetView<Job, Boolean> = ConcurrentHashMap.newKeySet()

  fun isEnabled(): Boolean = traceEndpoint != null

  fun sendBackendData(receivedBytes: ByteArray) {
    val endpoint = traceEndpoint ?: return
    coroutineScope.launch(Dispatchers.IO) {
      OtlpSpanExporter.exportBackendData(endpoint, receivedBytes)
    }.also { job ->
      jobs.add(job)
      // Completion removes the job, so the set holds only unfinished exports.
      job.invokeOnCompletion {
        jobs.remove(job)
      }
    }
  }

  fun awaitPendingJobs() {
    if (jobs.isEmpty()) {
      return
    }
    val logger = Logger.getInstance(ClientOtlpDataSenderService::class.java)
    logger.info("Flushing the host telemetry on client closing")
    runBlockingCancellable {
      // Stops waiting after five seconds in total; exports not finished by then are not awaited.
      withTimeoutOrNull(5.seconds) {
        jobs.forEach {
          it.join()
        }
      }
    }
  }
}
