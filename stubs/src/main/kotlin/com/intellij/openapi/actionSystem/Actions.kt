// Stand-in for the host platform's action system: actions with a template presentation, events
// that carry a data context, and the manager that keeps actions by id and runs them.
package com.intellij.openapi.actionSystem

import com.intellij.ide.actions.ShowSettingsAction
import com.intellij.openapi.components.service
import com.intellij.ide.actions.CloseAllProjectsAction
import com.intellij.ide.actions.CloseProjectAction
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandlerBeans
import com.intellij.openapi.editor.actions.EnterAction
import com.intellij.openapi.editor.actions.EscapeAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.runBlocking
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import java.util.function.Supplier

enum class ActionUpdateThread { EDT, BGT }

class Presentation(var text: String? = null) {
  var description: String? = null
  var icon: javax.swing.Icon? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) {
      isEnabled = value
      isVisible = value
    }

  private val clientProperties = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putClientProperty(key: Key<T>, value: T?) {
    if (value == null) clientProperties.remove(key) else clientProperties[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?

  /** Sets the text; with a mnemonic marker in it, the marker is kept as text. */
  fun setText(text: String?, mayContainMnemonic: Boolean) {
    this.text = text
  }

  fun copyFrom(other: Presentation) {
    text = other.text
    description = other.description
    icon = other.icon
    isEnabled = other.isEnabled
    isVisible = other.isVisible
  }

  /** Copies the other presentation; with [allFlags], its popup flag and client properties too. */
  fun copyFrom(other: Presentation, customComponent: javax.swing.JComponent?, allFlags: Boolean) {
    copyFrom(other)
    if (allFlags) {
      isPopupGroup = other.isPopupGroup
      clientProperties.putAll(other.clientProperties)
    }
  }

  /** A group shown as a submenu (or a popup when clicked). */
  var isPopupGroup: Boolean = false

  fun clone(): Presentation = Presentation().also { it.copyFrom(this); it.clientProperties.putAll(clientProperties) }

  companion object {
    @JvmStatic
    fun newTemplatePresentation(): Presentation = Presentation()
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  fun <T> getData(key: DataKey<T>): T? = key.getData(this)
}

class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  /** Whether the data id is this key's. */
  fun `is`(dataId: String): Boolean = name == dataId

  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

object CommonDataKeys {
  @JvmField
  val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField
  val EDITOR: DataKey<Editor> = DataKey.create("editor")
  @JvmField
  val CARET: DataKey<Caret> = DataKey.create("caret")
  @JvmField
  val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
  @JvmField
  val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
  @JvmField
  val NAVIGATABLE: DataKey<Navigatable> = DataKey.create("Navigatable")
  @JvmField
  val NAVIGATABLE_ARRAY: DataKey<Array<Navigatable>> = DataKey.create("NavigatableArray")
  @JvmField
  val PSI_ELEMENT: DataKey<PsiElement> = DataKey.create("psi.Element")
}

object PlatformCoreDataKeys {
  @JvmField
  val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
  @JvmField
  val FILE_EDITOR: DataKey<FileEditor> = DataKey.create("fileEditor")
  @JvmField
  val SELECTED_ITEMS: DataKey<Array<Any>> = DataKey.create("selectedItems")
}

object PlatformDataKeys {
  @JvmField
  val PROJECT: DataKey<Project> = CommonDataKeys.PROJECT
  @JvmField
  val EDITOR: DataKey<Editor> = CommonDataKeys.EDITOR
  @JvmField
  val CONTEXT_COMPONENT: DataKey<Component> = PlatformCoreDataKeys.CONTEXT_COMPONENT
  @JvmField
  val TOOL_WINDOW: DataKey<com.intellij.openapi.wm.ToolWindow> = DataKey.create("TOOL_WINDOW")
  @JvmField
  val COPY_PROVIDER: DataKey<com.intellij.ide.CopyProvider> = DataKey.create("copyProvider")
  @JvmField
  val CUT_PROVIDER: DataKey<com.intellij.ide.CutProvider> = DataKey.create("cutProvider")
  @JvmField
  val PASTE_PROVIDER: DataKey<com.intellij.ide.PasteProvider> = DataKey.create("pasteProvider")
  @JvmField
  val DELETE_ELEMENT_PROVIDER: DataKey<com.intellij.ide.DeleteProvider> = DataKey.create("deleteElementProvider")
  @JvmField
  val STATUS_BAR: DataKey<com.intellij.openapi.wm.StatusBar> = DataKey.create("STATUS_BAR")
}

/** The update an event belongs to; an event made outside of an update belongs to none. */
interface UpdateSession {
  /** Computes the value on the thread the update asks for (the UI thread, or the caller's). */
  fun <T> compute(action: Any, operationName: String, updateThread: ActionUpdateThread, supplier: () -> T): T {
    if (updateThread != ActionUpdateThread.EDT || java.awt.EventQueue.isDispatchThread()) return supplier()
    var result: Result<T>? = null
    java.awt.EventQueue.invokeAndWait { result = runCatching(supplier) }
    return result!!.getOrThrow()
  }

  companion object {
    @JvmField
    val EMPTY: UpdateSession = object : UpdateSession {}
  }
}

/** An event of an action: where it happens (place, kind of UI), in which data context, with which presentation. */
class AnActionEvent @JvmOverloads constructor(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
  val uiKind: ActionUiKind = ActionUiKind.NONE,
  val inputEvent: InputEvent? = null,
  /** The update session this event belongs to, when an update runs it. */
  val updateSession: UpdateSession = UpdateSession.EMPTY,
) {
  val project: Project? get() = CommonDataKeys.PROJECT.getData(dataContext)
  val isFromActionToolbar: Boolean get() = uiKind is ActionUiKind.Toolbar

  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

  /** The scope for work the action starts and that outlives its performing. */
  val coroutineScope: kotlinx.coroutines.CoroutineScope
    get() = (com.intellij.openapi.application.ApplicationManager.getApplication() as com.intellij.serviceContainer.ComponentManagerImpl).coroutineScope

  companion object {
    @JvmStatic
    fun createEvent(dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, inputEvent: InputEvent?): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place, uiKind, inputEvent)

    @JvmStatic
    fun createFromAnAction(action: AnAction, inputEvent: InputEvent?, place: String, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, action.templatePresentation.clone(), place, ActionUiKind.NONE, inputEvent)

    @JvmStatic
    fun createFromInputEvent(inputEvent: InputEvent?, place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place, ActionUiKind.NONE, inputEvent)

    @JvmStatic
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place)
  }
}

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)

  constructor(text: String?, description: String?, icon: javax.swing.Icon?) : this(text) {
    templatePresentation.description = description
    templatePresentation.icon = icon
  }

  constructor(icon: javax.swing.Icon) : this(null, null, icon)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  /** Takes the other action's presentation. */
  fun copyFrom(sourceAction: AnAction) = templatePresentation.copyFrom(sourceAction.templatePresentation)

  /** The shortcuts that run the action where it is registered on a component. */
  var shortcutSet: ShortcutSet = CustomShortcutSet()

  /** The shortcuts run the action while the focus is in the component, until the disposable is disposed. */
  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: javax.swing.JComponent?, parentDisposable: com.intellij.openapi.Disposable) {
    this.shortcutSet = shortcutSet
    if (component == null) return
    com.intellij.openapi.actionSystem.ex.ActionUtil.registerOn(component, this)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { com.intellij.openapi.actionSystem.ex.ActionUtil.unregisterFrom(component, this) }
  }

  open fun isDumbAware(): Boolean = this is DumbAware

  open fun getSynonyms(): List<Supplier<String>> = emptyList()

  override fun toString(): String = templatePresentation.text ?: javaClass.simpleName

  companion object {
    @JvmField
    val EMPTY_ARRAY: Array<AnAction> = arrayOf()
  }
}


