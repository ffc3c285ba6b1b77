/*
 * Mirrors a remote Lux component map as Swing UI on the frontend. Each model entry is turned into
 * a panel on the event thread, and the panel is wrapped as a dialog, frame, window or plain panel
 * holder. Each holder is registered in a store that looks it up by id, panel or window, for as
 * long as the entry's lifetime lasts. Some dialogs are queued: those owned by the IDE frame that
 * are non-modal and arrive while no project is open. They are bound once a project opens, through
 * the project activity that calls projectOpened. unwrapLxRef turns model window references into
 * AWT windows for parenting, and wrapWindowToLxRef does the reverse for windows sent to the model.
 */
package com.jetbrains.thinclient.lux

import com.intellij.codeWithMe.ClientId
import com.intellij.diagnostic.LoadingState
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.impl.PopupShowingTimeTracker
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WindowManager
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.intellij.platform.split.connection.protocol.wire.WireStatsCounter
import com.intellij.ui.AppUIUtil
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LuxModel
import com.jetbrains.rd.ide.model.LxAbstractComponent
import com.jetbrains.rd.ide.model.LxDialog
import com.jetbrains.rd.ide.model.LxFrame
import com.jetbrains.rd.ide.model.LxFrameInfo
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.ide.model.LxWindowRef
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rd.platform.codeWithMe.lux.LuxImageCache
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.ui.bindable.popup.PopupUtils
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.thinclient.connection.FrontendDelayedInitializers
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentsHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentsListener
import com.jetbrains.thinclient.lux.holders.LuxFrontendDialogHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendFrameHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendPanelHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendWindowHolder
import com.jetbrains.thinclient.lux.service.LuxHighlighterService
import com.jetbrains.thinclient.lux.swing.LuxFrontendDialog
import com.jetbrains.thinclient.lux.swing.LuxFrontendFrame
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import com.jetbrains.thinclient.lux.swing.LuxFrontendWindow

import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Window

