// Stand-in for the protocol models of quick documentation: the frontend asks for a session at an
// editor's offset (its first info, then more by links), and for the tooltip action at an offset; the
// backend may open sessions of its own.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * In this stub the signals and map are local, so nothing here reaches the other side, unlike the
 * protocol's bound model.
 */
class QuickDocHostModel {
  /** The sessions the backend opened, by id. */
  val quickDocSessions = ViewableMap<Int, QuickDocSession>()
  val startQuickDocSession = RdCall<SessionRequest, QuickDocSession?>()
  val fetchInfoByLinkLight = RdCall<String, QuickDocElementInfo>()
  val navigateLight = RdCall<QuickDocNavigationArgs, Unit>()
  val calcHoverTooltip = RdCall<SessionRequest, HoverTooltipModel?>()
}

val Solution.quickDocHostModel: QuickDocHostModel get() = getOrCreateExtension(QuickDocHostModel::class, ::QuickDocHostModel)

/** Where the documentation is asked for: an editor and offset, or a completion item of a request. */
data class SessionRequest @JvmOverloads constructor(
  val editorId: TextControlId,
  val offset: Int,
  val isL2Session: Boolean = false,
  val completionRequestId: String = "",
  val completionItemId: String = "",
)

/** The documentation of an element: its name, its HTML, and where it is. */
data class QuickDocElementInfo(val presentableName: String?, val descriptionHtml: String, val locationText: String? = null, val locationIcon: IconModel? = null)

/** Go to the element of the session, or to the one of the link. */
data class QuickDocNavigationArgs(val url: String?)

class QuickDocSession(val textControl: TextControlId?, val initialInfo: QuickDocElementInfo) {
  val fetchInfoByLink = RdCall<String, QuickDocElementInfo>()
  val navigate = Signal<QuickDocNavigationArgs>()
}

/** A session whose links and navigation go through the host model's light calls. */
class LightweightQuickDocSession(val textControl: TextControlId?, val initialInfo: QuickDocElementInfo)

/** The action a tooltip offers: the backend action to run and its text. */
data class HoverTooltipModel(val actionId: String, val text: String)
