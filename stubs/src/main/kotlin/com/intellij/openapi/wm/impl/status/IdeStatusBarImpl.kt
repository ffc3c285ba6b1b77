// Stand-in for the host platform's status bar of a frame: it keeps its widgets in order and the
// messages it was asked to show in balloons; a widget's component is its own for a custom widget,
// else a label that shows its presentation. Its current editor follows the project's selected editor.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.ex.StatusBarEx
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JLabel
import kotlinx.coroutines.flow.MutableStateFlow

class IdeStatusBarImpl(project: Project) : StatusBarEx {
  override val currentEditor = MutableStateFlow(FileEditorManager.getInstance(project).selectedEditor)

  init {
    project.messageBus.connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) {
        currentEditor.value = event.newEditor
      }
    })
  }

  /** The balloon messages shown, oldest first. */
  val balloonMessages: MutableList<Pair<MessageType, String>> = CopyOnWriteArrayList()

  private val widgets = CopyOnWriteArrayList<StatusBarWidget>()
  private val components = ConcurrentHashMap<String, JComponent>()

  override fun notifyProgressByBalloon(type: MessageType, text: String) {
    balloonMessages.add(type to text)
  }

  override fun getWidget(id: String): StatusBarWidget? = widgets.firstOrNull { it.ID() == id }

  /**
   * The anchor is ignored in this stub, so widgets keep the order added; the platform places each
   * widget by its anchor.
   */
  override fun addWidget(widget: StatusBarWidget, anchor: String, parentDisposable: Disposable) {
    widgets.add(widget)
    components[widget.ID()] = (widget as? CustomStatusBarWidget)?.getComponent() ?: JLabel()
    widget.install(this)
    updateWidget(widget.ID())
    Disposer.register(parentDisposable) { removeWidget(widget.ID()) }
  }

  override fun removeWidget(id: String) {
    val widget = getWidget(id) ?: return
    widgets.remove(widget)
    components.remove(id)
    Disposer.dispose(widget)
  }

  override fun updateWidget(id: String) {
    // A custom widget's component is its own: the bar leaves its text alone.
    val label = components[id]?.takeIf { getWidget(id) !is CustomStatusBarWidget } as? JLabel ?: return
    label.text = when (val presentation = getWidget(id)?.getPresentation()) {
      is StatusBarWidget.TextPresentation -> presentation.getText()
      is StatusBarWidget.MultipleTextValuesPresentation -> presentation.getSelectedValue()
      else -> null
    }
    label.icon = when (val presentation = getWidget(id)?.getPresentation()) {
      is StatusBarWidget.IconPresentation -> presentation.getIcon()
      is StatusBarWidget.MultipleTextValuesPresentation -> presentation.getIcon()
      else -> null
    }
  }

  fun getWidgetComponent(id: String): JComponent? = components[id]

  /** The widgets in the order added, each with the text its component shows. */
  fun describeWidgets(): List<String> = widgets.map { widget ->
    val text = (components[widget.ID()] as? JLabel)?.text ?: (widget as? CustomStatusBarWidget)?.getComponent()?.let(::textOf)
    "${widget.ID()}: ${text.orEmpty()}"
  }

  private fun textOf(component: JComponent): String =
    (component as? JLabel)?.text ?: component.components.filterIsInstance<JComponent>().joinToString(" ") { textOf(it) }.trim()
}