import javax.swing.JFrame
import javax.swing.SwingUtilities

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LuxClientService(val lifetime: Lifetime, val session: ClientAppSession, private val luxModel: LuxModel) {
    companion object {
        /**
         * Holds the running service or null; instance throws when it is null, while maybeInstance
         * and instanceFlow expose the null.
         */
        internal val maybeInstanceFlow = MutableStateFlow<LuxClientService?>(null)

        /**
         * Throws IllegalStateException before the service exists, so code that can run earlier
         * should read maybeInstance.
         */
        val instance: LuxClientService get() = maybeInstance ?: error("LuxClientService is not initialized")
        @JvmStatic
        val maybeInstance: LuxClientService? get() = maybeInstanceFlow.value

        val instanceFlow: StateFlow<LuxClientService?> get() = maybeInstanceFlow

        /**
         * Yields null for a null receiver, a non-LuxFrontendPanel component or an unregistered
         * panel, but goes through instance and so throws if no service exists.
         */
        fun Component?.getLuxId(): Int? {
            return (this as? LuxFrontendPanel)?.let {
                instance.getIdForComponent(it)
            }
        }

        /**
         * Checked in order: a registered Lux window gives its id, then an IdeFrame, then a popup
         * with an Rd popup id, and anything else becomes LxNonLuxWindowRef. With no service, the
         * first case is skipped rather than failing.
         */
        fun wrapWindowToLxRef(w: Window): LxWindowRef = (maybeInstance?.luxComponents?.get(w))?.let { LxLuxWindowRef(it.id) } ?:
        (w as? IdeFrame)?.let { LxIdeFrameRef() } ?:
        PopupUtil.getPopupFor(w)?.let {
            PopupUtils.getRdPopupId(it)?.let { id -> LxPopupWindowRef(id) }
        } ?: LxNonLuxWindowRef()
    }

    private val logger = Logger.getInstance(LuxClientService::class.java)

    /**
     * The single registry of bound components; every holder is added with its entry's lifetime.
     */
    private val luxComponents = LuxFrontendComponentsHolder()

    /**
     * Filled by postponeDialog and drained by projectOpened; both run on the event thread,
     * bindComponent through invokeLater in init and projectOpened through invokeLater in the
     * project activity.
     */
    private val postponedDialogs = mutableListOf<LuxFrontendPostponedDialog>()

    val imageCache = LuxImageCache.Frontend()

    init {
        logger.takeIf { it.isTraceEnabled }?.trace("*** [INIT] ***")

        IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()

        LuxHighlighterService.instance.register(this)

        // Cache eviction requests from the model are handled by a closure over imageCache for the
        // whole service lifetime.
        luxModel.cleanImagesFromCache.advise(lifetime, LuxClientServiceClosure2(imageCache))

        // Deferred to the event thread so bindComponent builds Swing components there; the view
        // calls it for every existing and later-added entry, with a lifetime that ends when the
        // entry goes.
        SwingUtilities.invokeLater {
            luxModel.components.view(lifetime) { lt, id, component ->
                bindComponent(lt, id, component)
            }
        }
    }

    /**
     * Null unless the session wire is an ICodeWithMeWire.
     */
    val wireStats: WireStatsCounter? get() = session.protocol.wire.let {
        when (it) {
            is ICodeWithMeWire -> it.wireStats
            else -> null
        }
    }

    /**
     * An unset property counts as hidden.
     */
    fun isMainWindowShowing(): Boolean = luxModel.showMainWindow.valueOrDefault(false)

    fun toggleShowMainWindow() {
        // Unset is read as false, so the first toggle shows the main window.
        luxModel.showMainWindow.set(luxModel.showMainWindow.valueOrDefault(false).not())
    }

    fun closeMainWindow() {
        luxModel.showMainWindow.set(false)
    }

    /**
     * Calls handler only for the entry with this id, each time it appears; its holder must already
     * be registered by bindComponent, otherwise error throws.
     */
    fun viewPanel(lifetime: Lifetime, id: Int, handler: (Lifetime, LuxFrontendPanel) -> Unit) {
        luxModel.components.view(lifetime) { lt, viewId, _ ->
            if (viewId == id) {
                handler(lt, luxComponents[id]?.panel ?: error("LuxPanel not found for id $id; race?"))
            }
        }
    }

    fun viewAll(handler: (LuxFrontendComponentHolder) -> Unit) {
        luxComponents.all().forEach(handler)
    }

    /**
     * Only plain panel holders are updated; window, frame and dialog holders are skipped by the
     * filter.
     */
    fun updatePanelsPosition() {
        luxComponents.all().filterIsInstance<LuxFrontendPanelHolder>().forEach { it.panel.updatePositionForModel() }
    }

    /**
     * Used only for trace logging.
     */
    private fun getNameForLxComponent(component: LxAbstractComponent): String {
        return when (component) {
            is com.jetbrains.rd.ide.model.LxDialog -> "Dialog"
            is com.jetbrains.rd.ide.model.LxFrame -> "Frame"
            is com.jetbrains.rd.ide.model.LxWindow -> "Window"
            is com.jetbrains.rd.ide.model.LxPanel -> "Panel"
            else -> "Unknown"
        }
    }

    private fun bindComponent(lifetime: Lifetime, id: Int, model: LxAbstractComponent) {
        // Every model is cast to LxPanel before dispatch, so a model that is not an LxPanel throws
        // ClassCastException here.
        val panel = LuxFrontendPanel(lifetime, id, model as LxPanel)

        logger.takeIf { it.isTraceEnabled }?.trace("Binding component. id=$id, type=${getNameForLxComponent(model)}")

        // The first matching branch wins; anything that is not a dialog, frame or window is
        // registered as a plain panel.
        when (model) {
            is com.jetbrains.rd.ide.model.LxDialog -> bindOrPostponeDialog(lifetime, id, model, panel)
            is com.jetbrains.rd.ide.model.LxFrame -> bindFrame(lifetime, id, model, panel)
            is com.jetbrains.rd.ide.model.LxWindow -> bindWindow(lifetime, id, model, panel)
            else -> bindPanel(lifetime, id, panel, model)
        }
    }

    private fun bindPanel(lifetime: Lifetime, id: Int, panel: LuxFrontendPanel, lxPanel: LxPanel) {
        luxComponents.add(lifetime, LuxFrontendPanelHolder(id, panel))
    }

    private fun bindWindow(lifetime: Lifetime, id: Int, lxWindow: LxWindow, panel: LuxFrontendPanel) {
        // The owner is resolved before construction so the new window gets its parent; a null
        // owner gives no parent.
        val parent = unwrapLxRef(lxWindow.owner)

        val window = LuxFrontendWindow(lifetime, lxWindow, panel, parent)

        if (lxWindow.measureShowingTime) {
            // Uses the popup trigger time recorded by IdeEventQueue as the starting point of the
            // measurement.
            PopupShowingTimeTracker.showElapsedMillisIfConfigured(IdeEventQueue.getInstance().popupTriggerTime, window)
        }

        luxComponents.add(lifetime, LuxFrontendWindowHolder(id, panel, window))

        // The holder entry is removed by its lifetime, and this also disposes the Swing window
        // when the entry ends.
        lifetime.onTermination {
            window.dispose()
        }
    }

    private fun bindFrame(lifetime: Lifetime, id: Int, lxFrame: LxFrame, panel: LuxFrontendPanel) {
        // The cast throws if the frame info is not an LxFrameInfo.
        val info = lxFrame.info as LxFrameInfo

        val projectId = info.projectId

        // Project choice: the project for projectId if it resolves, else the first open project,
        // else the default project. For example, a null id with nothing open yields the default
        // project, which takes the welcome-screen branch below.
        val project = ((projectId?.let { projectId.toProjectOrNull() } ?: ProjectManager.getInstance().openProjects.firstOrNull()) ?: ProjectManager.getInstance().defaultProject)

        val frame = LuxFrontendFrame(lifetime, project, lxFrame, panel, info.isMainWindow)

        if (project.isDefault) {
            // default project: this frame is the welcome screen
            AppUIUtil.updateAppWindowIcon(frame.window)
            FrontendDelayedInitializers.getInstance().welcomeScreenShown()
        }

        luxComponents.add(lifetime, LuxFrontendFrameHolder(id, panel, frame))

        // Subscribed only after the holder is registered, so lookups from visibility handling can
        // find it.
        frame.subscribeVisibilityChange()
    }

    private fun bindOrPostponeDialog(lifetime: Lifetime, id: Int, lxDialog: LxDialog, panel: LuxFrontendPanel) {
        if (shouldPostponeDialog(lxDialog)) {
            logger.takeIf { it.isTraceEnabled }?.trace("Postponing dialog $id")
            postponeDialog(lifetime, id, lxDialog, panel)
            return
        }

        // Dialogs not postponed get the first open project, or null when none is open.
        val project = ProjectManager.getInstance().openProjects.firstOrNull()
        bindDialog(lifetime, project, id, lxDialog, panel)
    }

    private fun bindDialog(lifetime: Lifetime, project: Project?, id: Int, lxDialog: LxDialog, panel: LuxFrontendPanel) {
        // Postponed dialogs can be bound after their entry was removed; a dead lifetime skips
        // them.
        if (lifetime.isNotAlive) return
        val parent = unwrapLxRef(lxDialog.owner)

        val dialog = LuxFrontendDialog(lifetime, project, lxDialog, panel, parent)

        luxComponents.add(lifetime, LuxFrontendDialogHolder(id, panel, dialog))

        dialog.subscribeVisibilityChange()
    }

    private fun shouldPostponeDialog(lxDialog: com.jetbrains.rd.ide.model.LxDialog): Boolean {
        // All three conditions must hold. A modal dialog in the same situation is bound at once
        // with a null project.
        return lxDialog.owner is LxIdeFrameRef && ProjectManager.getInstance().openProjects.firstOrNull() == null && !lxDialog.modality
    }

    private fun postponeDialog(lifetime: Lifetime, id: Int, lxDialog: com.jetbrains.rd.ide.model.LxDialog, panel: LuxFrontendPanel) {
        postponedDialogs.add(LuxFrontendPostponedDialog(lifetime, id, lxDialog, panel))
    }

    private fun unwrapLxRef(ref: LxWindowRef?): Window? {
        return when (ref) {
            is LxLuxWindowRef -> {
                // An unknown id is logged as an error and falls back to the last focused IDE
                // window instead of failing.
                val windowLuxRef = luxComponents[ref.id]

                if (windowLuxRef == null) {
                    logger.error("Unknown window ref $ref")
                    IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
                } else {
                    // Plain panel holders may have no window of their own, so the panel's
                    // enclosing window is used.
                    windowLuxRef.window ?: SwingUtilities.windowForComponent(windowLuxRef.panel)
                }
            }

            is LxIdeFrameRef -> IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
            is LxNonLuxWindowRef -> {
                // guesswork time
                var window: Window? = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow

                // WindowManager is only asked once components have loaded.
                if (window == null && LoadingState.COMPONENTS_LOADED.isOccurred) {
                    // we can call mostRecentFocusedWindow
                    window = WindowManager.getInstance().mostRecentFocusedWindow
                }
                if (window == null) {
                    // still no window
                    val focusOwner = IdeFocusManager.getGlobalInstance().focusOwner
                    window = focusOwner as? JFrame ?: SwingUtilities.getWindowAncestor(focusOwner)
                    if (window == null) {
                        window = IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
                    }
                }
                // May still be null, which leaves the component without a parent.
                window
            }

            null -> null
            else -> {
                logger.error("Unknown window ref $ref")
                IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
            }

        }
    }

    /**
     * Keeps bindDialog's arguments except the project, which is supplied by projectOpened.
     */
    data class LuxFrontendPostponedDialog(
        val lifetime: Lifetime,
        val id: Int,
        val lxDialog: LxDialog,
        val panel: LuxFrontendPanel,
        )

    class Listener : RootExtListener<LuxModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LuxModel) {
            // No Lux UI is created in a headless environment.
            if (application.isHeadlessEnvironment) return
            // Runs on the EDT under any modality, so setup is not blocked by an open modal dialog,
            // and it carries the current ClientId.
            lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement() + ClientId.coroutineContext()) {
                LuxClientServiceListenerExtensionCreatedClosure(lifetime, session, model)(this)
            }
        }
    }

    private fun projectOpened(project: Project) {
        logger.takeIf { it.isTraceEnabled }?.trace("Binding postponed dialogs")

        postponedDialogs.forEach {
            logger.takeIf { it.isTraceEnabled }?.trace("Binding dialog ${it.id}")
            bindDialog(it.lifetime, project, it.id, it.lxDialog, it.panel)
        }
        // Cleared after binding so each queued dialog is bound once, with the newly opened
        // project.
        postponedDialogs.clear()

        // Bring all component windows to front

        luxComponents.all().forEach { it.window?.toFront() }
    }

    class LuxPostponedDialogInitializer : ProjectActivity {
        override suspend fun execute(project: Project) {
            // Moves to the event thread, where postponedDialogs is used, and does nothing if no
            // service exists.
            SwingUtilities.invokeLater {
                maybeInstance?.projectOpened(project)
            }
        }
    }

    fun addComponentListener(lifetime: Lifetime, listener: LuxFrontendComponentsListener) {
        // The listener is removed when either the caller's lifetime or the service lifetime ends.
        luxComponents.listeners.addUnique(lifetime.intersect(this.lifetime), listener)
    }

    val allComponents: List<LuxFrontendComponentHolder> get() = luxComponents.all()

    fun getComponentById(id: Int) = luxComponents[id]

    /**
     * Null when the panel is not registered.
     */
    fun getIdForComponent(component: LuxFrontendPanel): Int? {
        return luxComponents[component]?.id
    }

    /**
     * Null when the window belongs to no registered holder.
     */
    fun getIdForWindow(window: Window): Int? {
        return luxComponents[window]?.id
    }
}
