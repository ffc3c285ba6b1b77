// Stand-in for the host platform's action system: actions with a template presentation, events
// that carry a data context, and the manager that keeps actions by id and runs them.
package com.intellij.openapi.actionSystem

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

  fun copyFrom(other: Presentation) {
    text = other.text
    description = other.description
    icon = other.icon
    isEnabled = other.isEnabled
    isVisible = other.isVisible
  }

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
}

object PlatformDataKeys {
  @JvmField
  val PROJECT: DataKey<Project> = CommonDataKeys.PROJECT
  @JvmField
  val EDITOR: DataKey<Editor> = CommonDataKeys.EDITOR
  @JvmField
  val CONTEXT_COMPONENT: DataKey<Component> = PlatformCoreDataKeys.CONTEXT_COMPONENT
}

/** The update an event belongs to; an event made outside of an update belongs to none. */
interface UpdateSession {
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
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place)
  }
}

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  /** Takes the other action's presentation. */
  fun copyFrom(sourceAction: AnAction) = templatePresentation.copyFrom(sourceAction.templatePresentation)

  open fun isDumbAware(): Boolean = this is DumbAware

  open fun getSynonyms(): List<Supplier<String>> = emptyList()

  override fun toString(): String = templatePresentation.text ?: javaClass.simpleName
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

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = service()
  }
}

/** A popup menu of a group: its Swing component fills itself with the group's enabled actions when shown. */
class ActionPopupMenu(val place: String, val actionGroup: ActionGroup) {
  val component: JPopupMenu = object : JPopupMenu() {
    override fun show(invoker: Component?, x: Int, y: Int) {
      removeAll()
      val factory = PresentationFactory()
      val context = DataManager.getInstance().getDataContext(invoker)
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
    declaredActions.forEach { (id, className) -> put(id, Class.forName(className).getDeclaredConstructor().run { isAccessible = true; newInstance() } as AnAction) }
    declaredGroups.forEach { (groupId, children) -> children.forEach { (actions[groupId] as DefaultActionGroup).add(actions[it] ?: return@forEach) } }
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

  override fun getActionOrStub(actionId: String): AnAction? = actions[actionId]

  override fun getUnstubbedAction(actionId: String): AnAction? = actions[actionId]

  override fun addToGroup(group: AnAction, action: AnAction, constraints: Constraints) {
    (group as DefaultActionGroup).add(action, constraints)
  }

  override fun getBaseAction(overridingAction: OverridingAction): AnAction? = null

  companion object {
    private val CUSTOMIZERS = ExtensionPointName<ActionConfigurationCustomizer>("com.intellij.actionConfigurationCustomizer")

    /** The actions the descriptor declares: id to class name. */
    val declaredActions = linkedMapOf<String, String>()

    /** The groups the descriptor declares: id to the ids of the actions it adds to them. */
    val declaredGroups = linkedMapOf<String, MutableList<String>>()

    /** The host's own actions, by id; those whose feature the stand-in lacks only say so. */
    private val hostActions: Map<String, () -> AnAction> = mapOf(
      "CloseProject" to ::CloseProjectAction,
      "CloseAllProjects" to ::CloseAllProjectsAction,
      "EditorEnter" to ::EnterAction,
      "EditorEscape" to ::EscapeAction,
    ) + listOf("InsertLiveTemplate", "SurroundWithLiveTemplate", "Move", "InvertBoolean", "ShowFilePath", "ShowSettings").associateWith { id -> { UnavailableHostAction(id) } }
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

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
}