private class UnavailableHostAction(private val id: String) : AnAction(id) {
  override fun actionPerformed(e: AnActionEvent) = println("$id is a host feature that this stand-in does not have")
}

abstract class ActionManager {
  abstract fun getAction(actionId: String): AnAction?

  /** The id the action is registered under, or null. */
  abstract fun getId(action: AnAction): String?

  /** A popup menu of the group's actions, updated as the menu shows them. */
  fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu = ActionPopupMenu(place, group)

  /** A toolbar of the group's actions. */
  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
    com.intellij.openapi.actionSystem.impl.ActionToolbarImpl(place, group, horizontal)

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = service()
  }
}

/** A popup menu of a group: its Swing component fills itself with the group's enabled actions when shown. */
class ActionPopupMenu(val place: String, val actionGroup: ActionGroup) {
  private var targetComponent: JComponent? = null
  private var dataContextProvider: (() -> DataContext)? = null

  /** The component whose data context the menu's actions get (else the one the menu shows on). */
  fun setTargetComponent(component: JComponent) {
    targetComponent = component
  }

  /** Gives the data context of the menu's actions. */
  fun setDataContext(provider: () -> DataContext) {
    dataContextProvider = provider
  }

  val component: JPopupMenu = object : JPopupMenu() {
    override fun show(invoker: Component?, x: Int, y: Int) {
      removeAll()
      val factory = PresentationFactory()
      val context = dataContextProvider?.invoke() ?: DataManager.getInstance().getDataContext(targetComponent ?: invoker)
      for (action in Utils.expandActionGroup(actionGroup, factory, context, place, ActionUiKind.POPUP)) {
        val presentation = factory.getPresentation(action)
        add(JMenuItem(presentation.text ?: action.toString()).apply {
          isEnabled = presentation.isEnabled
          addActionListener { ActionUtil.performAction(action, AnActionEvent(context, presentation, place, ActionUiKind.POPUP)) }
        })
      }
      shownMenus.add(this@ActionPopupMenu)
      // Headless, no window opens: the menu stays listed until another one is shown.
      if (!GraphicsEnvironment.isHeadless()) super.show(invoker, x, y)
    }
  }

