/*
 * Follows remote settings sessions in the protocol model of one client app session and builds
 * configurables from the host's settings. Once the app session is initialized, bindModel
 * subscribes to every session. A planned disposal or a removed configurable model leads to update,
 * which marks the session disposable only when disposal is planned and no configurable models
 * remain. A per-session flag allows at most one deferred update to be pending at a time. Sessions
 * are looked up by project id, and bounded FIFO caches of components are kept per project or
 * shared.
 */
package com.jetbrains.thinclient.options

import com.intellij.ide.DataManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent

class ThinClientRemoteSettingsManager(val session: ClientAppSession) : LifetimedService() {
  companion object {
    private val LOG = Logger.getInstance(ThinClientRemoteSettingsManager::class.java)
    fun getInstance(session: ClientAppSession) : ThinClientRemoteSettingsManager = session.service()
  }

  private val model: RemoteSettingsModel = session.protocol.remoteSettingsModel

  /**
   * A null project gets the shared cache, and any non-null project gets the cache held by its own
   * project service.
   */
  fun getDirectTransferComponentsCache(project: Project?): FixedSizeFifoDeque {
    if (project == null) {
      return sharedDirectTransferComponentsCache
    }
    val perProjectCache = project.service<PerProjectCache>()
    return perProjectCache.directTransferComponentsCache
  }

  private val sharedDirectTransferComponentsCache = FixedSizeFifoDeque(6)

  @Service(Service.Level.PROJECT)
  private class PerProjectCache {
    val directTransferComponentsCache = FixedSizeFifoDeque(6)
  }

  internal class ProtocolInitializer: ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Binding waits for app session initialization, and the subscriptions then last for the
      // service lifetime.
      session.service<ThinClientRemoteSettingsManager>().bindModel()
    }
  }

  private fun bindModel() {
    // viewNotNull runs the block for each present or later-added session, with a lifetime that
    // ends when that session leaves the map, so the advices below go away with it.
    model.remoteSettingsSessions.viewNotNull(serviceLifetime) { sessionLifetime: Lifetime, (_, session) ->
      val isUpdateRequested = AtomicBoolean(false)
      // A planned disposal runs update at once, so a session with no models left is marked
      // disposable right away.
      session.plannedToDispose.advise(sessionLifetime) { isPlanned ->
        if (isPlanned) {
          update(session, isUpdateRequested)
        }
      }
      // Only removals count, since a session can close only after its last configurable model is
      // gone.
      session.configurablesModels.adviseAddRemove(sessionLifetime) { addRemove, _, _ ->
        if (addRemove == AddRemove.Remove) {
          requestUpdateLater(session, isUpdateRequested)
        }
      }
      session.navigate.advise(sessionLifetime) { id ->
        DataManager.getInstance().dataContextFromFocusAsync.then { context ->
          val settings = Settings.KEY.getData(context!!) ?: return@then
          // Prefer the host-provided configurable, fall back to the plain id
          val configurable = settings.find("$id.fromHost") ?: settings.find(id)
          settings.select(configurable)
        }
      }
    }
  }

  private fun requestUpdateLater(session: RemoteSettingsSession, isUpdateRequested: AtomicBoolean) {
    // Only the caller that flips the flag from false to true queues work, so for example three
    // removals in a row queue a single update on the UI thread.
    if (isUpdateRequested.compareAndSet(false, true))
      ApplicationManager.getApplication().invokeLater {
        update(session, isUpdateRequested)
      }
  }

  private fun update(session: RemoteSettingsSession, isUpdateRequested: AtomicBoolean) {
    // The flag is cleared first so that a removal arriving after this point queues a fresh update.
    isUpdateRequested.set(false)
    // Both conditions must hold, so a planned disposal with models left, or empty models without a
    // planned disposal, leaves canBeDisposed unchanged.
    if (session.plannedToDispose.value && session.configurablesModels.isEmpty()) {
      session.canBeDisposed.set(true)
    }
  }

  fun isRemoteSessionReadyForUse(project: Project?): Boolean {
    val session = getSessionForProject(project)
    // The session is ready only when it exists and disposal is neither planned nor already
    // allowed.
    return session != null && !session.plannedToDispose.value && !session.canBeDisposed.value
  }

  fun getSessionForProject(project: Project?): RemoteSettingsSession? {
    // Null and default projects map to the same key, whose id is null.
    val projectId = if (project == null || project.isDefault) null else project.getRdProjectId()
    return model.remoteSettingsSessions[RemoteSettingsSessionKey(projectId)]
  }

  fun forceCloseCurrentRemoteSession(project: Project?) {
    val remoteSettingsSession = getSessionForProject(project)
    // Clearing raises Remove events, which the bindModel subscription turns into a deferred
    // update.
    remoteSettingsSession?.configurablesModels?.clear()
  }

  fun getRemoteConfigurablesWithGroups(project: Project?): RemoteConfigurablesWithGroups {
    val remoteSettingsSession = getSessionForProject(project)
    if (remoteSettingsSession == null) {
      // Missing or closing sessions are logged and yield EMPTY instead of throwing.
      LOG.warn(IllegalStateException("remoteSettingsSession is null"))
      return RemoteConfigurablesWithGroups.EMPTY
    }

    if (remoteSettingsSession.plannedToDispose.value) {
      LOG.warn(IllegalStateException("remoteSettingsSession.plannedToDispose is 'true'"))
      return RemoteConfigurablesWithGroups.EMPTY
    }

    // Every call creates new configurables bound to this remote session and the app session, so
    // nothing is reused between calls.
    val configurables = remoteSettingsSession.allHostSettings.map { ThinClientRemoteConfigurable(remoteSettingsSession, session, it) }
    return RemoteConfigurablesWithGroups(configurables, remoteSettingsSession.groupInfos)
  }

  // Keeps at most maxSize components; evicting the oldest invokes its onRemove callback
  class FixedSizeFifoDeque(private val maxSize: Int) {
    /**
     * The list holds order, newest first, while the map holds each callback and also serves as the
     * membership index.
     */
    private val list = LinkedList<JComponent>()
    private val onRemoves = HashMap<JComponent, () -> Unit>()

    fun contains(component: JComponent) = onRemoves.containsKey(component)

    /**
     * Explicit removal drops the callback without invoking it.
     */
    fun remove(component: JComponent) {
      if (contains(component)) {
        list.remove(component)
        onRemoves.remove(component)
      }
    }

    fun putAsFirst(component: JComponent, onRemove: () -> Unit) {
      // Removing first lets a re-added component move to the front without a duplicate entry, and
      // its old callback is replaced without running.
      remove(component)
      list.addFirst(component)
      onRemoves[component] = onRemove
      if (list.size > maxSize) {
        // Size grows by at most one per call, so one eviction is enough: with maxSize 6, the
        // seventh distinct component pushes out the oldest and runs its callback.
        onRemoves.remove(list.removeLast())?.invoke()
      }
    }
  }

  data class RemoteConfigurablesWithGroups(
    val remoteConfigurables: List<ThinClientRemoteConfigurable>,
    val configurableGroups: List<ConfigurableGroupInfo>) {
    companion object {
      /**
       * Shared result for both failure cases in getRemoteConfigurablesWithGroups.
       */
      internal val EMPTY = RemoteConfigurablesWithGroups(emptyList(), emptyList())
    }
  }
}
