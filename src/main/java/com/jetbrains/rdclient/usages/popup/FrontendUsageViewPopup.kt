package com.jetbrains.rdclient.usages.popup

import com.intellij.openapi.project.Project
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.impl.UsageViewImpl
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import kotlinx.coroutines.CoroutineScope

/**
 * The usage view behind a Show Usages popup of a backend session, titled by the session. It has no
 * searcher of its own: the popup fills it from the session's usages.
 */
class FrontendUsageViewPopup(
  project: Project,
  coroutineScope: CoroutineScope,
  val session: RdShowUsagesSession
) : UsageViewImpl(project, coroutineScope, UsageViewPresentation().apply { tabText = session.title }, emptyArray<UsageTarget>(), null) {
  // Always true: this view offers the preview action whatever it holds.
  override fun isPreviewUsageActionEnabled() = true
}
