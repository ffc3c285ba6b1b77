// Stand-in for the host platform's action update machinery: an update session expands a group as a
// menu or a toolbar does, asking the registered interceptors first, and keeps the presentations it
// computed in a presentation factory.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.UpdateSession
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext

/** Keeps one presentation per action for the UI that shows them. */
open class PresentationFactory {
  private val presentations = ConcurrentHashMap<AnAction, Presentation>()

  fun getPresentation(action: AnAction): Presentation = presentations.computeIfAbsent(action) { processPresentation(it.templatePresentation.clone()) }

  protected open fun processPresentation(presentation: Presentation): Presentation = presentation
}

/** The presentations of one toolbar, marked with the toolbar's id. */
class ActionToolbarPresentationFactory(val id: Int) : PresentationFactory() {
  override fun processPresentation(presentation: Presentation): Presentation = presentation.also { it.putClientProperty(ID_KEY, id) }

  companion object {
    @JvmField
    val ID_KEY: Key<Int> = Key.create("ActionToolbarPresentationFactory.id")
  }
}

/** Thrown by an update step that cannot answer now; the action keeps the presentation it has. */
class SkipOperation(operation: String) : CancellationException(operation)

/** An update session as the suspending code of an update sees it. */
interface SuspendingUpdateSession : UpdateSession {
  suspend fun <T> readAction(block: () -> T): T

  /** The action's presentation, updated in this session. */
  suspend fun presentationEx(action: AnAction): Presentation

  /** The group's children, as the interceptors give them. */
  suspend fun childrenEx(group: ActionGroup): List<AnAction>
}

/**
 * Updates actions for one place: each step asks the interceptors in turn, the last "original" being
 * the action's own update or the group's own children.
 */
class ActionUpdater(
  private val presentationFactory: PresentationFactory,
  private val dataContext: DataContext,
  private val place: String,
  private val uiKind: ActionUiKind,
) : SuspendingUpdateSession {
  private val interceptors get() = ActionUpdaterInterceptor.EP_NAME.extensionList

  /**
   * Runs the block on the calling thread without a read lock, unlike the platform's read action.
   */
  override suspend fun <T> readAction(block: () -> T): T = block()

  /**
   * Updates the action again on every call, with no per-session cache; the platform updates each
   * action once per session.
   */
  override suspend fun presentationEx(action: AnAction): Presentation = presentationFactory.getPresentation(action).also { update(action) }

  override suspend fun childrenEx(group: ActionGroup): List<AnAction> {
    val event = event(group)
    return chain(0, { group.getChildren(event).toList() }) { interceptor, next -> interceptor.getGroupChildren(group, event, next) }
  }

  private fun event(action: AnAction) = AnActionEvent(dataContext, presentationFactory.getPresentation(action), place, uiKind, null, this)

  /** Runs the interceptors from the given one on; past the last one, the original. */
  private suspend fun <R> chain(index: Int, original: suspend () -> R, step: suspend (ActionUpdaterInterceptor, suspend () -> R) -> R): R {
    val interceptor = interceptors.getOrNull(index) ?: return original()
    return step(interceptor) { chain(index + 1, original, step) }
  }

  /** The texts this session decorated, by presentation: the decorated text and the one before. */
  private val undecorated = ConcurrentHashMap<Presentation, Pair<String, String>>()

  private suspend fun update(action: AnAction) {
    val event = event(action)
    val presentation = event.presentation
    undecorated.remove(presentation)?.let { (decorated, text) -> if (presentation.text == decorated) presentation.text = text }
    try {
      chain(0, {
        action.update(event)
        AnActionResult.PERFORMED
      }) { interceptor, next: suspend () -> AnActionResult? -> interceptor.updateAction(action, event, next) }
    }
    catch (_: SkipOperation) {
    }
    ActionPresentationDecorator.getInstance()?.let { decorator ->
      presentation.text?.let { text -> presentation.text = decorator.decorateText(action, text).also { undecorated[presentation] = it to text } }
    }
  }

  /** The group's visible actions as a menu shows them: plain subgroups are shown in place. */
  suspend fun expand(group: ActionGroup): List<AnAction> {
    // Every visible subgroup is inlined here, popup or not, and separators stay as given, even at
    // the ends or side by side. The platform keeps a popup group as one item and drops needless
    // separators.
    val original: suspend () -> List<AnAction> = {
      childrenEx(group).flatMap { child ->
        when (child) {
          is Separator -> listOf(child)
          is ActionGroup -> if (presentationEx(child).isVisible) expand(child) else emptyList()
          else -> if (presentationEx(child).isVisible) listOf(child) else emptyList()
        }
      }
    }
    return chain(0, original) { interceptor, next -> interceptor.expandActionGroup(group, dataContext, place, uiKind, presentationFactory, this, next) }
  }
}

object Utils {
  private val runningUpdates = ConcurrentHashMap.newKeySet<Job>()

  @JvmStatic
  fun operationName(action: Any, operation: String?, place: String?): String =
    action.javaClass.simpleName + (operation?.let { "#$it" } ?: "") + (place?.let { "@$it" } ?: "")

  /** Expands the group for the place as a menu or toolbar does, waiting for the update; the presentations end up in the factory. */
  @JvmStatic
  fun expandActionGroup(group: ActionGroup, presentationFactory: PresentationFactory, context: DataContext, place: String, uiKind: ActionUiKind): List<AnAction> =
    runBlocking(com.intellij.concurrency.currentThreadContext()) {
      val job = coroutineContext.job
      runningUpdates.add(job)
      try {
        ActionUpdater(presentationFactory, context, place, uiKind).expand(group)
      }
      catch (e: CancellationException) {
        if (e is SkipOperation) throw e
        emptyList()
      }
      finally {
        runningUpdates.remove(job)
      }
    }

  internal fun cancelAll(reason: String) = runningUpdates.forEach { it.cancel(CancellationException(reason)) }
}

/** Cancels the updates that are running, e.g. when what they wait for will not come. */
fun cancelAllUpdates(reason: String) = Utils.cancelAll(reason)

/** Puts the actions that promoters prefer first; the stand-in has no promoters, so the order stays. */
fun rearrangeByPromoters(actions: List<AnAction>, context: DataContext): List<AnAction> = actions

/** A data context of fixed values, falling back to its parent. */
class SimpleDataContext private constructor(private val values: Map<String, Any?>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = if (values.containsKey(dataId)) values[dataId] else parent?.getData(dataId)

  class Builder internal constructor(private var parent: DataContext?) {
    private val values = LinkedHashMap<String, Any?>()

    fun setParent(parent: DataContext?): Builder = apply { this.parent = parent }

    fun <T> add(key: DataKey<in T>, value: T?): Builder = apply { values[key.name] = value }

    fun build(): DataContext = SimpleDataContext(values.toMap(), parent)
  }

  companion object {
    @JvmStatic
    fun builder(): Builder = Builder(null)

    @JvmStatic
    fun <T> getSimpleContext(key: DataKey<in T>, value: T, parent: DataContext? = null): DataContext = builder().setParent(parent).add(key, value).build()
  }
}

/** Decorates the text of each action as an update computes it; one, or none, for the whole application. */
abstract class ActionPresentationDecorator {
  open fun decorateText(action: AnAction, text: String): String = text

  companion object {
    @Volatile
    private var instance: ActionPresentationDecorator? = null

    fun getInstance(): ActionPresentationDecorator? = instance

    fun setInstance(decorator: ActionPresentationDecorator?) {
      instance = decorator
    }
  }
}
