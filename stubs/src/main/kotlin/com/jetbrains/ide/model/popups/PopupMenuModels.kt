// Stand-in for the protocol models of the backend's popup menus (the intentions of Alt+Enter): a
// menu's items, which the frontend runs, previews and expands by item id; and the call that asks the
// backend for the menu at an offset of a file.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.util.reactive.OptProperty

enum class RdPopupMenuItemKind { Intention, ErrorFix, InspectionFix, Gutter, Notification, Other }

enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

data class RdCustomizableActionProperties(val isShowSubmenu: Boolean, val isSelectable: Boolean, val isShowIcon: Boolean, val tooltipText: String?)

class RdPopupMenuModelItem(
  val itemId: Int,
  val text: String,
  val kind: RdPopupMenuItemKind,
  val icon: IconModel? = null,
  val canExpand: Boolean = false,
  val subItems: List<RdPopupMenuModelItem>? = null,
  val actionId: String? = null,
  val optionalText: String? = null,
  val priority: RdPopupMenuItemPriority? = null,
  val customizableActionProperties: RdCustomizableActionProperties? = null,
)

abstract class RdPopupMenuItemsBase

class RdPopupMenuModelItems(val value: List<RdPopupMenuModelItem>) : RdPopupMenuItemsBase()

/** The menu's HTML preview of an item. */
data class RdIntentionPreviewInfo(val html: String?)

interface IRdPopupMenuModel

/** No menu here; the timestamps tell the state of the UI it was made for. */
class RdEmptyPopupMenuModel(val timestamps: ActionTimestampSetModel) : IRdPopupMenuModel

class RdPopupMenuModel(val timestamps: ActionTimestampSetModel) : IRdPopupMenuModel {
  val items = OptProperty<RdPopupMenuItemsBase>()
  val executeItem = RdCall<Int, Boolean>()
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  /** The frontend asks for an item's submenu; the backend answers in the request's submenu. */
  val expandSubmenu = OptProperty<RdExpandSubmenuRequest>()
}

class RdExpandSubmenuRequest(val itemId: Int) {
  val submenu = OptProperty<RdPopupSubmenuModel>()
}

class RdPopupSubmenuModel {
  val items = OptProperty<RdPopupMenuItemsBase>()
}

data class RdIntentionsPopupRequest(val filePath: String, val offset: Int, val timestamps: ActionTimestampSetModel)

/** Per solution: the backend's menu of intentions at a place. */
class IntentionsPopupModel {
  val getPopupMenu = RdCall<RdIntentionsPopupRequest, IRdPopupMenuModel>()
}
