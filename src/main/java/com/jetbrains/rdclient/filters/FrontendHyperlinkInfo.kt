/*
 * Hyperlink info for a heavy filter frame. On navigation it asks its frame for the text around the
 * hyperlink's range. It moves the hyperlink by the offset that comes back and fires the result on
 * the navigation signal.
 */
package com.jetbrains.rdclient.filters

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigationContext
import com.jetbrains.rd.util.reactive.ISignal

open class FrontendHyperlinkInfo(
  val kind: FilterKind,
  private val navigation: ISignal<FilterNavigationContext>,
  private val hyperlink: FilterHyperlinkModel,
  private val frame: FrontendHeavyFilterFrame
) : HyperlinkInfo {

  override fun navigate(project: Project) {
    // The context's delta moves the frame-relative start and end so they line up with the returned
    // text.
    val context = frame.getNavigationContext(hyperlink.start, hyperlink.end)
    navigation.fire(FilterNavigationContext(context.text, kind, hyperlink.shiftRight(context.delta)))
  }

  override fun includeInOccurenceNavigation() = hyperlink.includeInOccurenceNavigation
}
