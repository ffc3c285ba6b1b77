package com.jetbrains.rdclient.util.idea.ui

import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView

/**
 * Shows the backend's empty text in the status text, and each new one, while the lifetime lasts.
 */
fun bindToBeEmptyText(statusText: StatusText, lifetime: Lifetime, emptyText: IOptPropertyView<BeEmptyText>) {
  // The parts are joined with no separator, and only their text is shown; their styles are
  // dropped. Each new value replaces the text.
  emptyText.advise(lifetime) { beEmptyText ->
    statusText.setText(beEmptyText.text.parts.joinToString("") { it.text })
  }
}