  companion object {
    /** The menus shown so far, the last one on top. */
    val shownMenus: MutableList<ActionPopupMenu> = CopyOnWriteArrayList()
  }
}

/**
 * Keeps the actions by id: the host's own first, then what the customizers of the descriptor change.
 */
class ActionManagerImpl : ActionManagerEx(), ActionRuntimeRegistrar {
  private val actions = ConcurrentHashMap<String, AnAction>()
  private val ids = ConcurrentHashMap<AnAction, String>()

  init {
    hostActions.forEach { (id, create) -> put(id, create()) }
    actions.forEach { (id, action) -> if (action is EditorAction) EditorActionHandlerBeans.install(id, action) }
    declaredActions.forEach { (id, className) ->
      val action = Class.forName(className).getDeclaredConstructor().run { isAccessible = true; newInstance() } as AnAction
      declaredTexts[id]?.let { action.templatePresentation.text = it }
      put(id, action)
    }
    // A group of a class of its own is made from it; the others are plain groups.
    declaredGroups.forEach { (id, children) ->
      val group = actions[id] as? DefaultActionGroup ?: DefaultActionGroup().also { put(id, it) }
      children.mapNotNull { actions[it] }.forEach(group::add)
    }
    CUSTOMIZERS.extensionList.filterIsInstance<ActionConfigurationCustomizer.LightCustomizeStrategy>().forEach { customizer ->
      runBlocking { customizer.customize(this@ActionManagerImpl) }
    }
  }

  private fun put(actionId: String, action: AnAction) {
    actions[actionId]?.let { ids.remove(it) }
    actions[actionId] = action
    ids[action] = actionId
  }

  override fun getAction(actionId: String): AnAction? = actions[actionId]

