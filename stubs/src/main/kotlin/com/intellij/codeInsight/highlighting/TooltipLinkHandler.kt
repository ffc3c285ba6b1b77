// Stand-in for the host platform's links in tooltips: a link "#prefix/suffix" goes to the handler
// registered for its prefix (the descriptor's "codeInsight.linkHandler" extensions, keyed by prefix).
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionsArea

abstract class TooltipLinkHandler {
  /** True when the link was handled. */
  open fun handleLink(refSuffix: String, editor: Editor): Boolean = false
}

object TooltipLinkHandlerEP {
  /** Handles a link clicked in a tooltip of the editor; false when no handler takes it. */
  @JvmStatic
  fun handleLink(ref: String, editor: Editor): Boolean =
    ExtensionsArea.getKeyedExtensions<TooltipLinkHandler>("com.intellij.codeInsight.linkHandler").entries
      .firstOrNull { ref.startsWith(it.key) }?.let { it.value.handleLink(ref.removePrefix(it.key), editor) } ?: false
}
