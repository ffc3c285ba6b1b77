// Stand-in for the host platform's tab strips: tabs of components, the selected one, and the
// listeners told before the selection changes.
package com.intellij.ui.tabs

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent

class TabInfo(var component: JComponent) {
  var text: String = ""
  var icon: Icon? = null
    @JvmName("assignIcon") set

  fun setIcon(icon: Icon?): TabInfo = apply { this.icon = icon }
}

interface TabsListener {
  fun beforeSelectionChanged(oldSelection: TabInfo?, newSelection: TabInfo?) {}
}

open class JBTabs {
  private val infos = CopyOnWriteArrayList<TabInfo>()
  protected val listeners = CopyOnWriteArrayList<TabsListener>()

  val tabs: List<TabInfo> get() = infos

  var selectedInfo: TabInfo? = null
    private set

  fun addTab(info: TabInfo, index: Int): TabInfo = info.also { infos.add(index.coerceIn(0, infos.size), it) }

  fun removeTab(info: TabInfo) {
    infos.remove(info)
    // Removing the selected tab leaves none selected here; the platform's tab strip selects
    // another tab.
    if (selectedInfo == info) selectedInfo = null
  }

  /**
   * requestFocus is ignored here, unlike the platform, which focuses the newly selected tab.
   */
  fun select(info: TabInfo, requestFocus: Boolean) {
    if (info == selectedInfo || info !in infos) return
    listeners.forEach { it.beforeSelectionChanged(selectedInfo, info) }
    selectedInfo = info
  }

  fun addListener(listener: TabsListener, disposable: Disposable) {
    listeners.add(listener)
    Disposer.register(disposable) { listeners.remove(listener) }
  }
}
