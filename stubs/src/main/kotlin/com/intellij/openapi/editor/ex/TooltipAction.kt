// Stand-in for the host platform's actions of error tooltips ("fix" links): its text, running it, and
// showing all the fixes; one may be loaded in a coroutine while the tooltip shows.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import java.awt.event.InputEvent

interface TooltipAction {
  fun getText(): String
  fun execute(editor: Editor, event: InputEvent?)
  fun showAllActions(editor: Editor)
}

/** A tooltip action still loading: it acts as the loaded action once there is one. */
class AsyncTooltipAction private constructor(val loaded: Deferred<TooltipAction?>) : TooltipAction {
  private val action: TooltipAction? get() = if (loaded.isCompleted) runCatching { loaded.getCompleted() }.getOrNull() else null

  override fun getText(): String = action?.getText() ?: "Loading..."

  override fun execute(editor: Editor, event: InputEvent?) {
    action?.execute(editor, event)
  }

  override fun showAllActions(editor: Editor) {
    action?.showAllActions(editor)
  }

  companion object {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @JvmStatic
    fun startLoading(editor: Editor, loader: suspend () -> TooltipAction?): AsyncTooltipAction = AsyncTooltipAction(scope.async { loader() })
  }
}
