// Stand-in for the protocol model of the project view: the backend's panes, either a tree whose
// items it sends as the frontend expands them, or a control it builds; the frontend's selection,
// navigation and drag and drop go back to it.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdDndTargetType
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class ProjectViewModel {
  /** The backend's panes by id. */
  val panes = ViewableMap<String, RdProjectViewPane>()

  /** Show the project view, on the pane of the id when there is one. */
  val activate = Signal<String?>()

  /** Bring the project's window to the front (forcing it when the value is true). */
  val focusProjectWindow = Signal<Boolean>()

  /** The id of the pane the frontend shows. */
  val currentPane = Property<String?>(null)
}

val Solution.projectViewModel: ProjectViewModel get() = getOrCreateExtension(ProjectViewModel::class, ::ProjectViewModel)

abstract class RdProjectViewPane(val id: String, val name: String, val weight: Int, val isDefaultPane: Boolean, val icon: IconModel?)

/** A pane whose tree the backend sends item by item. */
class RdProjectViewAsyncPane(id: String, name: String, weight: Int, isDefaultPane: Boolean, icon: IconModel?) :
  RdProjectViewPane(id, name, weight, isDefaultPane, icon) {
  /** The items the frontend has been sent, by id. */
  val items = ViewableMap<Int, RdProjectViewItem>()

  /** An item (null: the whole tree) changed. */
  val update = Signal<Int?>()

  /** All the children of the item (null: the root) have been sent. */
  val childrenLoaded = Signal<Int?>()

  /** The id of the selected item; the frontend sets it as the user selects. */
  val selection: IProperty<Int?> = RdProperty(null)

  /** Send the children of the item. */
  val expand = RdCall<Int, Unit>()

  /** Send the items down to the file's and answer the file's item id. */
  val expandById = RdCall<RdFileId, Int?>()
  val expandByPath = RdCall<String, Int?>()

  /** Select the file's item (the frontend then hears of it through the selection). */
  val select = Signal<RdProjectViewSelect>()
  val navigate = RdCall<RdProjectViewNavigation, Unit>()
  val navigateByPath = RdCall<RdProjectViewNavigateByPath, Unit>()
  val dnd = RdCall<AbstractRdProjectViewDndAction, AbstractRdProjectViewDndResult?>()
}

/** A pane whose view is a control of the backend. */
class RdProjectViewBePane(id: String, name: String, weight: Int, isDefaultPane: Boolean, icon: IconModel?) :
  RdProjectViewPane(id, name, weight, isDefaultPane, icon) {
  val control = OptProperty<BeControl>()
  val subIds = OptProperty<List<RdProjectViewSubId>>()
  val setSubId = Signal<String?>()

  /** Expand the tree down to the path; answers whether it was found. */
  val expandByPath = RdCall<String, Boolean>()
}

data class RdProjectViewSubId(val subId: String, val name: String, val icon: IconModel?)

data class RdProjectViewItem(val parentId: Int?, val descriptor: RdProjectViewItemDescriptor)

data class RdProjectViewItemDescriptor(
  val presentation: List<RdProjectViewPresentationFragment>,
  val icon: IconModel?,
  val sortKey: Int,
  val path: String?,
  val isDirectory: Boolean,
  val hasChildren: Boolean,
  val canNavigate: Boolean,
  val canNavigateToSource: Boolean,
  val expandOnDoubleClick: Boolean? = null,
  val fileStatus: String? = null,
  val scope: RdProjectScope? = null,
  val dndTargetType: RdDndTargetType? = null,
)

data class RdProjectViewPresentationFragment(val text: String, val tooltip: String?, val attributes: RdSimpleTextAttributes)

data class RdSimpleTextAttributes(val style: Int, val foreground: Int?)

/** A scope of files, with the colour it shows in (by name, or as an RGB value). */
data class RdProjectScope(val name: String, val colorName: String?, val color: Int?)

sealed class RdProjectViewSelect
data class RdProjectViewSelectByFileId(val fileId: RdFileId, val requestFocus: Boolean) : RdProjectViewSelect()
data class RdProjectViewSelectByPath(val path: String, val requestFocus: Boolean) : RdProjectViewSelect()

data class RdProjectViewNavigation(val ids: List<Int>, val requestFocus: Boolean, val openInRightSplit: Boolean)
data class RdProjectViewNavigateByPath(val path: String, val requestFocus: Boolean)

abstract class AbstractRdProjectViewDndAction(val actionType: RdDndActionType, val orderType: RdDndOrderType)
class DndItemsInsideSelf(val ids: List<Int>, val targetId: Int, actionType: RdDndActionType, orderType: RdDndOrderType) :
  AbstractRdProjectViewDndAction(actionType, orderType)
class DndFileFromBackendToClientFs(val ids: List<Int>, actionType: RdDndActionType, orderType: RdDndOrderType) :
  AbstractRdProjectViewDndAction(actionType, orderType)
class DndFileFromClientFsToBackend(val files: List<RemoteFileAddress>, val targetId: Int, actionType: RdDndActionType, orderType: RdDndOrderType) :
  AbstractRdProjectViewDndAction(actionType, orderType)

abstract class AbstractRdProjectViewDndResult
object DndEmptyResult : AbstractRdProjectViewDndResult()
class DndFileFromBackendToClientFsResult(val remoteFiles: List<RemoteFileAddress>) : AbstractRdProjectViewDndResult()
