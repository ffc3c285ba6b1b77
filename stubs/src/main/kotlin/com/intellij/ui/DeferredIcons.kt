// Stand-in for the host platform's deferred icons: an icon that shows a placeholder while the real
// one is computed in the background, then the computed one.
package com.intellij.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class DeferredIconImpl<T>(private val placeholder: Icon?, private val evaluation: Deferred<Icon?>) : Icon {
  /** Computes the icon of the parameter in the background; the listener hears the icon computed. */
  constructor(placeholder: Icon?, param: T, evaluator: suspend (T) -> Icon?, listener: ((T, Icon?) -> Unit)?) :
    this(placeholder, evaluationScope.async { evaluator(param).also { listener?.invoke(param, it) } })

  /** The computed icon once there is one, else the placeholder. */
  fun currentlyPaintedIcon(): Icon? = if (evaluation.isCompleted && !evaluation.isCancelled) evaluation.getCompleted() ?: placeholder else placeholder

  /** Waits for the computed icon. */
  suspend fun evaluate(): Icon? = evaluation.await()

  /** Waits until the icon is computed. */
  suspend fun awaitEvaluation() {
    evaluation.await()
  }

  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
    currentlyPaintedIcon()?.paintIcon(c, g, x, y)
  }

  override fun getIconWidth(): Int = currentlyPaintedIcon()?.iconWidth ?: 16

  override fun getIconHeight(): Int = currentlyPaintedIcon()?.iconHeight ?: 16
}

private val evaluationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

class IconDeferrer private constructor() {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun <T> deferAsync(base: Icon?, param: T, evaluator: suspend (T) -> Icon?): Icon =
    DeferredIconImpl<T>(base, scope.async { evaluator(param) })

  companion object {
    private val instance = IconDeferrer()

    @JvmStatic
    fun getInstance(): IconDeferrer = instance
  }
}
