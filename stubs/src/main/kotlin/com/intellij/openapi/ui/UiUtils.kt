// Stand-in for the host platform's text-component helpers: the hint an empty component shows.
package com.intellij.openapi.ui

import com.intellij.util.ui.StatusText
import java.util.WeakHashMap
import javax.swing.JComponent
import javax.swing.text.JTextComponent

object UiUtils {
  /** The grey hint an empty text field shows. */
  @JvmStatic
  fun setEmptyState(textComponent: JTextComponent, text: String) {
    textComponent.putClientProperty("JTextField.placeholderText", text)
  }

  private val emptyTexts = WeakHashMap<JComponent, StatusText>()

  /** The text a component shows while it is empty. */
  @JvmStatic
  fun getEmptyText(component: JComponent): StatusText = synchronized(emptyTexts) { emptyTexts.getOrPut(component) { StatusText() } }
}

/** Keeps the value under the key in the component's client properties; null removes it. */
fun <T> JComponent.putUserData(key: com.intellij.openapi.util.Key<T>, data: T?) = putClientProperty(key, data)
