// Stand-in for the protocol platform's log of backend-defined UI: the controls whose views are
// shown, each while its lifetime lasts; and the first component of a view that can take the focus.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.awt.Container
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class UILogManager private constructor() {
  private val registered = CopyOnWriteArrayList<BeControl>()

  fun registerHolder(control: BeControl, lifetime: Lifetime) {
    lifetime.bracketIfAlive({ registered.add(control) }, { registered.remove(control) })
  }

  companion object {
    private val instance = UILogManager()

    @JvmStatic
    fun getInstance(): UILogManager = instance
  }
}

/** The first component under the root (the root first) that can take the focus. */
fun findFirstFocusableControl(root: Component): JComponent? {
  if (root is JComponent && root.isFocusable && root.isEnabled && root.isVisible && root !is javax.swing.JPanel) return root
  return (root as? Container)?.components?.firstNotNullOfOrNull { findFirstFocusableControl(it) }
}
