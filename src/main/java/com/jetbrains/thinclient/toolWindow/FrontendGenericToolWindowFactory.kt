package com.jetbrains.thinclient.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.content.SingleContentSupplier
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.util.text.nullize
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes

import java.awt.BorderLayout
import java.beans.PropertyChangeListener

const val BACKEND_BACKED_TOOLWINDOW_KEY = "BACKEND_BACKED_TOOLWINDOW_KEY"

var Content.beModel by userData<BeTab>()

fun createToolWindowContent(contentFactory: ContentFactory,
                            project: Project,
                            tabModel: BeTab,
                            contentLifetime: Lifetime) : Content {
  val contentPanel = tabModel.content.getView(contentLifetime)
  val contentWrapper = Wrapper(contentPanel)
  tabModel.hasOccurenceNavigator.advise(contentLifetime) {
    when {
      it  -> contentWrapper.add(DeputyOccurenceNavigatorComponent(), BorderLayout.NORTH)
      // Index 0 is the content panel, so index 1 is the navigator added at NORTH; the count check
      // leaves a wrapper without a navigator untouched.
      contentWrapper.componentCount > 1 -> contentWrapper.remove(1)
    }
  }

  val contentTitle = tabModel.tabName.text.value.nullize()
  val content = contentFactory.createContent(contentWrapper, contentTitle, true)
  content.icon = tabModel.tabName.icon.value?.fromModel()
  if (content.icon != null) content.putUserData(ToolWindow.SHOW_CONTENT_ICON, true)

  // Each new supplier takes the next lifetime, which ends the previous supplier's lifetime; a null
  // value creates no new one.
  val supplierModuleLifetimes = SequentialLifetimes(contentLifetime)

  tabModel.singleContentSupplier.advise(contentLifetime) {
    val supplier = when (it) {
      null -> null
      else -> FrontendToolWindowContentSupplier(project, supplierModuleLifetimes.next(), it)
    }
    contentWrapper.putClientProperty(SingleContentSupplier.KEY.name, supplier)
  }

  content.isCloseable = tabModel.isCloseable

  val propertyListener = PropertyChangeListener {
    if (it.propertyName == "pinned") {
      // A null or non-Boolean value counts as unpinned.
      tabModel.isPinned.set(it.newValue == true)
    }
  }
  // The listener is added only while the lifetime is alive and is removed when it ends.
  contentLifetime.bracketIfAlive({
                                   content.addPropertyChangeListener(propertyListener)
                                 }, {
                                   content.removePropertyChangeListener(propertyListener)
                                 })

  tabModel.tabName.text.change.advise(contentLifetime) {
    content.displayName = it.nullize()
  }
  tabModel.tabName.icon.change.advise(contentLifetime) {
    content.icon = it?.fromModel()
    // Updated on every icon change so the flag always matches whether an icon is set.
    content.putUserData(ToolWindow.SHOW_CONTENT_ICON, content.icon != null)
  }

  content.beModel = tabModel

  return content
}
