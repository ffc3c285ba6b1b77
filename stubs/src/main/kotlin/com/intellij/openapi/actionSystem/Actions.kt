// Stand-in for the host platform's action system: actions with a template presentation, events
// that carry a data context, and the manager that keeps actions by id.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.service
import com.intellij.ide.actions.CloseAllProjectsAction
import com.intellij.ide.actions.CloseProjectAction
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap

enum class ActionUpdateThread { EDT, BGT }

class Presentation(var text: String? = null) {
  var description: String? = null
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
  }

  fun clone(): Presentation = Presentation().also { it.copyFrom(this); it.isEnabled = isEnabled; it.isVisible = isVisible }
}

fun interface DataContext {
  fun getData(dataId: String): Any?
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
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
  val project: Project? get() = CommonDataKeys.PROJECT.getData(dataContext)
}

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  /** Takes the other action's presentation. */
  fun copyFrom(sourceAction: AnAction) = templatePresentation.copyFrom(sourceAction.templatePresentation)
}

private class UnavailableHostAction(private val id: String) : AnAction(id) {
  override fun actionPerformed(e: AnActionEvent) = println("$id is a host feature that this stand-in does not have")
}

abstract class ActionManager {
  abstract fun getAction(actionId: String): AnAction?

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = service()
  }
}

/**
 * Keeps the actions by id: the host's own first, then what the customizers of the descriptor change.
 */
class ActionManagerImpl : ActionManager(), ActionRuntimeRegistrar {
  private val actions = ConcurrentHashMap<String, AnAction>()

  init {
    hostActions.forEach { (id, create) -> actions[id] = create() }
    declaredActions.forEach { (id, className) -> actions[id] = Class.forName(className).getDeclaredConstructor().run { isAccessible = true; newInstance() } as AnAction }
    CUSTOMIZERS.extensionList.filterIsInstance<ActionConfigurationCustomizer.LightCustomizeStrategy>().forEach { customizer ->
      runBlocking { customizer.customize(this@ActionManagerImpl) }
    }
  }

  override fun getAction(actionId: String): AnAction? = actions[actionId]

  override fun registerAction(actionId: String, action: AnAction) {
    check(actions.putIfAbsent(actionId, action) == null) { "Action $actionId is already registered" }
  }

  override fun unregisterAction(actionId: String) {
    actions.remove(actionId)
  }

  override fun replaceAction(actionId: String, newAction: AnAction) {
    actions[actionId] = newAction
  }

  override fun getActionOrStub(actionId: String): AnAction? = actions[actionId]

  companion object {
    private val CUSTOMIZERS = ExtensionPointName<ActionConfigurationCustomizer>("com.intellij.actionConfigurationCustomizer")

    /** The actions the descriptor declares: id to class name. */
    val declaredActions = linkedMapOf<String, String>()

    /** The host's own actions, by id; those whose feature the stand-in lacks only say so. */
    private val hostActions: Map<String, () -> AnAction> = mapOf(
      "CloseProject" to ::CloseProjectAction,
      "CloseAllProjects" to ::CloseAllProjectsAction,
    ) + listOf("InsertLiveTemplate", "SurroundWithLiveTemplate", "Move", "InvertBoolean", "ShowFilePath").associateWith { id -> { UnavailableHostAction(id) } }
  }
}
