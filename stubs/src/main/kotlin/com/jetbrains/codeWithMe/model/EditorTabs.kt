// Stand-in for the protocol models of editor tabs of the backend: the colours of tabs (per document,
// the scope its file belongs to (RdProjectScope, in ProjectView.kt) and the colour of its text), and its notice that the external build
// system project changed.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.highlighterRegistration.ColorKeyModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

class TabsColorInfo(val scope: RdProjectScope?) {
  val foregroundColor = Property<ColorKeyModel?>(null)
}

class EditorTabsModel {
  val activeTabsColorInfo = ViewableMap<RdDocumentId, TabsColorInfo>()
}

/** Whether the backend shows its notification that the external build system's project changed. */
class CodeWithMeExternalSystemNotificationModel {
  val isNotificationVisible = Property(false)
}
