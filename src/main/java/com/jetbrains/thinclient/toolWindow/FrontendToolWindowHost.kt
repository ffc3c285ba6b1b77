/*
 * Mirrors the tool windows of a backend protocol model into the frontend ToolWindowManager and
 * keeps each window's shown, active or hidden state in step in both directions. ProtocolListener
 * starts the flow when a project session is initialized by handing the model to bindModel, which
 * registers a frontend tool window for each model entry and binds its properties for the lifetime
 * of that entry. The model-to-window and window-to-model listeners share the processingActivation
 * flag, so a change made by one side is not echoed back by the other. getActiveClients and
 * adviceClientLocation read the model's map of which client is in which tool window.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.IncorrectOperationException
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.BeIdeaToolWindow
import com.jetbrains.rd.ide.model.RdActiveToolWindow
import com.jetbrains.rd.ide.model.RdContentTabName
import com.jetbrains.rd.ide.model.ToolWindowModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.platform.codeWithMe.toolWindow.matchesTab
import com.jetbrains.rd.platform.codeWithMe.toolWindow.updateAllToolWindowTabs
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.services.IdeBackend
import org.jetbrains.annotations.ApiStatus

/**
 * The component that manages the toolwindows of the backend model in the current [project].
 */
@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class FrontendToolWindowHost(private val project: Project) : LifetimedService() {
  /**
   * Fetched from IdeBackend on every access rather than cached, so each use reads the backend's
   * current model for this project.
   */
  private val model: ToolWindowModel
    get() = IdeBackend.getInstance(project).getToolWindowModel()

  /**
   * This flag allows to avoid receiving events on our own attempts to change the state.
   * It is shared by all toolwindows of this host.
   */
  private var processingActivation = false

  companion object {
    /**
     * Returns the project-level service instance for the given project.
     */
    fun getInstance(project: Project): FrontendToolWindowHost = project.service()

    private val logger = Logger.getInstance(FrontendToolWindowHost::class.java)

    /**
     * Toolwindow ids that are unregistered on the frontend and registered again from the backend model.
     */
    private val TOOL_WINDOWS_TO_UNREGISTER = setOf(
      "Run",
      "Debug",
      "TODO",
    )

    /**
     * Toolwindow ids that are registered again from the backend model only when this process is the controller.
     */
    private val TOOL_WINDOWS_TO_UNREGISTER_RD = setOf(
      "Find",
      "Hierarchy",
      "Structure"
    )
  }

  /**
   * Keeps only the activeClients entries whose tool window matches the given id and content tab.
   * The keys are wrapped as ClientId, and any client for which ClientId.isLocal is true is
   * dropped.
   */
  fun getActiveClients(toolWindowId: String, contentName: RdContentTabName?): List<ClientId> {
    // LinkedHashMap keeps the model's iteration order, so the result lists clients in the same
    // order as the model.
    val filteredActiveClients = model.activeClients.filterTo(LinkedHashMap()) { (_, toolWindow) ->
      toolWindow.matchesTab(toolWindowId, contentName)
    }

    return filteredActiveClients.keys.map { ClientId(it) }.filterNot { ClientId.isLocal(it) }
  }

  /**
   * Calls [handler] with the current toolwindow location of [client], if any, and then on every change of it.
   */
  fun adviceClientLocation(lifetime: Lifetime,
                           client: String,
                           handler: (RdActiveToolWindow?) -> Unit) {

    // If the client has no entry yet, the handler is not called here; it first runs on the next
    // change for that key.
    val rhsValue = model.activeClients[client]

    // report the value that is already there, if any
    if (rhsValue != null) {
      handler(rhsValue)
    }

    // Change events for other keys are ignored. An event for a removed key carries no new value,
    // so the handler then receives null.
    model.activeClients.change.advise(lifetime) { newValue ->
      if (newValue.key == client) {
        handler.invoke(newValue.newValueOpt)
      }
    }
  }

  /**
   * Returns the backend model of [toolWindow], if there is one.
   */
  @ApiStatus.Internal
  fun getModel(toolWindow: ToolWindow): BeIdeaToolWindow? {
    val toolWindowId = toolWindow.id

    // Returns null for a tool window that exists only on the frontend and has no entry under its
    // id in the model.
    return model.availableToolWindows[toolWindowId]
  }

  /** See [processingActivation]. */
  private fun bindModel(model: ToolWindowModel) {
    // The lambda runs for each existing and each later added entry. Its lifetime ends when the
    // entry is removed or the service lifetime ends, and every subscription below is tied to it.
    model.availableToolWindows.view(serviceLifetime) { toolWindowLifetime, toolWindowId, toolWindowModel ->
      val toolWindow = toolWindowModel.toolWindow
      val toolWindowManager = ToolWindowManager.getInstance(project)
      // An already registered toolwindow is replaced only if its id is listed in the sets above
      var isToolWindowAlreadyRegistered: Boolean = toolWindowManager.getToolWindow(toolWindowId) != null
      if (isToolWindowAlreadyRegistered) {
        // && binds tighter than ||, so ids in the first set are always replaced. Ids in the second
        // set are replaced only when this process is the controller; for example, "Structure" on a
        // non-controller keeps its frontend window and falls into the warning below.
        if (TOOL_WINDOWS_TO_UNREGISTER.contains(toolWindowId)
            || TOOL_WINDOWS_TO_UNREGISTER_RD.contains(toolWindowId) && FrontendProcessInfo.isController()
        ) {
          toolWindowManager.unregisterToolWindow(toolWindowId)
          isToolWindowAlreadyRegistered = false
        }
      }
      if (isToolWindowAlreadyRegistered) {
        logger.warn("trying to register already registered $toolWindowId toolwindow")
        // Nothing is bound for this id, so the existing frontend window stays unlinked from the
        // model.
        return@view
      }
      val anchor = toolWindow.position.toIdeaAnchor()
      val sideTool = toolWindow.sideTool
      val canCloseContents = toolWindow.canCloseContents

      // The factory gets the entry's lifetime, so contents it creates later end together with the
      // model entry.
      val toolWindowFactory = FrontendGenericToolWindowFactory(toolWindowModel, toolWindowLifetime)

      val toolWindowTask = RegisterToolWindowTask(
        toolWindowId,
        anchor,
        null,
        sideTool,
        canCloseContents,
        shouldBeAvailable = true,
        contentFactory = toolWindowFactory,
        icon = toolWindow.title.icon.value?.fromModel(),
        stripeTitle = { toolWindow.title.text.value },
      )

      val registeredToolWindow = toolWindowManager.registerToolWindow(toolWindowTask)

      // The registration is marked available from the start; from here on the model's available
      // property decides.
      toolWindowModel.available.advise(toolWindowLifetime) { allowed ->
        registeredToolWindow.isAvailable = allowed
      }

      toolWindowModel.isShowStripeButton.advise(toolWindowLifetime) { shown ->
        registeredToolWindow.isShowStripeButton = shown
      }

      // Applied only when the manager is a ToolWindowManagerImpl; otherwise this setting is
      // silently skipped.
      toolWindowModel.isVisibleOnLargeStripe.advise(toolWindowLifetime) { visible ->
        (toolWindowManager as? ToolWindowManagerImpl)?.setVisibleOnLargeStripe(registeredToolWindow.id, visible)
      }

      // A null icon leaves the window's current icon unchanged.
      toolWindow.title.icon.advise(toolWindowLifetime) { icon ->
        icon?.fromModel()?.let { registeredToolWindow.setIcon(it) }
      }

      //
      // Model -> ToolWindow
      //
      // The state is applied when the first content is added and on every state change.
      registeredToolWindow.contentManager.addContentManagerListener(object : ContentManagerListener {
        override fun contentAdded(event: ContentManagerEvent) {
          // contentCount is 1 only at the first addition, or when content is added again after all
          // content was removed, so the model state is applied once contents exist. Hidden or no
          // state needs no action because a new window is not shown.
          if (registeredToolWindow.contentManager.contentCount == 1 && !processingActivation) {
            processingActivation = true
            try {
              when (toolWindow.state.valueOrNull) {
                BeToolWindowState.ActiveAndFocused -> registeredToolWindow.activate(null)
                BeToolWindowState.Active -> registeredToolWindow.show()

                BeToolWindowState.Hidden,
                null -> {
                }
              }
            }
            finally {
              processingActivation = false
            }
          }
        }
      })
      // Calling activate, show or hide fires the manager's stateChanged; the flag set here stops
      // that listener from writing the state straight back into the model.
      toolWindow.state.advise(toolWindowLifetime) { state ->
        if (!processingActivation) {
          processingActivation = true
          try {
            when (state) {
              BeToolWindowState.ActiveAndFocused -> registeredToolWindow.activate(null)
              BeToolWindowState.Active -> registeredToolWindow.show()
              BeToolWindowState.Hidden -> registeredToolWindow.hide()
            }
          }
          finally {
            processingActivation = false
          }
        }
      }

      //
      // ToolWindow -> Model
      //
      val connection = project.messageBus.connect(toolWindowLifetime.createNestedDisposable())
      connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
        // This fires for a change to any tool window, so each registered window recomputes its own
        // state and ignores changes that leave it the same.
        override fun stateChanged(toolWindowManager: ToolWindowManager) {
          if (!processingActivation) {
            processingActivation = true
            try {
              val oldState = toolWindow.state.valueOrNull
              // The first true test wins: focus gives ActiveAndFocused, visible without focus
              // gives Active, and otherwise the state is Hidden.
              val newState = when {
                registeredToolWindow.isActive -> BeToolWindowState.ActiveAndFocused
                registeredToolWindow.isVisible -> BeToolWindowState.Active
                else -> BeToolWindowState.Hidden
              }

              // A hidden toolwindow is not written into a model that has no state yet
              if (oldState == null && newState == BeToolWindowState.Hidden) return

              // Writes only on a real change, so the state property does not notify its
              // subscribers with an unchanged value.
              if (oldState != newState) toolWindow.state.set(newState)
            }
            finally {
              processingActivation = false
            }
          }
        }
      })


      // When the model entry goes away, the frontend window is removed too, unless the whole
      // project is already being disposed.
      toolWindowLifetime.onTermination {
        if (project.isDisposed) return@onTermination

        val toolWindow = toolWindowManager.getToolWindow(toolWindowId)
        try {
          toolWindow?.remove()
        }
        catch (e: IncorrectOperationException) {
          // A failed removal is only logged, so ending the lifetime still completes for the other
          // entries.
          logger.warn("Failed to remove tool window with id: $toolWindowId, ex: ${e.message}")
        }
      }
    }

    // Any change in which client is in which tool window refreshes the tabs of every tool window
    // in the project.
    model.activeClients.change.advise(serviceLifetime) {
      updateAllToolWindowTabs(project)
    }

    // The tracker is created with the service lifetime and no reference to it is kept here.
    FrontendActiveToolWindowTracker(project, model, serviceLifetime)
  }

  internal class ProtocolListener : ClientSessionListener {
    /**
     * Runs for each project session initialization and binds the model of that session's project
     * to its host.
     */
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      val model = IdeBackend.getInstance(session.project).getToolWindowModel()
      getInstance(session.project).bindModel(model)
    }
  }
}
