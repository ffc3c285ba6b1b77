// Stand-in for the host platform's status-bar widget manager of a project: when created, and on each
// update, it puts the widget of each available factory (extension point
// "com.intellij.statusBarWidgetFactory") on the project frame's status bar, and takes it off when the
// factory is no longer available.
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.WindowManager
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class StatusBarWidgetsManager(private val project: Project) : Disposable {
  private val created = ConcurrentHashMap<String, StatusBarWidget>()

  init {
    updateAllWidgets()
  }

  fun updateAllWidgets() = StatusBarWidgetFactory.EP_NAME.extensionList.forEach(::update)

  fun updateWidget(factoryClass: Class<*>) = StatusBarWidgetFactory.EP_NAME.extensionList.filter { factoryClass.isInstance(it) }.forEach(::update)

  /** Whether the widget of the factory with this id is created (it may have been taken off the bar since). */
  fun wasWidgetCreated(factoryId: String): Boolean = created.containsKey(factoryId)

  private fun update(factory: StatusBarWidgetFactory) {
    val statusBar = WindowManager.getInstance().getStatusBar(project) ?: return
    if (factory.isAvailable(project)) {
      if (created.containsKey(factory.id)) return
      val widget = factory.createWidget(project)
      created[factory.id] = widget
      statusBar.addWidget(widget, "", this)
    }
    else {
      created.remove(factory.id)?.let { statusBar.removeWidget(it.ID()) }
    }
  }

  override fun dispose() {}
}
