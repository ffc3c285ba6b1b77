/*
 * Decides when a survey may be shown for a project, timed from when the service was created. Until
 * a registry-set number of minutes has passed, itsTimeToSurvey returns false. After that, each
 * call cancels any pending wait coroutine and starts a new one. Only a wait that runs to the end
 * without a later call cancelling it sets the flag, and from then on calls return true. The flag
 * and the job reference are atomics shared by callers and the launched coroutine.
 */
package com.jetbrains.thinclient.feedback

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
internal class TimeService(private val coroutineScope: CoroutineScope) {

  private val firstAskTime = LocalDateTime.now()
  private val itsTime = AtomicBoolean(false)
  private val jobRef = AtomicReference<Job?>(null)

  fun itsTimeToSurvey(): Boolean = Duration.between(firstAskTime, LocalDateTime.now()).let { sinceFirst ->
    if (sinceFirst.toMinutes() < minTimeBeforeSecondTimer) {
      debugLog {
        "sec since first try: ${sinceFirst.toSeconds()}, min sec before inactivity tracker: ${minTimeBeforeSecondTimer * 60}"
      }
      return false
    }
    // Cancelling first means a true result needs one full secondTimer with no calls in between.
    jobRef.getAndSet(null)?.cancelInactivityTracker()
    when {
      itsTime.get() -> {
        debugLog { "inactivity tracker is ready, it's time to the survey" }
        true
      }
      else -> {
        val job = coroutineScope.launch {
          debugLog { "start inactivity tracker awaiting for ${secondTimer / 1000} sec" }
          delay(secondTimer)
          itsTime.set(true)
          jobRef.set(null)
          debugLog { "finish inactivity tracker" }
        }
        // If another caller stored its job first, this one is cancelled, so at most one wait stays
        // registered.
        if (!jobRef.compareAndSet(null, job)) {
          job.cancelInactivityTracker()
        }
        false
      }
    }
  }

  private fun Job.cancelInactivityTracker() {
    debugLog { "cancel inactivity tracker" }
    this.cancel()
  }

  private val minTimeBeforeSecondTimer: Int
    get() = Registry.intValue("remoteDev.editor.experience.survey.min.time.before.trigger", 15)

  private val secondTimer: Long
    get() = if (minTimeBeforeSecondTimer <= 1) 3000 else 2.minutes.inWholeMilliseconds

  private companion object {
    val LOG = Logger.getInstance(EditorExperienceSurvey::class.java)

    private fun debugLog(lazy: () -> String) {
      if (LOG.isDebugEnabled) {
        LOG.debug(lazy())
      }
    }
  }
}
