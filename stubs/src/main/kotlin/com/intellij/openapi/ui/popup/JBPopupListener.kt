// Stand-in for the host platform's listeners of a popup's showing and closing.
package com.intellij.openapi.ui.popup

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

/** The popup or balloon shown or closed; [isOk] when it closed by its OK choice. */
class LightweightWindowEvent @JvmOverloads constructor(val window: Any, val isOk: Boolean = false)
