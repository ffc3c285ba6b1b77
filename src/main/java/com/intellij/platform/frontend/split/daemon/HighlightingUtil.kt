/*
 * Reports whether a highlighter model comes from an injection by checking the flag on syntax
 * models and default models, and returns false for any other model.
 */
package com.intellij.platform.frontend.split.daemon

import com.jetbrains.codeWithMe.model.SyntaxHighlighterModel
import com.jetbrains.rd.ide.model.DefaultHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel

internal fun HighlighterModel.isFromInjection(): Boolean = when {
  (this as? SyntaxHighlighterModel)?.isFromInjection == true -> true
  (this as? DefaultHighlighterModel)?.info?.isFromInjection == true -> true
  else -> false
}