  override fun getId(action: AnAction): String? = ids[action]

  override fun asActionRuntimeRegistrar(): ActionRuntimeRegistrar = this

  override fun registerAction(actionId: String, action: AnAction) {
    check(!actions.containsKey(actionId)) { "Action $actionId is already registered" }
    put(actionId, action)
  }

  override fun unregisterAction(actionId: String) {
    actions.remove(actionId)?.let { ids.remove(it) }
  }

  override fun unregisterActionByIdPrefix(idPrefix: String) {
    actions.keys.filter { it.startsWith(idPrefix) }.forEach(::unregisterAction)
  }

  override fun replaceAction(actionId: String, newAction: AnAction) {
    val old = actions[actionId]
    put(actionId, newAction)
    // The groups that held the old action hold the new one.
    if (old != null) actions.values.filterIsInstance<DefaultActionGroup>().forEach { it.replace(old, newAction) }
  }

  /**
   * There are no action stubs here, so both methods give the registered action itself.
   */
  override fun getActionOrStub(actionId: String): AnAction? = actions[actionId]

  override fun getUnstubbedAction(actionId: String): AnAction? = actions[actionId]

  override fun addToGroup(group: AnAction, action: AnAction, constraints: Constraints) {
    (group as DefaultActionGroup).add(action, constraints)
  }

  /**
   * This stub always gives null; the platform gives the action that the overriding action
   * replaced.
   */
  override fun getBaseAction(overridingAction: OverridingAction): AnAction? = null

  companion object {
    private val CUSTOMIZERS = ExtensionPointName<ActionConfigurationCustomizer>("com.intellij.actionConfigurationCustomizer")

    /** The actions the descriptor declares: id to class name. */
    val declaredActions = linkedMapOf<String, String>()

    /** The texts the descriptor gives its actions: id to text. */
    val declaredTexts = linkedMapOf<String, String>()

    /** The groups the descriptor declares: id to the ids of the actions in it. */
    val declaredGroups = linkedMapOf<String, List<String>>()

    /** The host's own actions, by id; those whose feature the stand-in lacks only say so. */
    private val hostActions: Map<String, () -> AnAction> = mapOf(
      "CloseProject" to ::CloseProjectAction,
      "CloseAllProjects" to ::CloseAllProjectsAction,
      "EditorEnter" to ::EnterAction,
      "EditorEscape" to ::EscapeAction,
      "EditorCopy" to { com.intellij.openapi.editor.actions.CopyAction() },
      "EditorPaste" to { com.intellij.openapi.editor.actions.PasteAction() },
      "\$Undo" to { com.intellij.ide.actions.UndoAction() },
      "\$Redo" to { com.intellij.ide.actions.RedoAction() },
      "ShowSettings" to ::ShowSettingsAction,
      "GotoFile" to { com.intellij.ide.actions.GotoFileAction() },
      "QuickJavaDoc" to { com.intellij.codeInsight.documentation.actions.ShowQuickDocInfoAction() },
      "QuickImplementations" to { com.intellij.codeInsight.hint.actions.ShowImplementationsAction() },
      "FindInPath" to { com.intellij.find.actions.FindInPathAction() },
    ) + listOf("InsertLiveTemplate", "SurroundWithLiveTemplate", "Move", "InvertBoolean", "ShowFilePath").associateWith { id -> { UnavailableHostAction(id) } }
  }
}

/** What a component gives to the data contexts made from it. */
fun interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)

  companion object {
    /** The component inside a panel that gives the provider's data to the contexts made from it. */
    @JvmStatic
    fun wrapComponent(component: javax.swing.JComponent, provider: UiDataProvider): javax.swing.JComponent =
      object : javax.swing.JPanel(java.awt.BorderLayout()), UiDataProvider by provider {}.apply { add(component) }
  }
}

/** Something that gives its data to the data contexts it is in (a selected item of a list or tree). */
interface DataSnapshotProvider {
  fun dataSnapshot(sink: DataSink)
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
}
