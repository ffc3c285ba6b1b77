// Stand-in for the protocol model of backend tool windows: a tool window's title, place, state and
// tabs (each a control of the backend), and the tabs of a content that brings its own tab strip.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

enum class BeToolWindowState { ActiveAndFocused, Active, Hidden }

enum class BeToolWindowPosition { Left, Right, Bottom }

class BeToolWindow(
  val title: BeTitleModel,
  val position: BeToolWindowPosition,
  val sideTool: Boolean = false,
  val canCloseContents: Boolean = true,
) : BeControl() {
  val state = OptProperty<BeToolWindowState>()
  val content = BeToolWindowContent()
}

class BeToolWindowContent {
  val tabs = ViewableList<BeTab>()
  val selectedIndex = OptProperty<Int>()

  /** While true, the frontend holds back the tab changes until it turns false. */
  val batchUpdate = Property(false)

  /** What the tool window shows while it has no tab. */
  val emptyContent = OptProperty<BeEmptyText>()
}

class SingleContentSupplierModel(val tabsModel: TabsModel, val toolbarActions: com.jetbrains.rd.ide.model.ActionRegistrationModel? = null) {
  val contentActions: List<com.jetbrains.rd.ide.model.ActionRegistrationModel> = emptyList()
}

class TabsModel {
  val tabs = ViewableList<TabInfoModel>()
  val selectedTab = Property<TabInfoModel?>(null)

  /** The frontend asks to show the tab. */
  val requestFocusChange = RdCall<TabInfoModel, Unit>()
}

class TabInfoModel(val text: String, val icon: IconModel?)

/** The id of the tool window an action runs in. */
data class BeToolWindowIdTimestampModel(val id: String) : ActionTimestampModel()
