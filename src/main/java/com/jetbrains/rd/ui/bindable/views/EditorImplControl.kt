/*
 * Binds an editor model to a live editor found by its id and returns the editor's own component.
 * Looking the editor up also configures it: gutter and scrollbar settings, scrollbar colours, the
 * context menu group and an optional leading component on the vertical scrollbar. bind then adds
 * the default control properties and two-way focus. When transferAllKeyEvents is set, it also
 * forwards unconsumed key events to the model. Other controls call getEditor too, so this
 * configuration applies to their editors as well.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.ui.putUserData
import com.intellij.ui.components.JBScrollBar
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditor
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.ide.model.uiautomation.BeEditorScrollPaneCustomization
import com.jetbrains.ide.model.uiautomation.BeIdeaEditorSettings
import com.jetbrains.ide.model.uiautomation.BeKeyEventType
import com.jetbrains.rd.ui.bedsl.extensions.bindFocusBothWays
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.editors.toEditorOrNull
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JScrollPane

class EditorImplControl : ViewBinder<BeEditorImpl> {
  override fun bind(viewModel: BeEditorImpl, lifetime: Lifetime): JComponent {
    val editor = getEditor(viewModel, lifetime)
    if (editor == null) {
      logger<EditorImplControl>().warn(Throwable("Editor not found"))
      return JLabel("Editor not found")
    }

    val component = editor.component
    viewModel.bindDefaultProperties(lifetime, component)
    viewModel.bindFocusBothWays(lifetime, editor.contentComponent)

    // transferAllKeyEvents is read once here, so changing it later neither adds nor removes the
    // listener.
    if (viewModel.transferAllKeyEvents.value) {
      editor.contentComponent.putUserData(PASS_KEY_STROKES_TO_HOST, Unit)
      editor.contentComponent.addKeyListener(object: KeyListener {
        override fun keyTyped(e: KeyEvent?) {
          // Only events that no other listener has consumed are fired to the model.
          if (e != null && !e.isConsumed) {
            viewModel.keyEvent.fire(e.toModel(BeKeyEventType.Typed))
          }
        }

        override fun keyPressed(e: KeyEvent?) {
          if (e != null && !e.isConsumed) {
            viewModel.keyEvent.fire(e.toModel(BeKeyEventType.Pressed))
          }
        }

        override fun keyReleased(e: KeyEvent?) {
          if (e != null && !e.isConsumed) {
            viewModel.keyEvent.fire(e.toModel(BeKeyEventType.Released))
          }
        }
      })
    }
    return editor.component
  }

  /**
   * Picks the handler by the model's runtime type: BeEditorImpl is handled here, BeEditor by
   * EditorViewControl, and any other control yields null.
   */
  fun getEditor(viewModel: BeControl, lifetime: Lifetime): EditorEx? {
    return when {
      viewModel is BeEditorImpl -> getEditor(viewModel, lifetime)
      viewModel is BeEditor -> EditorViewControl().getEditor(viewModel, lifetime)
      else -> null
    }
  }

  fun getEditor(viewModel: BeEditorImpl, lifetime: Lifetime): EditorEx? {
    // Returns null when the id resolves to no editor, or to one that is not an EditorEx. Settings
    // are applied only to a found editor.
    return (viewModel.editorId.toEditorOrNull() as? EditorEx)?.also { editor ->
      val settings = viewModel.settings.value
      // Only BeIdeaEditorSettings are applied. Other or null settings leave the editor's options
      // unchanged, and the value is read once, not observed.
      when (settings) {
        is BeIdeaEditorSettings -> {
          editor.gutterComponentEx.setPaintBackground(settings.isPaintGutterBackground)
          editor.setOneLineMode(settings.isOneLineMode)
          editor.setHorizontalScrollbarVisible(settings.isHorizontalScrollBarVisible)
          editor.setVerticalScrollbarVisible(settings.isVerticalScrollBarVisible)
        }
      }

      // The scrollbars take the editor background colour as it is at lookup time.
      editor.scrollPane.verticalScrollBar.background = editor.backgroundColor
      editor.scrollPane.horizontalScrollBar.background = editor.backgroundColor

      // Unlike the settings, the context menu group is followed for the whole lifetime. Null
      // values are skipped, so a null keeps the last group.
      viewModel.contextMenuGroupId.viewNotNull(lifetime) { _, groupId ->
        editor.contextMenuGroupId = groupId
      }

      bindScrollPaneCustomization(lifetime, editor.scrollPane, viewModel.scrollPaneCustomization.value)
    }
  }

  private fun bindScrollPaneCustomization(
    lifetime: Lifetime,
    scrollPane: JScrollPane,
    viewModel: BeEditorScrollPaneCustomization?
  ) {
    // Nothing is added without a customization, when the vertical bar is not a JBScrollBar, or
    // when there is no leading component.
    if (viewModel == null) return
    val scrollBar = scrollPane.verticalScrollBar
    if (scrollBar is JBScrollBar) {
      val leadingComponent = viewModel.verticalLeadingComponent.value
      if (leadingComponent != null) {
        // The leading component's view is built with the same lifetime as the editor binding.
        scrollBar.add("JB_SCROLL_BAR_LEADING_COMPONENT", getView(leadingComponent, lifetime))
      }
    }
  }
}
