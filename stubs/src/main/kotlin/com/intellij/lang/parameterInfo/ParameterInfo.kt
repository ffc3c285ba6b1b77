// Stand-in for the host platform's parameter info API: the handler that finds a call's signatures and
// draws each, and the contexts the parameter info hint gives it when it opens, updates and draws.
package com.intellij.lang.parameterInfo

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Color

/** Finds the owner of a parameter list and the items (signatures) to show; draws each item. */
interface ParameterInfoHandler<out O : Any, out P : Any> {
  fun findElementForParameterInfo(context: CreateParameterInfoContext): O?
  fun showParameterInfo(parameterOwner: @UnsafeVariance O, context: CreateParameterInfoContext)
  fun findElementForUpdatingParameterInfo(context: UpdateParameterInfoContext): O?
  fun updateParameterInfo(parameterOwner: @UnsafeVariance O, context: UpdateParameterInfoContext)
  fun updateUI(p: @UnsafeVariance P, context: ParameterInfoUIContext)
}

interface ParameterInfoContext {
  val project: Project
  val file: PsiFile
  val editor: Editor
  val parameterListStart: Int
}

/** Given when the hint opens: the handler sets the items and shows the hint. */
interface CreateParameterInfoContext : ParameterInfoContext {
  var itemsToShow: Array<out Any>?
  fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<Any, Any>)
}

/** Given when the hint updates: its items, the highlighted one and the current parameter. */
interface UpdateParameterInfoContext : ParameterInfoContext {
  val objectsToView: Array<out Any>
  var highlightedParameter: Any?
  fun setCurrentParameter(index: Int)
}

/** Draws one item of the hint. */
interface ParameterInfoUIContext {
  val defaultParameterColor: Color

  /** Draws the text with [highlightStartOffset, highlightEndOffset) highlighted (none when -1); answers what is drawn. */
  fun setupUIComponentPresentation(text: String, highlightStartOffset: Int, highlightEndOffset: Int, isDisabled: Boolean, strikeout: Boolean,
                                   isDisabledBeforeHighlight: Boolean, background: Color): String

  fun setupRawUIComponentPresentation(htmlText: String)

  fun setupSignatureHtmlPresentation(parameters: List<ParameterHtmlPresentation>, currentParameterIndex: Int, separator: String, isDeprecated: Boolean)

  class ParameterHtmlPresentation(val nameAndType: String, val defaultValue: String?, val isMismatched: Boolean)
}
