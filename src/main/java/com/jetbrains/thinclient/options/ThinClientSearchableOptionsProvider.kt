/*
 * Caches the host's searchable-options list in an application service so the first settings search
 * need not wait for a round trip. When the app session initializes, the listener schedules a
 * preload. The preload waits for editor init plus five seconds, then starts a fetch only if the
 * cache is still Pending. loadRemoteSearchableOptions swaps the state to Purged, so a preloaded
 * result is handed out at most once. Later calls, or calls after a failed preload, request the
 * host directly. A preload that arrives after the purge is cancelled before it runs.
 */
package com.jetbrains.thinclient.options

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.SearchableOption
import com.jetbrains.codeWithMe.model.getRemoteSearchableOptions
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.connection.FrontendDelayedInitializers
import com.jetbrains.thinclient.frontendAppSession
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Service
class ThinClientSearchableOptionsProvider(val coroutineScope: CoroutineScope) {

  /**
   * The state moves from Pending to Loading or Purged, and from Loading to Purged; nothing here
   * sets it back to Pending.
   */
  private val preloadedValue = AtomicReference<CacheState>(CacheState.Pending)

  private sealed interface CacheState {
    object Pending : CacheState
    object Purged : CacheState

    class Loading(val value: Deferred<List<SearchableOption>?>) : CacheState
  }

  private fun schedulePreload() {
    coroutineScope.launch {
      FrontendDelayedInitializers.getInstance().editorInit.await()
      delay(5.seconds)
      preloadRemoteSearchableOptions()
    }
  }

  suspend fun loadRemoteSearchableOptions(): List<SearchableOption> {
    // getAndSet lets only one caller receive the Loading task; concurrent or later callers see
    // Purged and fetch on their own.
    val cachedValue = preloadedValue.getAndSet(CacheState.Purged)
    if (cachedValue is CacheState.Loading) {
      // A null result means the preload failed, so control falls through to a fresh request whose
      // errors propagate to the caller.
      cachedValue.value.await()?.let {
        return it
      }
    }

    return doLoadRemoteSearchableOptions()
  }

  private fun preloadRemoteSearchableOptions() {
    // LAZY start keeps the request from being sent unless the compare-and-set below installs this
    // task.
    val task = coroutineScope.async(start = CoroutineStart.LAZY) {
      try {
        doLoadRemoteSearchableOptions()
      }
      catch (cancellation: CancellationException) {
        throw cancellation
      }
      catch (throwable: Throwable) {
        Logger.getInstance(ThinClientSearchableOptionContributor::class.java).warn("Failed to load remote searchable options", throwable)
        null
      }
    }
    // This fails if a load already purged the cache or another preload already installed its task.
    if (preloadedValue.compareAndSet(CacheState.Pending, CacheState.Loading(task))) {
      task.start()
    } else {
      task.cancel()
    }
  }

  private suspend fun doLoadRemoteSearchableOptions(): List<SearchableOption> {
    Logger.getInstance(ThinClientSearchableOptionContributor::class.java).debug("ThinClientSearchableOptionContributor starts loading")
    // Sends the request over the frontend app session's protocol and suspends until the host
    // replies.
    return getRemoteSearchableOptions(frontendAppSession.protocol).requestOptions.startSuspending(Unit)
  }

  class ThinClientSearchableOptionListener : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      getInstance().schedulePreload()
    }
  }

  companion object {
    fun getInstance(): ThinClientSearchableOptionsProvider {
      val clazz = ThinClientSearchableOptionsProvider::class.java
      // If the service cannot be resolved, this throws and the message names the class loader and
      // the current client id.
      return ApplicationManager.getApplication().getService(clazz) ?: throw RuntimeException("Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})")
    }
  }
}
